/*
 * Enables Spring Session storage of HTTP sessions in Hazelcast and supplies the embedded Hazelcast
 * member it uses, built from the application name and a static member list.
 */
package ee.belbevia.dogis.common.cluster;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.hazelcast.config.annotation.web.http.EnableHazelcastHttpSession;

/**
 * Holds configuration for Hazelcast backend cluster session management.
 *
 */
@Configuration(proxyBeanMethods = false)
@EnableHazelcastHttpSession
public class HazelcastHttpSessionConfig {

    private final Logger logger = LoggerFactory.getLogger(HazelcastHttpSessionConfig.class);

    /**
     * Instances with the same application name join one cluster through the listed members (host
     * or host:port); multicast is off.
     */
    @Bean(destroyMethod = "shutdown")
    protected HazelcastInstance hazelcastInstance(@Value("${spring.application.name}") String clusterName,
                                                  @Value("${application.cluster.members:127.0.0.1}") List<String> members) {
        Config config = new Config();
        config.setClusterName(clusterName);
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).setMembers(members);
        // The member starts and joins when the bean is created, and the destroy method shuts it
        // down when the context closes.
        return Hazelcast.newHazelcastInstance(config);
    }

    /**
     * Logs once when Spring creates this configuration class.
     */
    protected HazelcastHttpSessionConfig() {
        this.logger.info("Hazelcast Http Session Configuration initiated");
    }
}
