/*
 * Base class for dictionary sources. It keeps the parsed book in a shared reference, loads it once
 * under a lock, and turns raw JSON maps into entries. getDictionaryBook first lets the subclass
 * invalidate the book through readDictionaryMetadata, then returns the loaded book or loads it
 * through readDictionaryBook. readDictionaryBook calls readDictionaryFromSource and parses each
 * map in parallel. Subclasses force a reload by setting the reference to null, and they share the
 * lock to keep loads, checks and saves apart.
 */
package ee.belbevia.dogis.dictionary;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.utils.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public abstract class DictionaryReader {
    protected final Lock lock = new ReentrantLock();

    protected DictionaryReader() {
    }

    /**
     * Null means not loaded; the next getDictionaryBook or readDictionaryBook call loads it.
     */
    public final AtomicReference<List<DictionaryEntry>> dictionary = new AtomicReference<>();

    public List<DictionaryEntry> getDictionaryBook() throws ManagedException {
        readDictionaryMetadata();
        List<DictionaryEntry> book = dictionary.get();
        try {
            return book == null ? readDictionaryBook() : book;
        } catch (ManagedException ex) {
            // Other runtime failures are wrapped in ManagedServerException, so callers only see
            // ManagedException types.
            throw ex;
        } catch (Exception ex) {
            throw new ManagedServerException(ex.getMessage());
        }
    }

    public List<DictionaryEntry> readDictionaryBook() throws ManagedException {
        lock.lock();
        try {
            List<DictionaryEntry> book = dictionary.get();
            // Checked again under the lock, so threads that waited while another thread loaded
            // reuse that result instead of reading the source again.
            if (book != null) {
                return book;
            }
            List<Object> list = readDictionaryFromSource();
            List<DictionaryEntry> loaded = List.of();
            try {
                // Non-map items are skipped, and each map may yield zero, one or several entries.
                // A field of the wrong type makes a cast throw, which ends the whole parse here as
                // an ExecutionException and leaves the book unloaded.
                loaded = CompletableFuture.supplyAsync(() -> list.stream().parallel()
                                    .filter(Map.class::isInstance)
                                    .map(ent -> parseDictionaryEntry((Map<String, Object>) ent).stream())
                                    .flatMap(a -> a)
                                    .toList(),
                    CommonUtils.getForkJoinPool())
                    .get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new ManagedServerException(e.getCause().getMessage(), e.getCause());
            }
            // After an interruption the empty list is stored, and it stays until a subclass clears
            // the reference.
            dictionary.set(loaded);
            return loaded;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called before every getDictionaryBook lookup, so a subclass can null the reference when its
     * source has changed.
     */
    protected abstract void readDictionaryMetadata() throws ManagedServerException;

    protected abstract List<Object> readDictionaryFromSource() throws ManagedServerException;

    /**
     * Accepts two shapes. A flat map with language, key and translated (or a string translate)
     * gives one entry if the key has exactly three dots. A map with category, entity, property,
     * telos and a translate object from language to text gives one entry per non-blank language;
     * for example, translate {et: Nimi, en: Name} yields two entries sharing one key. Anything
     * else gives an empty list, and unknown fields are ignored.
     */
    protected List<DictionaryEntry> parseDictionaryEntry(Map<String, Object> map) {
        String category = null;
        String entity = null;
        String property = null;
        String telos = null;
        String value = null;
        String language = null;
        String key = null;
        Map<String, String> trans = null;

        for (Map.Entry<String, Object> one : map.entrySet()) {
            switch (one.getKey()) {
                case "category":
                    category = (String) one.getValue();
                    break;
                case "entity":
                    entity = (String) one.getValue();
                    break;
                case "property":
                    property = (String) one.getValue();
                    break;
                case "telos":
                    telos = (String) one.getValue();
                    break;
                case "translate":
                    Object oneValue = one.getValue();
                    if (oneValue == null) {
                        trans = null;
                    } else if (oneValue instanceof Map) {
                        trans = (Map<String, String>) oneValue;
                    } else {
                        value = (String) oneValue;
                    }
                    break;
                case "language":
                    language = (String) one.getValue();
                    break;
                case "key":
                    key = (String) one.getValue();
                    break;
                case "translated":
                    value = (String) one.getValue();
                    break;
            }
        }

        if (StringUtils.isNotBlank(language)) {
            // countMatches returns 0 for a null key, so a flat entry without a key is dropped.
            if (StringUtils.countMatches(key, '.') == 3) {
                return List.of(new DictionaryEntry(language, key, value));
            }
        } else if (trans != null && !trans.isEmpty()
                && StringUtils.isNotBlank(category)
                && StringUtils.isNotBlank(entity)
                && StringUtils.isNotBlank(property)
                && StringUtils.isNotBlank(telos)) {
            final String cat = category;
            final String ent = entity;
            final String prop = property;
            final String tel = telos;
            return trans.entrySet().stream()
                    .filter(lang -> StringUtils.isNotBlank(lang.getKey()))
                    .map(lang -> new DictionaryEntry(lang.getKey(), cat, ent, prop, tel, lang.getValue()))
                    .toList();
        }
        return List.of();
    }
}
