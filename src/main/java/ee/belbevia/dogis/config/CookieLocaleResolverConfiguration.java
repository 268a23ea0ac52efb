/*
 * Registers a cookie-based LocaleResolver bean, so each visitor's language choice is kept in a
 * cookie and Estonian is used when none is set. The cookie path combines an optional proxy path
 * with the application name. The cookie is marked secure when the prod profile is active or the
 * configured flag is true.
 */
package ee.belbevia.dogis.config;

import java.time.Duration;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;

/**
 * The Class CookieLocaleResolverConfiguration. 
 * Creates the LocaleResolver bean.
 */
@Configuration(proxyBeanMethods = false)
public class CookieLocaleResolverConfiguration {

    /** The cookie expiry (365 days) */
    protected static final Duration COOKIE_MAX_AGE = Duration.ofDays(365L);

    @Bean
    protected LocaleResolver localeResolver(
            Environment env,
            @Value("${server.servlet.proxy-path:}") String proxyPath,
            @Value("${spring.application.name}") String appName,
            @Value("${server.servlet.session.cookie.secure}") boolean sslCookie) {
        var clr = new CookieLocaleResolver("DGLanguage");
        clr.setDefaultLocale(Locale.forLanguageTag("et"));
        // An empty proxy path with app name "dogis" gives "/dogis", and proxy path "/gw" gives
        // "/gw/dogis".
        clr.setCookiePath(proxyPath + "/" + appName);
        clr.setCookieMaxAge(COOKIE_MAX_AGE);
        // HttpOnly hides the language cookie from page scripts.
        clr.setCookieHttpOnly(true);        
        // In production always use secure cookies
        clr.setCookieSecure(env.acceptsProfiles(Profiles.of("prod")) || sslCookie);
        return clr;
    }
}
