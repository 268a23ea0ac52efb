/*
 * Registers a locale interceptor that switches the current user's locale from the "lang" request
 * parameter, honoured on GET requests only.
 */
package ee.belbevia.dogis.proxy.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.handler.MappedInterceptor;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;

/**
 * Locale bean configuration.
 * Interceptor for interpreting locale property in request as current user locale.
 */
@Configuration(proxyBeanMethods = false)
public class LocaleConfiguration {
    @Bean
    public LocaleChangeInterceptor localeChangeInterceptor() {
        LocaleChangeInterceptor lci = new LocaleChangeInterceptor();
        lci.setHttpMethods("GET"); // Only accept locale change with GET
        lci.setParamName("lang");  // Request parameter name

        return lci;
    }

    @Bean
    MappedInterceptor localeInterceptor(LocaleChangeInterceptor localeChangeInterceptor) {
        // A null include-pattern list makes the MappedInterceptor apply to every request path, so
        // any page can carry lang.
        return new MappedInterceptor(null, localeChangeInterceptor);
    }
}
