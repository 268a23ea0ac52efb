/*
 * Registers a Jackson module for JTS geometry types as a bean named jtsModule, but only when
 * JtsModule is on the classpath; MvcConfiguration looks it up by that name and runs without it
 * when it is absent.
 */
package ee.belbevia.dogis.config;

import org.n52.jackson.datatype.jts.JtsModule;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnClass(JtsModule.class)
@Configuration(proxyBeanMethods = false)
public class GeoJsonModuleConfig {

  protected GeoJsonModuleConfig() {
    super();
  }

  @Bean
  protected com.fasterxml.jackson.databind.Module jtsModule() {
    LoggerFactory.getLogger(GeoJsonModuleConfig.class).info("Initiated");
    return new JtsModule();
  }

}
