package ee.belbevia.dogis.common.reader.dict;

import ee.belbevia.dogis.common.reader.DictionaryCache;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.http.HttpStatus;

/**
 * Translation server is actually playing the role of inspection, together with
 * the sequence of operations of the replacement of the dictionary keys. The
 * approach that is implemented, translates words with a special form -
 * "category.entity.property.telos".
 *
 */
public class DictionaryFilestore extends DictionaryReaderCommon {

  private final DictionaryFileReader dictionary;
  private final Lock lock = new ReentrantLock();

  public DictionaryFilestore(DictionaryFileReader dictionary, DictionaryCache dictionaryCache) {
    super(dictionaryCache);
    this.dictionary = dictionary;
  }

  @Override
  protected Map<String, String> getBook(String language) throws HttpStatusException {
    try {
      // A missing book may force a file read, and a read failure becomes 503 for the client.
      Set<DictionaryEntry> book = dictionary.getDictionaryBook();
      return dictionaryCache.getDictionaryForLanguage(book, language);
    } catch (ManagedException ex) {
      throw new HttpStatusException(HttpStatus.SERVICE_UNAVAILABLE, ex.getMessage());
    }
  }

  @Override
  protected void saveBookAddKeys(Set<DictionaryEntry> saveKeys) {
    // Reading, merging and saving happen under one lock, so two concurrent flushes cannot
    // overwrite each other's keys.
    lock.lock();
    try {
      Set<DictionaryEntry> book = dictionary.readDictionaryBook();
      boolean anyNew = false;
      for (DictionaryEntry ent : saveKeys) {
        if (!book.contains(ent)) {
          // The set is the live cached book, so new keys become visible even before the file is
          // saved.
          book.add(ent);
          anyNew = true;
        }
      }
      if (anyNew) {
        dictionary.saveBook(book);
      }
    } catch (ManagedException e) {
      // A failed read or write drops the pending keys; they come back only if they are requested
      // again.
      return;
    } finally {
      lock.unlock();
    }

  }
}
