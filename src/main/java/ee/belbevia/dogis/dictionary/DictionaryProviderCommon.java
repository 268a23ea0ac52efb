/*
 * Translates dotted keys using a book loaded by a DictionaryReader and caches a key-to-text map
 * per language for up to twelve hours. getBook fetches the current book, swaps it into lastBook,
 * clears the cache when the swap succeeds, and then builds or returns the language map. Keys
 * without a translation are collected in newKeys for subclasses to persist, and they are shown as
 * the key minus its first part. Batch translation and map building run on the pool from
 * CommonUtils.
 */
package ee.belbevia.dogis.dictionary;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.utils.CommonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.UncheckedExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public abstract class DictionaryProviderCommon implements DictionaryProvider {
    private final Logger logger = LoggerFactory.getLogger(DictionaryProviderCommon.class);

    private final DictionaryReader dictionaryReader;

    /**
     * Missing keys since the last save. The skip-list set orders and deduplicates them by language
     * and key, and subclasses drain it with getAndSet.
     */
    protected final AtomicReference<Set<DictionaryEntry>> newKeys = new AtomicReference<>(new ConcurrentSkipListSet<>());
    protected final AtomicReference<List<DictionaryEntry>> lastBook = new AtomicReference<>(List.of());
    protected final Cache<String, Map<String, String>> dictionaryCache = Caffeine.newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();

    protected DictionaryProviderCommon(final DictionaryReader dictionaryReader) {
        this.dictionaryReader = dictionaryReader;
    }

    @Override
    public String translate(String key, String language) {
        try {
            // Once a book has been loaded, single-key lookups reuse lastBook without asking the
            // reader whether the source changed; only the first call and batch calls go through
            // getBook.
            Map<String, String> book = lastBook.get().isEmpty() ? getBook(language) : getDictionaryForLanguage(lastBook.get(), language);
            return getTranslatedValue(key, book.get(key), language);
        } catch (HttpStatusException e) {
            // If no book can be loaded, the second dotted part of the key is returned
            // (layer.road.name.label gives road), or the key itself when it has none, and no new
            // key is recorded.
            String[] parts = key.split("\\.");
            return parts.length > 1 ? parts[1] : key;
        }
    }

    @Override
    public List<DictionaryTranslated> translate(final String[] keys, final String language) throws HttpStatusException {
        final Map<String, String> book = getBook(language);

        try {
            // The book is resolved before the parallel step, so a load failure surfaces as
            // getBook's HttpStatusException; a failure of the step itself answers 500. An interrupt
            // restores the flag and yields an empty list.
            return CompletableFuture.supplyAsync(() -> Arrays.stream(keys).parallel()
                                .map(key -> new DictionaryTranslated(key, getTranslatedValue(key, book.get(key), language)))
                                .toList(),
                        CommonUtils.getForkJoinPool())
                    .get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof HttpStatusException hse ? hse
                    : new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getCause().getMessage());
        }
    }

    @Override
    public void clearCache() {
        dictionaryCache.invalidateAll();
    }

    protected String getTranslatedValue(String key, String translated, String language) {
        return StringUtils.isBlank(translated) ? addNewKey(key, language) : translated;
    }


    protected Map<String, String> getBook(String language) throws HttpStatusException {
        try {
            List<DictionaryEntry> last = lastBook.get();
            List<DictionaryEntry> book = dictionaryReader.getDictionaryBook();
            // The cache is cleared whenever this thread's swap succeeds, including a swap to the
            // same list. A thread that loses a race with a concurrent swap leaves the cache alone.
            if (lastBook.compareAndSet(last, book)) {
                dictionaryCache.invalidateAll();
            }
            return getDictionaryForLanguage(book, language);
        } catch (ManagedException ex) {
            throw new HttpStatusException(HttpStatus.SERVICE_UNAVAILABLE, ex.getMessage());
        }
    }

    /**
     * Searching dictionaries for language
     */
    protected Map<String, String> getDictionaryForLanguage(List<DictionaryEntry> book, String language) {
        try {
            return dictionaryCache.get(language, k -> {
                try {
                    return CompletableFuture.supplyAsync(() -> book.stream().parallel()
                                                .filter(dic -> k.equals(dic.language()))
                                                .collect(Collectors.toConcurrentMap(DictionaryEntry::key, DictionaryEntry::translated, (p, q) -> p)),
                                        CommonUtils.getForkJoinPool())
                                        .get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return Collections.emptyMap();
                } catch (ExecutionException e) {
                    throw new UncheckedExecutionException(e);
                }
            });
        } catch (UncheckedExecutionException ex) {
            // A failed build returns an empty map that is not cached, so the next call tries
            // again; until then every key counts as missing.
            return Collections.emptyMap();
        }
    }

    protected String addNewKey(String key, String language) {
        DictionaryEntry ent = new DictionaryEntry(language, key, null);
        if (newKeys.get().add(ent)) {
            logger.trace("added key: {}", key);
        }
        // For example, layer.road.name.label is recorded with a null translation and displayed as
        // road.name.label.
        return key.substring(key.indexOf('.') + 1);
    }
}
