/*
 * Loads the dictionary from one JSON file and keeps it loaded until the file changes or a new book
 * is saved. Before each lookup, readDictionaryMetadata compares the file's modification time at
 * most once a minute and clears the shared reference when the time has changed, so the next lookup
 * rereads the file through readDictionaryFromSource. saveBook writes the whole set back to the
 * same file, and all of these paths share the base class lock.
 */
package ee.belbevia.dogis.dictionary;

import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictionaryFileReader extends DictionaryReader {
    /**
     * Milliseconds between file timestamp checks, which is one minute.
     */
    private static final long CACHETIMEOUT = 60000L;

    private final Logger logger = LoggerFactory.getLogger(DictionaryFileReader.class);
    private final JsonParserService parser;
    private final Path dictPath;

    /**
     * Epoch milliseconds until which the timestamp check is skipped; zero forces a check on the
     * next lookup.
     */
    private final AtomicLong validTo = new AtomicLong();

    private FileTime dictionaryTimestamp;

    public DictionaryFileReader(Path dictPath, JsonParserService parser) {
        this.parser = parser;
        this.dictPath = dictPath;

        logger.info("Initiated from {}", dictPath);
    }

    @Override
    protected List<Object> readDictionaryFromSource() throws ManagedServerException {
        // The pooled buffer goes back to the pool in finally, whether parsing succeeds or fails.
        StringBuilder sb = CommonUtils.popBuffer();
        try (Reader rd = Files.newBufferedReader(dictPath)) {
            return parser.parseJsonList(rd, sb);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        } finally {
            CommonUtils.push(sb);
        }
    }

    /**
     * Save new book, made in DictionaryFilestoreProvider
     *
     * @param book dictionary book
     * @throws ManagedServerException the file could not be written
     */
    public void saveBook(final Set<DictionaryEntry> book) throws ManagedServerException {
        lock.lock();
        try {
            try (Writer wrt = Files.newBufferedWriter(dictPath)) {
                parser.getObjectMapper().writeValue(wrt, book);

                // clear reference list to trigger re-read on next request
                dictionary.set(null);
                // Zero makes the next lookup recheck the file at once, so the modification time of
                // the file written here is recorded before it could cause a later extra clear.
                validTo.set(0L);
                logger.info("Dictionary book saved");
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage(), ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The file timestamp is checked at most once per CACHETIMEOUT;
     * when it has changed, the loaded dictionary is cleared.
     */
    @Override
    protected void readDictionaryMetadata() throws ManagedServerException {
        if (validTo.get() < System.currentTimeMillis()) {
            // Only one thread checks the file. validTo is advanced in finally even if the check
            // throws, so a failing check is not repeated on every lookup.
            if (lock.tryLock()) {
                try {
                    FileTime timestamp = getPathTimestamp(dictPath);
                    if (!timestamp.equals(dictionaryTimestamp)) {
                        dictionaryTimestamp = timestamp;
                        dictionary.set(null);
                    }
                } finally {
                    validTo.set(System.currentTimeMillis() + CACHETIMEOUT);
                    lock.unlock();
                }
            } else {
                // lock waits until the file check is complete
                lock.lock();
                lock.unlock();
            }
        }
    }

    protected FileTime getPathTimestamp(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException ex) {
            logger.warn("File {} getLastModifiedTime throws {}", path, ex.getMessage());
            // A fixed fallback time stops an unreadable file from clearing the dictionary on every
            // check; only the first failure differs from the stored time.
            return FileTime.from(Instant.parse("2000-01-01T00:00:00Z"));
        }
    }
}
