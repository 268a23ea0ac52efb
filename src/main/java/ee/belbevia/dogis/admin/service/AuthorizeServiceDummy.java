/*
 * Registers an AuthorizeService that only has the interface's empty default methods, and only when
 * no other AuthorizeService bean exists.
 */
package ee.belbevia.dogis.admin.service;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnMissingBean({AuthorizeService.class})
@Configuration
class AuthorizeServiceDummy {
    
    @Bean
    protected AuthorizeService authorizeService() {
        return new AuthorizeService() {};
    }
}
