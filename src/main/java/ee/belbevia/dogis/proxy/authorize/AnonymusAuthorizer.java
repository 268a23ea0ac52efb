/*
 * Supplies a fallback ProxyAuthorizer bean when the context has none. The anonymous implementation
 * answers false to every single application, layer and resource check. It passes application and
 * layer collections back unchanged and ignores the session.
 */
package ee.belbevia.dogis.proxy.authorize;

import ee.belbevia.dogis.exception.Http403Exception;

import jakarta.servlet.http.HttpSession;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Any other ProxyAuthorizer bean in the context disables this whole configuration.
 */
@ConditionalOnMissingBean(ProxyAuthorizer.class)
@Configuration(proxyBeanMethods = false)
@Lazy
public class AnonymusAuthorizer {

    private final Logger logger = LoggerFactory.getLogger(AnonymusAuthorizer.class);

    @Bean
    protected ProxyAuthorizer proxyAuthorizer() {
        logger.info("AnonymusAuthorizer initiated");
        // None of these methods throws, although the interface allows Http403Exception.
        return new ProxyAuthorizer() {
            @Override
            public boolean authorizeApplication(String appid) throws Http403Exception {
                return false;
            }

            @Override
            public boolean authorizeLayer(String layerid) throws Http403Exception {
                return false;
            }

            @Override
            public List<String> authorizeApplications(List<String> list, HttpSession session) {
                // Returns the same list instance it received, so every requested application id
                // stays in the result.
                return list;
            }

            @Override
            public Map<String, Map<String, String>> authorizeApplicationLayers(Map<String, Map<String, String>> list, HttpSession session) {
                return list;
            }

            @Override
            public boolean isAuthorizeableRessource(String name) {
                return false;
            }
        };
    }
}
