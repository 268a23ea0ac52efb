/*
 * Adds file persistence of missing keys to the common provider: keys collected during translation
 * are merged into the dictionary file by a scheduled job, which runs only when Spring scheduling
 * is enabled.
 */
package ee.belbevia.dogis.dictionary;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.scheduling.annotation.Scheduled;

public class DictionaryFilestoreProvider extends DictionaryProviderCommon {
    private final DictionaryFileReader dictionaryReader;
    private final Lock lock = new ReentrantLock();

    public DictionaryFilestoreProvider(DictionaryFileReader dictionaryReader) {
        super(dictionaryReader);
        this.dictionaryReader = dictionaryReader;
    }

    /**
     * Runs one minute after the previous run ends, first five minutes after start. getAndSet swaps
     * in an empty set, so keys added during a save wait for the next run.
     */
    @Scheduled(fixedDelay = 60 * 1000L, initialDelay = 5 * 60 * 1000L)
    public void checkBook() {
        if (!newKeys.get().isEmpty()) {
            final Set<DictionaryEntry> saveKeys = newKeys.getAndSet(new ConcurrentSkipListSet<>());
            saveBookAddKeys(saveKeys);
        }
    }

    protected void saveBookAddKeys(Set<DictionaryEntry> saveKeys) {
        lock.lock();
        try {
            Set<DictionaryEntry> book = ConcurrentHashMap.newKeySet();
            book.addAll(dictionaryReader.readDictionaryBook());
            boolean anyNew = false;
            for (DictionaryEntry ent : saveKeys) {
                // contains compares language and key, so entries already in the book keep their
                // translations, and the file is rewritten only when at least one key is new.
                if (!book.contains(ent)) {
                    book.add(ent);
                    anyNew = true;
                }
            }
            if (anyNew) {
                dictionaryReader.saveBook(book);
            }
        } catch (ManagedException e) {
            // book not readable or not written, new keys are not saved
        } finally {
            lock.unlock();
        }
    }
}
