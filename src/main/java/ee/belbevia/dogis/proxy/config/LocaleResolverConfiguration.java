/*
 * Keeps the user's language in the DGLanguage cookie, scoped to the path
 * /<spring.application.name>, with Estonian as the default when no cookie is set. A GET request
 * carrying a lang parameter changes the locale through the interceptor. The cookie is marked
 * secure in every profile except dev.
 */
package ee.belbevia.dogis.proxy.config;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.handler.MappedInterceptor;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;

@Configuration(proxyBeanMethods = false)
public class LocaleResolverConfiguration {

    protected static final String USER_LANGUAGE = "DGLanguage";

    @Bean
    protected LocaleResolver localeResolver(Environment env, @Value("${spring.application.name}") String appName) {
        CookieLocaleResolver clr = new CookieLocaleResolver(USER_LANGUAGE);
        clr.setDefaultLocale(Locale.forLanguageTag("et"));
        clr.setCookiePath('/' + appName);
        clr.setCookieSameSite("");
        clr.setCookieSecure(!env.acceptsProfiles(Profiles.of("dev")));
        return clr;
    }

    @Bean
    protected LocaleChangeInterceptor localeChangeInterceptor() {
        LocaleChangeInterceptor lci = new LocaleChangeInterceptor();
        // Only GET requests may switch the language; a lang parameter on other methods is ignored.
        lci.setHttpMethods("GET");
        lci.setParamName("lang");
        return lci;
    }

    @Bean
    protected MappedInterceptor localeInterceptor(LocaleChangeInterceptor localeChangeInterceptor) {
        // Null include patterns map the interceptor to every path.
        return new MappedInterceptor(null, localeChangeInterceptor);
    }
}
