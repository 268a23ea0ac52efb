/*
 * Loads the dictionary JSON file into a sorted set of DictionaryEntry held in an atomic reference,
 * and writes sets back to the same file. A background thread watches the file's directory. When
 * the file is modified, the thread clears the reference, so the next getDictionaryBook reads the
 * file again. readDictionaryBook and saveBook take the same lock, so a load and a save never
 * overlap. initWatcher starts the watcher and destroy stops it, relying on the container's
 * post-construct and pre-destroy calls.
 */
package ee.belbevia.dogis.common.reader.dict;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.utils.JsonParserService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To provide access to the dictionary file to translate the text application. If
 * the file is changed, the actualized copy is automatically read.
 *
 */

public class DictionaryFileReader {

  private final Logger logger = LoggerFactory.getLogger(DictionaryFileReader.class);

  private final JsonParserService parser;

  private final Path dictPath;

  private final Lock lock = new ReentrantLock();

  /**
   * Null means the file must be read. A filled set is returned as the same object, so callers that
   * add to it change the shared book.
   */
  protected AtomicReference<Set<DictionaryEntry>> dictionary = new AtomicReference<>();

  private WatchService watcher;
  private Thread watcherSrv;

  /**
   * Constructor.
   * 
   * @param dictPath dictionary-file path
   */
  public DictionaryFileReader(Path dictPath, JsonParserService parser) {
    super();
    this.dictPath = dictPath;
    this.parser = parser;
  }

  public synchronized Set<DictionaryEntry> getDictionaryBook() throws ManagedException {
    Set<DictionaryEntry> book = dictionary.get();
    try {
      // Any failure other than ManagedException, such as an entry that fails a cast, is rewrapped
      // as ManagedServerException.
      return book == null ? readDictionaryBook() : book;
    } catch (ManagedException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ManagedServerException(ex.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  public Set<DictionaryEntry> readDictionaryBook() throws ManagedException {
    lock.lock();
    try {
      Set<DictionaryEntry> book = dictionary.get();
      // Checked again under the lock, so a book that another thread loaded in the meantime is
      // reused instead of being read twice.
      if (book == null) {
        List<Object> list;
        try (Reader rd = Files.newBufferedReader(dictPath)) {
          list = parser.parseJsonList(rd, new StringBuilder());
        } catch (IOException ex) {
          logger.error(ex.getMessage(), ex);
          throw new ManagedServerException(ex.getMessage());
        }
        logger.debug("Dictionary book readed");

        // Entries are sorted by key and then by language. Adding an entry with the same key and
        // language as an earlier one keeps the earlier one.
        book = new TreeSet<>(DictionaryEntry.comparingByKey());
        for (Object ent : list) {
          String category = null;
          String entity = null;
          String property = null;
          String telos = null;
          String value = null;
          String language = null;
          String key = null;
          Map<String, String> trans = null;
          for (Map.Entry<String, Object> one : ((Map<String, Object>) ent).entrySet()) {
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
                trans = one.getValue() == null ? null : (Map<String, String>) one.getValue();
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
              default:
                break;
            }
          }
          // An object with a language is taken as one stored entry with its own key and text.
          // Otherwise each language in its translate map becomes an entry keyed
          // category.entity.property.telos, so {"translate":{"en":"X","et":"Y"}} gives two
          // entries. Objects with neither are skipped.
          if (StringUtils.isNotBlank(language)) {
            book.add(DictionaryEntry.of(language, key, value));
          } else if (trans != null && !trans.isEmpty()) {
            for (Map.Entry<String, String> lang : trans.entrySet()) {
              book.add(
                  DictionaryEntry.of(lang.getKey(), category, entity, property, telos, lang.getValue()));
            }
          }
        }
        dictionary.set(book);
      }
      return book;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Dictionary book saving to the file.
   * 
   * @param book dictionary
   * @throws ManagedServerException the file could not be written
   */
  public void saveBook(Set<DictionaryEntry> book) throws ManagedServerException {
    lock.lock();
    try (Writer wrt = Files.newBufferedWriter(dictPath)) {
      // Fields are written directly as language, key and translated, the shape that the language
      // branch of readDictionaryBook reads back.
      parser.getObjectMapper().writeValue(wrt, book);
      logger.info("Dictionary book saved");
    } catch (IOException ex) {
      // A write failure is logged and reported to the caller.
      logger.error(ex.getMessage(), ex);
      throw new ManagedServerException(ex.getMessage(), ex);
    } finally {
      lock.unlock();
    }
  }

  @PostConstruct
  protected void initWatcher() {
    try {
      watcher = FileSystems.getDefault().newWatchService();
      // Watch events are reported per directory, so the parent is registered and the thread
      // filters events by file name. If registration fails, the error is only logged and later
      // file changes never reload the book.
      dictPath.getParent().register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
      watcherSrv = createWatcherSrv(dictPath);
      watcherSrv.start();
    } catch (IOException ex) {
      logger.error(ex.getMessage(), ex);
    }
  }

  private Thread createWatcherSrv(final Path path) {
    return new Thread(
      () -> {
        Thread.currentThread().setName("dictionary-watcher");
        final String fileName = path.getFileName().toString();
        while (!Thread.currentThread().isInterrupted()) {
          try {
            WatchKey key = watcher.take();
            // Only the first matching event is needed to clear the book, and findFirst is what
            // makes that mapping step run.
            key.pollEvents().stream()
                .filter(event -> event.kind() == StandardWatchEventKinds.ENTRY_MODIFY)
                .filter(event -> ((Path) event.context()).getFileName().toString().equals(fileName))
                .map(
                    event -> {
                      dictionary.set(null);
                      return event;
                    })
                .findFirst();
            // Without reset, the key stops delivering further events for the directory.
            key.reset();
          } catch (ClosedWatchServiceException | InterruptedException ex) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      });
  }

  @PreDestroy
  protected void destroy() {
    if (watcher != null) {
      try {
        // Closing the service makes a blocked take throw ClosedWatchServiceException, which ends
        // the thread's loop.
        watcher.close();
      } catch (IOException ex) {
        logger.warn(ex.getMessage());
      }
    }
    if (watcherSrv != null) {
      watcherSrv.interrupt();
    }
  }
}
