/*
 * An empty Spring component, registered only when a RedisHttpSessionConfig bean is present.
 */
package ee.belbevia.dogis.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@ConditionalOnBean(type = "ee.belbevia.dogis.common.cloud.RedisHttpSessionConfig")
@Component
public class ConfigurationOnCloud {
    protected ConfigurationOnCloud() {}
}
