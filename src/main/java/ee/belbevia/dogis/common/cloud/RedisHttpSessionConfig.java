/*
 * Backs HTTP sessions with Redis through Spring Session, connecting with Lettuce to a single
 * standalone Redis server. The connection factory bean is shared by the cache manager and the
 * session store, so sessions and caches both live on the same server. A cookie serializer bean
 * controls how the session cookie is written.
 */
package ee.belbevia.dogis.common.cloud;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;
import org.springframework.session.web.http.DefaultCookieSerializer;

/**
 * Holds configuration for Redis backend cluster session management.
 *
 */
@Configuration(proxyBeanMethods = false)
@EnableRedisHttpSession
public class RedisHttpSessionConfig {

    private final Logger logger = LoggerFactory.getLogger(RedisHttpSessionConfig.class);

    /**
     * Host and port must be set as properties, while the password defaults to empty when absent.
     */
    @Bean
    protected LettuceConnectionFactory redisConnectionFactory(@Value("${spring.data.redis.host}") String redisHost,
                                                              @Value("${spring.data.redis.port}") Integer redisport,
                                                              @Value("${spring.data.redis.password:}") String redispw) {
        RedisStandaloneConfiguration conf = new RedisStandaloneConfiguration(redisHost, redisport);
        // A blank or missing password leaves the connection without authentication.
        if (StringUtils.isNotBlank(redispw)) {
            conf.setPassword(redispw);
        }
        return new LettuceConnectionFactory(conf);
    }

    @Bean
    protected RedisCacheManager cacheManager(LettuceConnectionFactory connectionFactory) {
        // The non-locking writer lets cache writes go ahead without taking a Redis lock first.
        return RedisCacheManager.builder(RedisCacheWriter.nonLockingRedisCacheWriter(connectionFactory)).build();
    }

    protected RedisHttpSessionConfig() {
        this.logger.info("Redis Http Session Configuration initiated");
    }

    @Bean
    protected DefaultCookieSerializer cookieSerializer(Environment env) {
        DefaultCookieSerializer serializer = new DefaultCookieSerializer();
        // Under the dev profile the session cookie drops the Secure flag so it is sent over plain
        // HTTP; other profiles keep the serializer's default.
        if (env.acceptsProfiles(Profiles.of("dev"))) {
            serializer.setUseSecureCookie(false);
        }

        return serializer;
    }
}
