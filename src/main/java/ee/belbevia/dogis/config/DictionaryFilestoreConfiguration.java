/*
 * Provides a dictionary read from a JSON file, active only when application.dictionary.repository
 * is exactly 'json'. The file must be named dictionary.json and sit in the parent directory of the
 * configuration store path. dictionaryProvider resolves and checks that location, then wraps a
 * DictionaryFileReader in a DictionaryFilestoreProvider. Every bad path stops startup with an
 * exception instead of yielding an empty dictionary.
 */
package ee.belbevia.dogis.config;

import ee.belbevia.dogis.dictionary.DictionaryFileReader;
import ee.belbevia.dogis.dictionary.DictionaryFilestoreProvider;
import ee.belbevia.dogis.dictionary.DictionaryProvider;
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

@Configuration
@ConditionalOnExpression(value = "'${application.dictionary.repository:}' == 'json'")
public class DictionaryFilestoreConfiguration {
  public static final String CONFSTORENAME = "${application.proxy.configuration.store.path}";
  private static final String FILE_NAME = "dictionary.json";
  private final boolean isDev;
  private final String debugRoot;

  protected DictionaryFilestoreConfiguration(
      final Environment env,
      @Value("${application.debug.approot:}") final String debugRoot) {
    super();
    this.isDev = env.acceptsProfiles(Profiles.of("dev"));
    this.debugRoot = debugRoot;
  }

  /**
   * Reader of the dictionary file.
   */
  @Bean
  protected DictionaryFileReader dictionaryFileReader(JsonParserService parser, Path dict) {
    return new DictionaryFileReader(dict, parser);
  }

  /**
   * Optional file based dictionary.<br>
   * The dictionary file is located beside the configuration store.
   */
  @Bean
  protected DictionaryProvider dictionaryProvider(
      JsonParserService parser,
      @Value(CONFSTORENAME) String confPath) {
    Logger logger = LoggerFactory.getLogger(
        DictionaryFilestoreConfiguration.class);
    logger.info("Dictionary File Storage Service initiated");
    Path conf;
    try {
      // Parsing can throw InvalidPathException for characters the default file system rejects;
      // that case is handled by the catch below.
      conf = FileSystems.getDefault().getPath(confPath);
      if (!conf.isAbsolute()) {
        if (isDev) {
          // Under the dev profile, a relative store path is taken relative to the debug app root.
          // For example, debugRoot "/srv/app" and confPath "conf/store" give "/srv/app/conf/store",
          // whose parent "/srv/app/conf" then holds "/srv/app/conf/dictionary.json".
          conf = FileSystems.getDefault().getPath(debugRoot).resolve(confPath);
        } else {
          logger.error("Configuration path is not absolut: {}", confPath);
          // Outside dev, a relative store path is rejected outright, so the dictionary never
          // depends on the working directory.
          throw new IllegalArgumentException("Configuration path is not absolut: " + confPath);
        }
      }
    } catch (final InvalidPathException ex) {
      logger.error("Invalid path \"{}\"!", confPath, ex);
      // Only the message is kept in the rethrown exception; the original is logged just above with
      // its stack trace.
      throw new IllegalArgumentException(ex.getMessage());
    }
    // The store path itself is not checked, only its parent directory, which is where the
    // dictionary lives.
    conf = conf.getParent();
    // A null parent means the path has no directory above it, such as a file system root; that
    // case and a missing directory both abort startup.
    if (conf == null || !conf.toFile().exists()) {
      logger.error("Configuration path \"{}={}\" is wrong!", DictionaryFilestoreConfiguration.CONFSTORENAME, confPath);
      throw new IllegalStateException((conf == null ? confPath + ".parent()" : conf.toString()) + " not exist!");
    } else {
      final Path dict = conf.resolve(FILE_NAME);
      if (!dict.toFile().exists()) {
        logger.error("Dictionary file not found \"{}\"!", dict);
        throw new IllegalArgumentException(dict.toString() + " not exist!");
      } else {
        // The reader is built for the resolved dict path by calling the bean method directly.
        return new DictionaryFilestoreProvider(dictionaryFileReader(parser, dict));
      }
    }
  }
}
