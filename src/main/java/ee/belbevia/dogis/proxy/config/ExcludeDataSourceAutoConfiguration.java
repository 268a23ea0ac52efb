/*
 * Turns off Spring Boot's DataSource auto-configuration when spring.datasource.url is empty or
 * unset, so the application starts without a database.
 */
package ee.belbevia.dogis.proxy.config;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnExpression("'${spring.datasource.url:}' == ''")
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
public class ExcludeDataSourceAutoConfiguration {
    //NOOP

}
