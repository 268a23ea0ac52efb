/*
 * Translates dotted keys through a per-language map that subclasses supply, and collects keys that
 * have no translation. A missing or blank translation returns the key minus its first part and
 * queues an entry in newKeys. Every minute, after a five-minute start delay, checkBook hands the
 * queued entries to saveBookAddKeys and starts a fresh set. Array translations are cached for two
 * minutes.
 */
package ee.belbevia.dogis.common.reader.dict;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ee.belbevia.dogis.common.reader.DictionaryCache;
import ee.belbevia.dogis.common.reader.DictionaryReader;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.utils.CommonUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Основной функционал получения переводов.
 * Основная задача: мониторинг новых ключей переводов.
 *
 */
public abstract class DictionaryReaderCommon implements DictionaryReader {

  private final Logger logger = LoggerFactory.getLogger(DictionaryReaderCommon.class);

  /**
   * 60,000 milliseconds, used for both schedule delays.
   */
  protected static final int ONE_MINUTE = 1000 * 60; // 1m to millis

  protected final DictionaryCache dictionaryCache;

  protected final AtomicReference<Set<DictionaryEntry>> newKeys =
      new AtomicReference<>(new ConcurrentSkipListSet<>());

  private final Cache<String, Set<Pair<String, String>>> translateCache =
      CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build();

  protected DictionaryReaderCommon(DictionaryCache dictionaryCache) {
    super();
    this.dictionaryCache = dictionaryCache;
  }

  @Override
  public String translate(String key, String language) {
    try {
      // A blank or absent value counts as untranslated and is queued. If getting the book fails, a
      // fallback is returned without queueing.
      String translated = getBook(language).get(key);
      return getTranslatedValue(key, translated, language);
    } catch (HttpStatusException ex) {
      // The second dotted part of the key, or the key itself when it has none.
      String[] parts = key.split("\\.");
      return parts.length > 1 ? parts[1] : key;
    }
  }

  @Override
  public Set<Pair<String, String>> translate(final String[] keys, final String language)
      throws HttpStatusException {
    // The key is built from the language, the count and the keys themselves, for example
    // "en->2#a.b.c.d,e.f.g.h".
    String cachekey = CommonUtils.concatenate(new CharSequence[] {
        language, "->", Integer.toString(keys.length), "#", String.join(",", keys)});
    try {
      return translateCache.get(cachekey, () -> translateArray(keys, language));
    } catch (ExecutionException ex) {
      // Guava wraps checked loader failures in ExecutionException, and translateArray declares
      // only HttpStatusException, so the cause has that type.
      throw (HttpStatusException) ex.getCause();
    }
  }

  protected Set<Pair<String, String>> translateArray(String[] keys, String language)
      throws HttpStatusException {
    // The language map is fetched once and shared by all the parallel lookups.
    Map<String, String> map = getBook(language);
    return Arrays.stream(keys)
        .parallel()
        .map(key -> new ImmutablePair<String, String>(key,
            getTranslatedValue(key, map.get(key), language)))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  private String getTranslatedValue(String key, String translated, String language) {
    return StringUtils.isBlank(translated) ? addNewKey(key, language) : translated;
  }

  @Scheduled(fixedDelay = ONE_MINUTE, initialDelay = ONE_MINUTE * 5)
  public void checkBook() {
    if (!newKeys.get().isEmpty()) {
      // Swapping in a new set means keys added after this point go to the next batch instead of
      // the one being saved.
      Set<DictionaryEntry> saveKeys = newKeys.getAndSet(new ConcurrentSkipListSet<>());
      saveBookAddKeys(saveKeys);
    }
  }

  protected abstract Map<String, String> getBook(String language) throws HttpStatusException;

  protected abstract void saveBookAddKeys(Set<DictionaryEntry> saveKeys);

  protected String addNewKey(String key, String language) {
    CompletableFuture.runAsync(() -> {
      // With a null translation, the entry equals any queued entry with the same language and key,
      // so a pair already queued is not added again.
      DictionaryEntry ent = DictionaryEntry.of(language, key, null);
      newKeys
          .get()
          .stream()
          .filter(dc -> dc.equals(ent))
          .findFirst()
          .orElseGet(() -> {
            logger.debug("added key: {}", key);
            newKeys.get().add(ent);
            return ent;
          });
    });
    // Returns the fallback text without waiting for the queueing: "a.b.c.d" gives "b.c.d".
    return key.substring(key.indexOf('.') + 1);
  }
}
