/*
 * Holds one Guava cache whose entries expire two minutes after being written. It stores two kinds
 * of value: per-language translation maps keyed by language code, and the whole dictionary book
 * under ALLKEY.
 */
package ee.belbevia.dogis.common.reader;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ee.belbevia.dogis.common.reader.dict.DictionaryEntry;
import ee.belbevia.dogis.utils.DogisUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The purpose of which is to manage dictionary caching is only to reduce
 * the overuse of time and resources. The DictionaryCache is one object to
 * ensure caching and reused..
 *
 */
@Component
public class DictionaryCache {
  private static final String ALLKEY = "WHOLE-BOOK";
  private final String defaultLanguage;
  protected final Cache<String, Object> cache = CacheBuilder.newBuilder()
      .expireAfterWrite(2, TimeUnit.MINUTES).build();

  @Autowired
  public DictionaryCache(DogisUtils utils) {
    this.defaultLanguage = utils.getDefaultLocale().getLanguage();
  }

  public String getDefaultlanguage() {
    return defaultLanguage;
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getDictionaryForLanguage(Set<DictionaryEntry> book, String language) {
    try {
      // The map is cached under the language alone, so within the two minutes a different book
      // passed for the same language is ignored.
      return (Map<String, String>) cache.get(language, () -> {
        Stream<DictionaryEntry> forDefault =
            book.stream().filter(dic -> defaultLanguage.equals(dic.getLanguage()));
        Stream<DictionaryEntry> translates = defaultLanguage.equals(language)
            ? forDefault
            : Stream.concat(
                forDefault,
                book.stream().filter(dic -> language.equals(dic.getLanguage())));
        // Default-language entries come first and the merge keeps the later value, so the
        // requested language wins. With default "et" and request "en", a key present in both
        // yields the "en" text, and a key present only in "et" falls back to it.
        return translates.collect(
            Collectors.toMap(DictionaryEntry::getKey, DictionaryEntry::getTranslate, (p, q) -> q));
      });
    } catch (ExecutionException ex) {
      // A failing loader gives an empty map, so callers see no translations instead of an error.
      return Collections.emptyMap();
    }
  }

  @SuppressWarnings("unchecked")
  public Set<DictionaryEntry> getCachedBook(Set<DictionaryEntry> book) {
    if (book == null) {
      // Returns null when the stored book has expired or was never put.
      return (Set<DictionaryEntry>) cache.getIfPresent(ALLKEY);
    } else {
      cache.put(ALLKEY, book);
      return book;
    }
  }
}
