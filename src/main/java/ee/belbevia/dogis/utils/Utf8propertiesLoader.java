/*
 * Loads properties into a caller-supplied Properties object from a classpath resource or a file.
 * Input is read as UTF-8 characters instead of the ISO-8859-1 bytes that
 * Properties.load(InputStream) assumes.
 */
package ee.belbevia.dogis.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class Utf8propertiesLoader {

  private static final Utf8propertiesLoader instance = new Utf8propertiesLoader();

  private Utf8propertiesLoader() {
    // Singleton
  }

  public static Utf8propertiesLoader getLoader() {
    return instance;
  }

  public void loadProperties(final String classpath, final Properties props) throws IOException {
    // The name resolves relative to this class's package unless it starts with a slash; a missing
    // resource leaves props unchanged.
    try (InputStream in = this.getClass().getResourceAsStream(classpath)) {
      if (in != null) {
        try (Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
          loadProperties(rd, props);
        }
      }
    }
  }

  public void loadProperties(final Path path, final Properties props) throws IOException {
    if (Files.exists(path)) {
      // Files.newBufferedReader without a charset decodes UTF-8.
      try (Reader rd = Files.newBufferedReader(path)) {
        loadProperties(rd, props);
      }
    }
  }

  protected void loadProperties(final Reader rd, final Properties props) throws IOException {
    // Keys already in props are overwritten by loaded values.
    props.load(rd);
  }

}
