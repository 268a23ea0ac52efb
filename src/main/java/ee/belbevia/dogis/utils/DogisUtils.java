package ee.belbevia.dogis.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.exception.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Common helper service for languages, checksums and JSON.
 *
 */
@Service
public class DogisUtils {

  private static final AtomicReference<Locale> DEFAULT_LOCALE = new AtomicReference<>(Locale.ENGLISH);
  private final Logger logger = LoggerFactory.getLogger(DogisUtils.class);
  private final Set<String> languages;
  private ObjectMapper objectMapper;
  private Map<String, Locale> locales;

  /**
   * Default application locale.
   *
   * @return The locale of the first configured language.
   */
  public static Locale defaultLocale() {
    return DEFAULT_LOCALE.get();
  }

  public static void setDefaultLocale(Locale locale) {
    DEFAULT_LOCALE.set(locale);
  }

  protected DogisUtils(
      ObjectMapper objectMapper,
      @Value("${application.proxy.configuration.languages:}") String languages) {
    this.languages = initLanguages(languages);
    this.objectMapper = objectMapper;
  }

  public Set<String> initLanguages(String languages) {
    String[] langs = CommonUtils.split(languages, ',');
    if (langs.length == 0) {
      langs = new String[] {Locale.ENGLISH.getLanguage()};
    }
    locales = Arrays.stream(langs).map(Locale::forLanguageTag).collect(Collectors.toMap(Locale::getLanguage, m -> m));
    setDefaultLocale(locales.get(langs[0]));
    return Set.copyOf(locales.keySet());
  }

  /**
   * Calculate CRC32 control sum of the content of data stream.
   *
   * @param in Source of data.
   * @return The control sum.
   * @throws IOException On read error.
   */
  public static long getCrc32(InputStream in) throws IOException {
    return getCrc32(in, null);
  }

  public static long getCrc32(InputStream in, OutputStream out) throws IOException {
    CheckedInputStream check = new CheckedInputStream(in, new CRC32());
    final byte[] buff = new byte[8192];
    int len = 0;
    while ((len = check.read(buff)) != -1) {
      if (out != null) {
        out.write(buff, 0, len);
      }
    }
    return check.getChecksum().getValue();
  }

  /**
   * Gets localized months.
   *
   * @return Month names of the current locale.
   */
  public String[] getMonths() {
    DateFormatSymbols symbols = DateFormatSymbols.getInstance(LocaleContextHolder.getLocale());
    String[] arr = symbols.getMonths();
    return (arr.length > 12) ? Arrays.copyOf(arr, 12) : arr;
  }

  /**
   * Languages supported by application.
   *
   * @return Set of language codes.
   */
  public Set<String> getLanguages() {
    return languages;
  }

  /**
   * Get locale of language, registering it if missing.
   *
   * @param language The characters, like `et`.
   * @return The locale of the language.
   */
  public Locale getLocale(String language) {
    return locales.computeIfAbsent(language, Locale::forLanguageTag);
  }

  /**
   * Data to JSON.
   *
   * @param data the not null Object.
   * @return The data encoded to json string.
   * @throws JsonException If serialization fails.
   */
  public String jsonData(final Object data) throws JsonException {
    try {
      return objectMapper.writeValueAsString(data);
    } catch (JsonProcessingException e) {
      logger.warn("Object to JSON parse error {}\n{}", e.getMessage(), data.getClass().getName());
      throw new JsonException(e.getMessage());
    }
  }
}
