/*
 * Holds the environment plus the application.context.name and spring.profiles.active values for
 * other components to read. Both @Value placeholders lack a default, so startup fails if either
 * property is missing. The raw profile string is kept, not a parsed list.
 */
package ee.belbevia.dogis.proxy.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Proxy configuration values.
 * Get servlet context name.
 */
@Component
public class ProxyConfiguration {
    private final Environment env;
    private final String appname;
    private final String profileName;

    public ProxyConfiguration(Environment env,
        @Value("${application.context.name}") String appname,
        @Value("${spring.profiles.active}") String profileName) {

        this.env = env;
        this.appname = appname;
        this.profileName = profileName;
    }

    public Environment getEnv() {
        return env;
    }

    public String getAppname() {
        return appname;
    }

    public String getProfileName() {
        return profileName;
    }

}
