/*
 * Spring configuration that builds a file-based ConfigurationManager, and only when no other
 * ConfigurationManager bean is registered. The constructor gathers the store path, the language of
 * the default locale, whether the "dev" profile is active and the debug root. The bean method
 * passes all of these to a new ConfigurationFileManager. The class is lazy, so the work happens
 * only when the manager is first needed.
 */
package ee.belbevia.dogis.common.reader;

import ee.belbevia.dogis.utils.DogisUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

/**
 * Конфигурация файлового хранилища конфигурационных файлов.
 *
 */
@ConditionalOnMissingBean(ConfigurationManager.class)
@Configuration
@Lazy
public class ConfigurationFilestoreService {

  private final ConfigurationFilter configurationFilter;
  private final JsonParserService parser;
  private final String confPath;
  private final String defaultLanguage;
  /**
   * True when the active profiles accept "dev". It is passed on together with debugRoot, which is
   * used only in that mode.
   */
  private final boolean devmode;
  /**
   * Empty when application.debug.approot is not set, because the placeholder has an empty default.
   */
  private final String debugRoot;

  /**
   * Конструктор.
   *
   * @param filter фильтр содержимого конфигурационного файла
   * @param utils сервис базовой логики
   * @param parser json сериализатор
   * @param confPath путь к папке хранения конфигурационных файлов
   * @param env активный профиль конфигурации
   * @param dbgPath путь отладки для "dev" профиля
   */
  @Autowired
  protected ConfigurationFilestoreService(
      ConfigurationFilter filter,
      DogisUtils utils,
      JsonParserService parser,
      @Value("${application.proxy.configuration.store.path}") String confPath,
      Environment env,
      @Value("${application.debug.approot:}") String dbgPath) {
    super();
    this.configurationFilter = filter;
    this.confPath = confPath;
    this.parser = parser;
    // Only the language part of the default locale is kept, for example "en" from an English
    // locale.
    this.defaultLanguage = utils.getDefaultLocale().getLanguage();
    this.devmode = env.acceptsProfiles(Profiles.of("dev"));
    this.debugRoot = dbgPath;
  }

  @Bean
  protected ConfigurationManager configurationReader() {
    LoggerFactory.getLogger(ConfigurationFilestoreService.class)
        .info("{}", "ConfigurationFileManager initiated");
    return new ConfigurationFileManager(confPath, configurationFilter, parser, defaultLanguage, devmode, debugRoot);
  }
}
