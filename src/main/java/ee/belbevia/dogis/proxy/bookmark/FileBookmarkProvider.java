/*
 * Keeps bookmarks as serialized BookmarkData files in a "~bookmarks" folder, with one subfolder
 * for each pair of leading key characters. saveBookmark picks an unused key, writes the object,
 * reads it back to check it and then caches it. getBookmark reads through a ConcurrentHashMap
 * cache, while the metadata and application lookups always read the file. Each successful read
 * sets the file's modification time to now. A scheduled task empties the cache once it holds more
 * than MAX_ENTRIES ids, and title edits, updates and deletes answer 403.
 */
package ee.belbevia.dogis.proxy.bookmark;

import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http500Exception;
import ee.belbevia.dogis.exception.HttpStatusException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Filesystem based implementation of bookmark management service
 */
class FileBookmarkProvider implements BookmarkProvider {
    private static final String MISSING_BOOKMARK_ID = "Missing bookmark id";
    private static final String MISSING_BOOKMARK_APPLICATION_ID = "Missing bookmark application id";
    private static final String BOOKMARK_FOLDER_NAME = "~bookmarks";
    /**
     * Threshold for clearCache: the cache is emptied only when its size exceeds this, e.g. at 101
     * entries but not at 100.
     */
    protected static final int MAX_ENTRIES = 100;
    private final Logger logger = LoggerFactory.getLogger(FileBookmarkProvider.class);

    protected final boolean caseInsensitive;
    /**
     * Holds misses as Optional.empty as well as hits, so an id without a file keeps returning
     * empty from getBookmark until the cache is cleared or saveBookmark puts that key.
     */
    protected final Map<String, Optional<BookmarkData>> bookmarksCache = new ConcurrentHashMap<>();
    protected Path root;

    protected FileBookmarkProvider(String confPath, String bookStore, Environment environment, String debugroot) {
        Path conf = getStoragePath(confPath, bookStore, environment, debugroot);
        File file = conf.toFile();
        // If the resolved path is an existing file, its folder is used instead; e.g. /srv/app
        // gives /srv/app/~bookmarks.
        root = (file.isFile() ? conf.getParent() : conf).resolve(BOOKMARK_FOLDER_NAME);
        try {
            Files.createDirectories(root);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);

            // A storage folder that cannot be created stops construction with an AssertionError
            // rather than a checked exception.
            throw new AssertionError(ex.getMessage());
        }
        // File.equals follows the platform's path comparison, so this is true on file systems that
        // ignore letter case; it is reported through isCaseInsensitive.
        caseInsensitive = new File("a").equals(new File("A"));

        logger.info("Bookmarks database: {}", root);
    }

    @Override
    public String saveBookmark(String appId, String title, String comment, String jsonContext, String user, String group)
        throws Http500Exception {
        if (StringUtils.isBlank(appId))
            throw new IllegalArgumentException(MISSING_BOOKMARK_APPLICATION_ID);
        if (StringUtils.isBlank(jsonContext))
            throw new IllegalArgumentException("Missing bookmark context");

        String bookmarkId;
        Path file;

        // If generated key already exists, generate a new one
        do {
            bookmarkId = generateKey();
            file = buildFilePath(bookmarkId);
        } while (file.toFile().exists());

        BookmarkData ent = new BookmarkData(bookmarkId, appId, jsonContext, title, comment);

        try {
            // Reading the file back before caching means a write that cannot be deserialized
            // surfaces as an IOException, becomes a 500, and the key is never cached.
            saveToFile(file, ent);

            checkSavedBookmark(file);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);

            throw new Http500Exception(null);
        }

        bookmarksCache.put(bookmarkId, Optional.of(ent));

        logger.info("Saved new bookmark {}", bookmarkId);

        return bookmarkId;
    }

    @Override
    public Optional<BookmarkData> getBookmark(String bookmarkId) {
        if (StringUtils.isBlank(bookmarkId))
            throw new IllegalArgumentException(MISSING_BOOKMARK_ID);

        // Only the first lookup of an id touches the disk; later ones, misses included, are served
        // from the cache until clearCache runs.
        return bookmarksCache.computeIfAbsent(bookmarkId, k -> getBookmarkEntry(bookmarkId));
    }

    @Override
    public Optional<BookmarkMeta> getBookmarkMeta(String bookmarkId) {
        // Bypasses the cache, so each call reads the file and also resets its modification time.
        Optional<BookmarkData> ent = getBookmarkEntry(bookmarkId);

        return ent.isEmpty()
               ? Optional.empty()
               : Optional.of(new BookmarkMeta(ent.get()));
    }

    @Override
    public Optional<String> getBookmarkApplication(String bookmarkId) {
        Optional<BookmarkData> ent = getBookmarkEntry(bookmarkId);

        return ent.isEmpty() ? Optional.empty() : Optional.of(ent.get().application());
    }

    protected void checkSavedBookmark(Path file) throws StreamCorruptedException {
        // A null result covers both a missing file and a read failure already logged by
        // loadFromFile. StreamCorruptedException is an IOException, so saveBookmark turns it into
        // a 500.
        if (loadFromFile(file) == null)
            throw new StreamCorruptedException("Save failed");
    }

    protected Optional<BookmarkData> getBookmarkEntry(String bookmarkId) {
        Path file = buildFilePath(bookmarkId);
        BookmarkData ent = loadFromFile(file);
        if (ent != null) {
            try {
                // Setting the time to now records use of the bookmark; a failure here is only
                // logged, and the loaded data is still returned.
                Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
            } catch (IOException ex) {
                logger.error("{}\n{}", file, ex.getMessage(), ex);
            }
        }

        return Optional.ofNullable(ent);
    }


    protected Path buildFilePath(String key) {
        // Inserts a separator after the second character, e.g. key "ab12cd" becomes
        // root/ab/12cd.data. A key shorter than two characters makes insert throw
        // StringIndexOutOfBoundsException.
        return root.resolve(new StringBuilder().append(key).insert(2, '/').append(".data").toString());
    }

    protected BookmarkData loadFromFile(Path file) {
        BookmarkData ent = null;

        if (file.toFile().exists()) {
            try (
                BufferedInputStream in = new BufferedInputStream(Files.newInputStream(file));
                ValidatingObjectInputStream valid = new ValidatingObjectInputStream(in)
            ) {
                // ValidatingObjectInputStream accepts only the BookmarkData class. Any other class
                // in the stream fails the read, which the generic catch logs and turns into null.
                ent = (BookmarkData) valid.accept(BookmarkData.class).readObject();
            } catch (ClassCastException | ClassNotFoundException ex) {
                // A cast or class lookup failure is raised as AssertionError instead of being
                // treated as a missing bookmark.
                throw new AssertionError(ex.getMessage(), ex);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return ent;
    }

    protected void saveToFile(Path file, BookmarkData data) throws IOException {
        if (!file.getParent().toFile().exists())
            Files.createDirectories(file.getParent());

        try (
            ObjectOutputStream wout = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE)))
        ) {
            wout.writeObject(data);
        }
    }

    protected Path getStoragePath(String confPath, String bookStore, Environment environment, String debugroot) {
        // A non-blank bookStore wins over confPath; when both are blank, construction fails.
        String booksPath = StringUtils.isBlank(bookStore) ? confPath : bookStore;
        if (StringUtils.isBlank(booksPath)) {
            logger.error("Configuration path is missing");

            throw new IllegalArgumentException("Configuration path is missing");
        }

        try {
            Path conf = FileSystems.getDefault().getPath(booksPath);
            if (!conf.isAbsolute()) {
                // Relative paths are accepted only under the dev profile, where they resolve
                // against debugroot; e.g. debugroot /opt/dev and path conf/app.json give
                // /opt/dev/conf/app.json.
                if (!environment.acceptsProfiles(Profiles.of("dev"))) {
                    logger.error("Configuration path is not absolut: {}", booksPath);

                    throw new IllegalArgumentException("Configuration path is not absolut: " + booksPath);
                }

                conf = FileSystems.getDefault().getPath(debugroot).resolve(booksPath);
            }
            // Without bookStore, confPath is treated as an entry inside the wanted folder, so its
            // parent is taken; a bookStore path is used as given.
            if (StringUtils.isBlank(bookStore))
                conf = conf.getParent();

            return conf;
        } catch (InvalidPathException ex) {
            logger.error("Invalid path \"{}\"!", booksPath, ex);

            throw new IllegalArgumentException(ex.getMessage());
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Runs every ten minutes (600000 ms) after an initial ten-minute wait. Below the threshold the
     * cache is left alone; above it every entry is dropped at once.
     */
    @Scheduled(fixedDelay = 60 * 10 * 1000, initialDelay = 60 * 10 * 1000)
    protected void clearCache() {
        if (bookmarksCache.size() > MAX_ENTRIES)
            bookmarksCache.clear();
    }

    /*
     * Not supported
     */
    @Override
    public void saveBookmarkTitle(String appid, String markid, String title, String comment) throws HttpStatusException {
        throw new Http403Exception();
    }

    /*
     * Not supported
     */
    @Override
    public String updateBookmark(String appId, String bookmarkId, String jsonContext) throws HttpStatusException {
        throw new Http403Exception();
    }

    /*
     * Not supported
     */
    @Override
    public void deleteBookmark(String appId, String bookmarkId) throws HttpStatusException {
        throw new Http403Exception();
    }

    /*
     * Not supported
     */
    @Override
    public List<BookmarkMeta> getUserBookmarks(String userId) {
        return List.of();
    }

    /*
     * Not supported
     */
    @Override
    public List<BookmarkMeta> getGroupBookmarks(String group) {
        return List.of();
    }

    @Override
    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    @Override
    public boolean isDatabaseStorage() {
        return false;
    }
}
