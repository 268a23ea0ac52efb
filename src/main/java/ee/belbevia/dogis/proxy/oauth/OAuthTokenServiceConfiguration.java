/*
 * Registers the default token service, backed by the proxy mappings cache and the shared
 * RestTemplate, but only when no other OAuthTokenService bean is defined.
 */
package ee.belbevia.dogis.proxy.oauth;

import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class OAuthTokenServiceConfiguration {

    @Bean
    @ConditionalOnMissingBean(OAuthTokenService.class)
    OAuthTokenService oAuthTokenService(ProxyMappingsCache cache, RestTemplate restTemplate) {

        return new OAuthTokenServiceImpl(cache, restTemplate);
    }
}
