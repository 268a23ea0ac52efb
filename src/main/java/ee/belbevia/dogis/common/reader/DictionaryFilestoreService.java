/*
 * Active only when application.dictionary.repository is "json". This configuration locates
 * dictionary.json next to the configuration store and builds a DictionaryReader over it.
 * dictionaryReader resolves the store path and takes its parent directory. It checks that both
 * that directory and the dictionary file exist. It then wires a DictionaryFileReader for the file
 * and the shared DictionaryCache into a DictionaryFilestore. A failed check is logged and then
 * stops bean creation with an exception.
 */
package ee.belbevia.dogis.common.reader;

import ee.belbevia.dogis.common.reader.dict.DictionaryFileReader;
import ee.belbevia.dogis.common.reader.dict.DictionaryFilestore;
import ee.belbevia.dogis.utils.JsonParserService;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

/**
 * The purpose of which is to find translation keys for use within the application DoGIS.
 *
 */
@Configuration
@ConditionalOnExpression("'${application.dictionary.repository}' == 'json'")
class DictionaryFilestoreService {

  private static final String FILE_NAME = "dictionary.json";
  private final String confPath;
  private final boolean isDev;
  private final String debugRoot;
  private final DictionaryCache dictionaryCache;
  private final JsonParserService parser;

  /**
   * Конструктор.
   *
   * @param parser  json сериализатор
   * @param dictionaryCache кеш сервис
   * @param env     активный профиль конфигурации
   * @param confPath путь к папке хранения конфигурационных файлов
   */
  protected DictionaryFilestoreService(
      JsonParserService parser,
      DictionaryCache dictionaryCache,
      Environment env,
      @Value("${application.proxy.configuration.store.path}") String confPath,
      @Value("${application.debug.approot:}") String dbgPath) {
    super();
    this.parser = parser;
    this.dictionaryCache = dictionaryCache;
    this.confPath = confPath;
    this.isDev = env.acceptsProfiles(Profiles.of("dev"));
    this.debugRoot = dbgPath;
  }

  @Bean
  protected DictionaryFileReader dictionaryFileReader(Path fPath) {
    return new DictionaryFileReader(fPath, parser);
  }

  @Bean
  protected DictionaryReader dictionaryReader() {
    Logger logger = LoggerFactory.getLogger(DictionaryFilestoreService.class);
    logger.info("Dictionary File Storage Service initiated");

    Path conf;
    try {
      conf = FileSystems.getDefault().getPath(confPath);
      // A relative path is accepted only under the "dev" profile, where it is resolved against
      // debugRoot. Outside dev it is rejected.
      if (!conf.isAbsolute()) {
        if (!isDev) {
          logger.error("Configuration path is not absolut: {}", confPath);
          throw new IllegalArgumentException(
              "Configuration path is not absolut: " + confPath);
        }
        conf = FileSystems.getDefault().getPath(debugRoot).resolve(confPath);
      }
    } catch (InvalidPathException ex) {
      // InvalidPathException is rethrown as IllegalArgumentException with the same message, so
      // both kinds of bad path surface as the same type.
      logger.error("Invalid path \"{}\"!", confPath, ex);
      throw new IllegalArgumentException(ex.getMessage());
    }
    // The dictionary lives beside the store, not inside it: for a store path "/srv/conf/apps" the
    // file looked up is "/srv/conf/dictionary.json".
    conf = conf.getParent();

    // A path with no parent leaves conf null. The message then names the configured path with
    // ".parent()" appended.
    if (conf == null || !conf.toFile().exists()) {
      logger.error(
          "Configuration path \"{}={}\" is wrong!",
          "${application.proxy.configuration.store.path}",
          confPath);
      throw new IllegalStateException(
          (conf == null ? confPath + ".parent()" : conf.toString()) + " not exist!");
    }
    Path dict = conf.resolve(FILE_NAME);
    if (!dict.toFile().exists()) {
      logger.error("Dictionary file not found \"{}\"!", dict);
      throw new IllegalArgumentException(dict.toString() + " not exist!");
    }
    return new DictionaryFilestore(dictionaryFileReader(dict), dictionaryCache);
  }
}
