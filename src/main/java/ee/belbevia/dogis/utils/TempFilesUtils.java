package ee.belbevia.dogis.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TempFilesUtils {

  private final Logger logger = LoggerFactory.getLogger(TempFilesUtils.class); // NOPMD

  protected final Path javaTempdir;

  protected Path tempdir;

  protected AtomicBoolean isTempdir = new AtomicBoolean(true);

  protected TempFilesUtils(final FilePathCleaner cleaner, @Value("${spring.application.name}") final String name) {
    javaTempdir = FileSystems.getDefault().getPath(System.getProperty("java.io.tmpdir"));
    // Application-specific subdirectory named after spring.application.name; it is registered with
    // the cleaner, so files there older than 30 minutes are removed.
    tempdir = javaTempdir.resolve(name);
    cleaner.addPath(tempdir);
  }

  /**
   * Creates temporary file path and returns it.
   *
   * @param prefix the prefix string to be used in generating the file's name, null for empty.
   * @param suffix  the suffix strings to be used in generating the file's name (appended to random name).
   * @return the path to a file in the temporary directory.
   */
  public Path getTempFilePath(final String prefix, final String... suffix) {
    // A random UUID makes names unique; a blank prefix is treated as none and suffixes are joined
    // without a separator.
    final String filename = CommonUtils.concatenate(StringUtils.isBlank(prefix) ? "" : prefix, UUID.randomUUID().toString(),
        suffix.length == 0 ? "" : String.join("", suffix));
    return getTempPath().resolve(filename);
  }

  /**
   * Creates temporary directory and returns it path.
   *
   * @param prefix the prefix to use for the temporary directory name, null for empty.
   * @return the path to the directory.
   * @throws IOException If directory creation fails.
   */
  public Path getTempDirectory(final String prefix) throws IOException {
    final String dirname = CommonUtils.concatenate(StringUtils.isBlank(prefix) ? "" : prefix, UUID.randomUUID().toString());
    // createDirectory fails if the name exists; the UUID makes that unlikely.
    return Files.createDirectory(getTempPath().resolve(dirname));
  }

  /**
   * Creates temporary work path or returns it. If path usage fails sets temporary flag false.
   *
   * @return the path to application specific tempdir or java system wide tempdir.
   */
  public Path getTempPath() {
    try {
      // After one failure the flag stays false, so all later calls use the JVM temp directory
      // without retrying.
      return isTempdir.get() ? Files.createDirectories(tempdir) : javaTempdir;
    } catch (final Exception ex) {
      isTempdir.set(false);
      logger.error(ex.getMessage(), ex);
      return javaTempdir;
    }
  }

}
