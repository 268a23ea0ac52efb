/*
 * Supplies the file-based ConfigurationManager when no configuration store URL is set. The
 * expression treats an unset property and an empty one the same, both comparing equal to ''. All
 * inputs are captured once in the constructor: the store path, the "dev" profile flag, the
 * optional debug app root and whether a cloud configuration bean exists. The bean method then
 * passes them unchanged to the manager, together with the default locale's language.
 */
package ee.belbevia.dogis.config;

import ee.belbevia.dogis.configuration.ConfigurationFileManager;
import ee.belbevia.dogis.configuration.ConfigurationFilter;
import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.configuration.ConfigurationOnCloud;
import ee.belbevia.dogis.utils.DogisUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

@Configuration(proxyBeanMethods = false)
@ConditionalOnExpression(value = "'${application.proxy.configuration.store.url:}' == ''")
public class ConfigurationFilestoreConfiguration {
  private final ConfigurationFilter configurationFilter;
  private final JsonParserService parser;
  private final String confPath;
  private final boolean devmode;
  private final String debugRoot;
  private final boolean readonly;

  protected ConfigurationFilestoreConfiguration(
      final ConfigurationFilter configurationFilter,
      final JsonParserService parser,
      @Value("${application.proxy.configuration.store.path}") final String confPath,
      final Environment env,
      @Value("${application.debug.approot:}") final String debugRoot,
      @Autowired(required = false) final ConfigurationOnCloud onCloud) {
    super();
    this.configurationFilter = configurationFilter;
    this.confPath = confPath;
    this.parser = parser;
    // Only the "dev" profile turns this on; any other profile set leaves it false.
    this.devmode = env.acceptsProfiles(Profiles.of("dev"));
    this.debugRoot = debugRoot;
    // The cloud bean is used only for its presence: when it exists, the file store is opened read
    // only.
    this.readonly = onCloud != null;
  }

  /**
   * File based configuration storage service.<br>
   * Read only when a cloud configuration is present. Made after DogisUtils, which sets the
   * default language it takes.
   */
  @Bean
  @DependsOn("dogisUtils")
  protected ConfigurationManager configurationReader() {
    Logger logger = LoggerFactory.getLogger(ConfigurationFilestoreConfiguration.class);
    logger.info("{}", "ConfigurationFileManager initiated");
    // A new manager is built on each call; as a @Bean method, Spring calls it once for the
    // singleton.
    return new ConfigurationFileManager(
        confPath,
        configurationFilter,
        parser,
        DogisUtils.defaultLocale().getLanguage(),
        devmode,
        debugRoot,
        readonly);
  }
}
