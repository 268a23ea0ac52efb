/*
 * Keeps proxy URL mappings, cached proxied responses, the current OAuth token and the set of
 * accepted tokens in in-process Caffeine caches. It is the ProxyMappingsCache used when neither
 * the Hazelcast session config class nor the Redis cache manager class is on the classpath. Every
 * store expires entries by time since write, so nothing is shared between JVMs and everything is
 * lost on restart. The era is a millisecond timestamp that setNewEra replaces after dropping all
 * cached responses; URL maps and tokens survive an era change.
 */
package ee.belbevia.dogis.proxy.cluster;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.proxy.model.CachedResponse;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.CredentialNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.context.annotation.Configuration;

/**
 * Local cache, no cluster. Should be used when there is no Redis or Hazelcast configuration class available.
 * Internally we just use Caffeine cache implementations.
 */
@ConditionalOnMissingClass(value = {"ee.belbevia.dogis.common.cluster.HazelcastHttpSessionConfig", "org.springframework.data.redis.cache.RedisCacheManager"})
@Configuration(proxyBeanMethods = false)
public class ProxyMappingsCacheLocal implements ProxyMappingsCache {

    // Single fixed key under which oauthTokens holds the latest encoded token, so that cache never
    // holds more than one entry.
    private static final String CURRENT_TOKEN = "CURRENT-TOKEN";

    private final Logger logger = LoggerFactory.getLogger(ProxyMappingsCacheLocal.class);

    private final Map<String, String> urlToUrlMap;
    private final Map<String, String> keyToUrlMap;

    // Starts at construction time in epoch milliseconds; AtomicLong lets getEra and setNewEra run
    // from any thread without a lock.
    private final AtomicLong era = new AtomicLong(System.currentTimeMillis());

    protected final Cache<String, CachedResponse> responseCache;

    private final Cache<String, String> oauthTokens = Caffeine.newBuilder()
            .initialCapacity(1)
            .expireAfterWrite(60, TimeUnit.MINUTES)
            .build();
    // Keyed by the raw token with an empty-string value; it lives one minute longer than the
    // 60-minute current-token slot, so a saved token stays accepted by existsToken briefly after
    // getSavedToken stops returning it.
    private final Cache<String, String> oauthTokensValid = Caffeine.newBuilder()
            .initialCapacity(2)
            .expireAfterWrite(61, TimeUnit.MINUTES)
            .build();

    protected ProxyMappingsCacheLocal() {
        Cache<String, String> urlToUrlMapCache = Caffeine.newBuilder()
                .expireAfterWrite(1560, TimeUnit.MINUTES)
                .build();
        // The map view shares the cache's storage and expiry, so callers can mutate it as a plain
        // Map; 1560 minutes is 26 hours after the last write.
        urlToUrlMap = urlToUrlMapCache.asMap();

        Cache<String, String> keyToUrlMapCache = Caffeine.newBuilder()
                .expireAfterWrite(2520, TimeUnit.MINUTES)
                .build();
        // 2520 minutes is 42 hours after the last write.
        keyToUrlMap = keyToUrlMapCache.asMap();

        // 780 minutes is 13 hours; setNewEra also empties this cache early.
        responseCache = Caffeine.newBuilder()
                .expireAfterWrite(780, TimeUnit.MINUTES)
                .build();

        logger.info("Persistent Cache Local initiated");
    }

    @Override
    public Optional<CachedResponse> getCachedResponse(String queryUri) {
        return Optional.ofNullable(responseCache.getIfPresent(queryUri));
    }

    @Override
    public void cacheResponse(String queryUri, CachedResponse response) {
        responseCache.put(queryUri, response);
    }

    @Override
    public Map<String, String> getAnonymousRemoteUrlToProxyUrlMap() {
        return urlToUrlMap;
    }

    @Override
    public Map<String, String> getAnonymousProxyKeyToRemoteUrlMap() {
        return keyToUrlMap;
    }

    @Override
    public long getEra() {
        return era.get();
    }

    @Override
    public void setNewEra() {
        // Responses are dropped before the new era is published, so a reader that sees the new
        // value finds no response from the old era.
        responseCache.invalidateAll();
        era.set(System.currentTimeMillis());
    }

    @Override
    public void existsToken(String token) throws CredentialNotFoundException {
        // Absent and expired tokens look the same; both raise CredentialNotFoundException, which
        // is the only failure signal, while success just returns.
        if (oauthTokensValid.getIfPresent(token) == null) {
            throw new CredentialNotFoundException();
        }
    }

    @Override
    public String getSavedToken() {
        return oauthTokens.getIfPresent(CURRENT_TOKEN);
    }

    @Override
    public String saveToken(String token) {
        // Both caches are written on every save: the raw token is recorded as valid, and the
        // encoded form replaces the current token and is also returned.
        String base64Token = encodeToken(token);
        oauthTokensValid.put(token, "");
        oauthTokens.put(CURRENT_TOKEN, base64Token);
        return base64Token;
    }
}
