/*
 * Serves map application and layer configurations from a store that is either a directory or a ZIP
 * archive, with an applications folder holding one subdirectory per application and a layers
 * folder holding one JSON file per layer. init must run first: it resolves the store path, mounts
 * a ZIP as a read-only file system and, for a directory store, starts a watcher thread.
 * Application and layer listings are built lazily under locks and kept in atomic references, while
 * parsed configurations and dictionaries sit in a two-second cache. Any event the watcher sees
 * calls clearCache, which drops all of them, and the deploy and export methods copy files in and
 * out while the store is writable.
 */
package ee.belbevia.dogis.configuration;

import static ee.belbevia.dogis.utils.CommonUtils.concatenate;
import static ee.belbevia.dogis.utils.CommonUtils.popBuffer;
import static ee.belbevia.dogis.utils.CommonUtils.push;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.Files.isDirectory;
import static java.nio.file.Files.isRegularFile;
import static java.nio.file.Files.newDirectoryStream;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;
import ee.belbevia.dogis.utils.Utf8propertiesLoader;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;

/**
 * Class to manage, update or deploy file based configuration storage.
 *
 */
public class ConfigurationFileManager implements ConfigurationManager {

    private final Logger logger = LoggerFactory.getLogger(ConfigurationFileManager.class);

    /**
     * Language whose messages and manual files are the base and the fallback when a requested
     * language has no file of its own.
     */
    private final String defaultLang;
    private final ConfigurationFilter filter;
    private final String storeLocation;
    private final JsonParserService parser;
    private final boolean isDev;
    /**
     * Not final because getConfPath forces it to true when the store is a ZIP archive, so
     * isDeployable also depends on the kind of store, not only on the constructor flag.
     */
    private boolean isReadonly;

    /**
     * Base directory that a relative store location is resolved against, and only in dev mode;
     * outside dev a relative location makes init fail.
     */
    private final String debugroot;

    /**
     * A null value means the listing must be rebuilt: clearCache sets null, and the next getter
     * call refills it through the matching collect method.
     */
    protected AtomicReference<List<String>> applications = new AtomicReference<>();
    protected AtomicReference<List<String>> applicationsUnhidden = new AtomicReference<>();

    /**
     * Layer name (file name without .json) mapped to the summary built by readLayerData; null
     * means not yet built or cleared by the watcher.
     */
    private AtomicReference<Map<String, Map<String, String>>> layers = new AtomicReference<>();

    /**
     * Shared by collectApplications and collectUnhiddenApplications, so only one of the two
     * application listings is built at a time.
     */
    private final Lock applicationsLock = new ReentrantLock();
    private final Lock layersLock = new ReentrantLock();

    // temporary caching to reuse application configuration in same http session
    private final Cache<String, Map<String, Object>> configurationCache = Caffeine.newBuilder()
            .expireAfterWrite(2, TimeUnit.SECONDS)
            .build();

    /**
     * Parent of the configuration directory, set only for a directory store; for a ZIP store init
     * leaves it null.
     */
    private Path storageRootPath;

    protected Path confAppPath;
    protected Path confFatPath;
    /**
     * Non-null only when the store is a ZIP archive mounted by getConfPath; destroy closes it.
     */
    private FileSystem confFileSystem;

    private WatchService appWatcher;
    private Thread appWatcherSrv;
    /**
     * Directories already registered with appWatcher, checked by addAppWatchers so that repeated
     * scans after each event register only newly appeared application folders.
     */
    private final Set<Path> registeredWatchers = ConcurrentHashMap.newKeySet();


    public ConfigurationFileManager(String storeLocation, ConfigurationFilter filter, JsonParserService parser, String defaultLang, boolean isDev, String debugroot, boolean readonly) {
        this.storeLocation = storeLocation;
        this.filter = filter;
        this.parser = parser;
        this.defaultLang = defaultLang;
        this.isDev = isDev;
        this.debugroot = debugroot;
        this.isReadonly = readonly;
    }


    @Override
    public String getApplicationTimestamp(String appid) {
        try {
            final Path path = getApplicationFilePath(appid);
            return getTimestamp(path);
        } catch (Http404Exception ex) {
            return null;
        }
    }

    @Override
    public String getLayerTimestamp(String layerName) {
        try {
            final Path path = resolveFatFilePath(layerName);
            return getTimestamp(path);
        } catch (Http404Exception ex) {
            return null;
        }
    }

    protected String getTimestamp(Path path) {
        try {
            FileTime lastmodified = Files.getLastModifiedTime(path);
            final Instant instant = lastmodified.toInstant();
            // Gives the ISO-8601 local date-time text in the JVM default time zone, without an
            // offset, so the same file can yield different strings on servers in other zones.
            return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toString();
        } catch (IOException ex) {
            logger.warn("File {} getLastModifiedTime throws {}", path, ex.getMessage());
            return null;
        }
    }

    @Override
    public void saveLayer(String layerName, String json) throws IOException {
        if (!isDeployable())
            throw new IllegalStateException("Not deployable configuration storage");

        // resolveWithin returns null for names that would leave the layers folder, such as "../x",
        // which is reported as an invalid name rather than written.
        final Path lay = resolveWithin(confFatPath, layerName + ".json");
        if (lay == null)
            throw new IllegalArgumentException("Invalid layer name \"" + layerName + "\"");
        // CREATE with TRUNCATE_EXISTING makes this both create a new layer and replace an existing
        // one completely with the given JSON.
        try (final BufferedWriter wrt = Files.newBufferedWriter(lay, UTF_8, CREATE, TRUNCATE_EXISTING, WRITE)) {
            wrt.write(json);
        }
    }

    @Override
    public void addLayers(Set<String> fatLayers, Path dir) throws IOException {
        if (!isDeployable())
            throw new IllegalStateException("Not deployable configuration storage");

        for (String layer : fatLayers) {
            final Path lay = resolveWithin(confFatPath, layer + ".json");
            if (lay == null)
                throw new IllegalArgumentException("Invalid layer name \"" + layer + "\"");
            Files.copy(lay, dir.resolve(lay.getFileName().toString()));
        }
    }

    @Override
    public void addApplication(String appid, Path dir) throws IOException {
        if (!isDeployable())
            throw new IllegalStateException("Not deployable configuration storage");

        final Path path = resolveWithin(confAppPath, appid);
        if (path == null)
            throw new IllegalArgumentException("Invalid application name \"" + appid + "\"");
        try (DirectoryStream<Path> dirStream = newDirectoryStream(path)) {
            for (Path fl : dirStream) {
                Files.copy(fl, dir.resolve(fl.getFileName().toString()));
            }
        }
    }

    @Override
    public void deployApplication(String appid, Path dir) throws IOException {
        if (!isDeployable())
            throw new IllegalStateException("Not deployable configuration storage");

        if (!Files.exists(dir)) {
            logger.warn("Invalid {} zip structure, missing {}", appid, dir);
            return;
        }

        final Path app = resolveWithin(confAppPath, appid);
        if (app == null)
            throw new IllegalArgumentException("Invalid application name \"" + appid + "\"");
        // Only plain files can be deleted here; Files.delete throws DirectoryNotEmptyException for
        // a non-empty subdirectory, which aborts the deploy before any copy.
        if (app.toFile().exists()) {
            try (DirectoryStream<Path> dirStream = newDirectoryStream(app)) {
                for (Path fl : dirStream) {
                    Files.delete(fl);
                }
            }
        } else {
            Files.createDirectory(app);
        }

        boolean empty = true;
        try (DirectoryStream<Path> dirStream = newDirectoryStream(dir)) {
            for (Path fl : dirStream) {
                empty = false;
                Files.copy(fl, app.resolve(fl.getFileName().toString()));
            }
        }
        // An empty dir would otherwise leave a folder without application.json, which
        // collectApplications would silently skip.
        if (empty) {
            logger.warn("Empty{} in {}.zip", dir, appid);
            Files.delete(app);
        }
    }

    @Override
    public void deployLayers(Path dir) throws IOException {
        if (!isDeployable())
            throw new IllegalStateException("Not deployable configuration storage");

        try (DirectoryStream<Path> dirStream = newDirectoryStream(dir)) {
            for (Path fl : dirStream) {
                Files.copy(fl, confFatPath.resolve(fl.getFileName().toString()), REPLACE_EXISTING);
            }
        }
    }

    @Override
    public boolean isDeployable() {
        return !isReadonly;
    }

    /**
     * Get location of configuration storage
     * @return configuration storage in filesystem
     */
    @Override
    public Path getStorePath() {
        return this.storageRootPath;
    }


    /*
     * Layer collection
     */

    @Override
    public Map<String, Map<String, String>> getFatLayerList() {
        Map<String, Map<String, String>> list = layers.get();
        if (list == null)
            list = collectLayers();
        return list;
    }

    @Override
    public List<String> getApplicationsSelectableList() {
        List<String> list = applicationsUnhidden.get();
        if (list == null)
            list = collectUnhiddenApplications();
        return list;
    }

    @Override
    public List<String> getApplicationsList() {
        List<String> list = applications.get();
        if (list == null)
            list = collectApplications();
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Properties getAppDictionary(String appid, String language) throws IOException {
        try {
            // The cache value is a one-entry map so the Properties fit the cache's value type; the
            // key combines language and appid, for example "dictionary:de#demo".
            return (Properties) this.configurationCache.get(concatenate("dictionary:", language, "#", appid), k -> getTheAppDictionary(appid, language)).get("dictionary");
        } catch (UncheckedIOException ex) {
            // IOExceptions are wrapped by getTheAppDictionary to cross the cache loader and are
            // unwrapped here so callers see the original checked exception.
            throw ex.getCause();
        }
    }

    private Map<String, Object> getTheAppDictionary(String appid, String language) {
        try {
            // The default-language file is always loaded first and the requested language is
            // loaded over it, so keys missing from the translation fall back to default-language
            // text.
            final Path appPath = resolveAppPath(appid);

            Path filePath = appPath.resolve("messages_" + defaultLang + ".properties");

            final Properties props = new Properties();
            Utf8propertiesLoader.getLoader().loadProperties(filePath, props);

            if (!defaultLang.equals(language)) {
                // The requested language comes from the caller and is checked with resolveWithin,
                // so a value that escapes the application folder is answered with a not-found
                // error.
                filePath = resolveWithin(appPath, "messages_" + language + ".properties");
                if (filePath == null)
                    throw new Http404Exception("Dictionary \"" + language + "\" not found");
                Utf8propertiesLoader.getLoader().loadProperties(filePath, props);
            }
            return Collections.singletonMap("dictionary", props);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public Resource getApplicationManual(String appid, String page, String language) throws HttpStatusException {
        final Path appPath = resolveAppPath(appid);
        Path manualPath = resolveWithin(appPath, page + "_" + language + ".html");
        if (manualPath == null || !filesExists(manualPath)) {
            if (!defaultLang.equals(language)) {
                manualPath = resolveWithin(appPath, page + "_" + defaultLang + ".html");
                if (manualPath == null || !filesExists(manualPath))
                    manualPath = null;
            } else {
                manualPath = null;
            }
        }
        return manualPath == null ? null : new FileSystemResource(manualPath);
    }

    @Override
    public Resource getApplicationManual(String appid, String language) throws HttpStatusException {
        final Path appPath = resolveAppPath(appid);
        Path manualPath = resolveWithin(appPath, "manual_" + language + ".html");
        if (manualPath == null || !filesExists(manualPath)) {
            manualPath = resolveWithin(appPath, "manual_" + language + ".pdf");
            if (manualPath == null || !filesExists(manualPath)) {
                if (!defaultLang.equals(language)) {
                    manualPath = appPath.resolve("manual_" + defaultLang + ".html");
                    if (!filesExists(manualPath)) {
                        manualPath = appPath.resolve("manual_" + defaultLang + ".pdf");
                        if (!filesExists(manualPath))
                            manualPath = null;
                    }
                } else {
                    manualPath = null;
                }
            }
        }
        return manualPath == null ? null : new FileSystemResource(manualPath);
    }

    @Override
    public Map<String, Object> readApplicationConfiguration(String appid, HttpSession session) throws HttpStatusException {
        final Path file = getApplicationFilePath(appid);
        return readConfiguration(file, session);
    }

    @Override
    public Map<String, Object> getFatLayer(String layerid, HttpSession session) throws HttpStatusException {
        final Path file = resolveFatFilePath(layerid);
        return readConfiguration(file, session);
    }

    /**
     * Builds the layer map under layersLock; the null check is repeated inside the lock so
     * concurrent callers that all saw null build it only once.
     */
    protected Map<String, Map<String, String>> collectLayers() {
        this.layersLock.lock();
        try {
            Map<String, Map<String, String>> list = layers.get();
            if (list == null) {
                final long start = System.currentTimeMillis();
                Map<String, Map<String, String>> readed;
                // Only regular files ending in .json count, and the key drops the last extension,
                // so "roads.json" becomes "roads"; every file is parsed by readLayerData while the
                // lock is held.
                try (DirectoryStream<Path> dirStream = newDirectoryStream(confFatPath, entry -> isRegularFile(entry))) {
                    readed = StreamSupport.stream(dirStream.spliterator(), false)
                            .map(dir -> dir.getFileName().toString())
                            .filter(val -> val.endsWith(".json"))
                            .map(val -> val.substring(0, val.lastIndexOf('.')))
                            .collect(Collectors.toMap(n -> n, this::readLayerData));
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    // Any failure in listing or collecting stores an empty map, which stays cached
                    // until the next clearCache, instead of propagating.
                    readed = Collections.emptyMap();
                }
                logger.info("Collect Layers in {}ms", (System.currentTimeMillis() - start));
                layers.set(readed);
                list = readed;
            }
            // The watcher may clear the reference at any time, so the list is returned from a local.
            return list;
        } finally {
            this.layersLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> readLayerData(String name) {
        final HashMap<String, String> layer = new HashMap<>();
        try {
            final Path file = resolveFatFilePath(name);
            final Map<String, Object> one = readFile(file);

            String val = (String) one.get("tags");
            layer.put("tags", StringUtils.isBlank(val) ? "" : val);
            val = (String) one.get("metainfo");
            layer.put("metainfo", StringUtils.isBlank(val) ? "" : val);

            Object map = one.get("map");
            if ((map instanceof Map mapValue && !mapValue.isEmpty()) || (map instanceof Collection collectionValue && !collectionValue.isEmpty()))
                layer.put("visual", "visual");

            if (one.get("hidden") != null && StringUtils.isNotBlank(one.get("hidden").toString()))
                layer.put("hidden", "hidden");

        } catch (Exception ex) {
            // Errors such as a non-string tags value are only logged, leaving the layer with
            // whatever entries were put before the failure, possibly none.
            logger.warn(ex.getMessage(), ex);
        }
        return layer;
    }

    /**
     * Same double-checked build as collectApplications, but keeps only folders that ifUnhiddenApp
     * accepts; each candidate's application.json is parsed while applicationsLock is held.
     */
    protected List<String> collectUnhiddenApplications() {
        this.applicationsLock.lock();
        try {
            List<String> list = applicationsUnhidden.get();
            if (list == null) {
                final long start = System.currentTimeMillis();
                List<String> readed;
                try (DirectoryStream<Path> dirStream = newDirectoryStream(confAppPath, entry -> isDirectory(entry))) {
                    readed = StreamSupport.stream(dirStream.spliterator(), false)
                            .map(file -> file.getFileName().toString())
                            .filter(this::ifUnhiddenApp)
                            .toList();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    readed = List.of();
                }
                logger.info("Collect Unhidden Applications in {}ms", (System.currentTimeMillis() - start));
                applicationsUnhidden.set(readed);
                list = readed;
            }
            return list;
        } finally {
            this.applicationsLock.unlock();
        }
    }

    /**
     * hidden absent gives true; a Boolean is negated; any other value hides the app only when it
     * equals the string "true", so "yes" keeps it listed.
     */
    private boolean ifUnhiddenApp(String appid) {
        try {
            Path file = getApplicationFilePath(appid);
            final Map<String, Object> conf = readFile(file);
            final Object hidden = conf.get("hidden");

            if (hidden == null)
                return true;
            if (hidden instanceof Boolean boolValue)
                return !boolValue;
            return !"true".equals(conf.get("hidden"));
        } catch (Http404Exception ignore) {
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        // Reached when application.json is missing or unreadable, so such folders are left out of
        // the selectable list.
        return false;
    }

    protected List<String> collectApplications() {
        this.applicationsLock.lock();
        try {
            List<String> list = applications.get();
            if (list == null) {
                final long start = System.currentTimeMillis();
                List<String> readed;
                // Only directories are considered, and testApplicationFilePath drops those without
                // application.json.
                try (DirectoryStream<Path> dirStream = newDirectoryStream(confAppPath, entry -> isDirectory(entry))) {
                    readed = StreamSupport.stream(dirStream.spliterator(), false)
                            .map(dir -> dir.getFileName().toString())
                            .filter(this::testApplicationFilePath)
                            .toList();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    readed = List.of();
                }
                logger.info("Collect Applications in {}ms", (System.currentTimeMillis() - start));
                applications.set(readed);
                list = readed;
            }
            return list;
        } finally {
            this.applicationsLock.unlock();
        }
    }

    private boolean testApplicationFilePath(String appid) {
        try {
            getApplicationFilePath(appid);
            return true;
        } catch (Http404Exception ex) {
            return false;
        }
    }

    /**
     * Parses a store file as JSON without the configuration filter, used for listing metadata; a
     * leading byte order mark is stripped before decoding as UTF-8.
     */
    private Map<String, Object> readFile(Path file) throws IOException {
        try (final InputStreamReader in = new InputStreamReader(new BufferedInputStream(BOMInputStream.builder()
                .setInputStream(Files.newInputStream(file, READ))
                .get()), UTF_8)) {
            // The buffer taken with popBuffer is handed back with push in the finally block, even
            // when parsing throws.
            final StringBuilder sb = popBuffer();
            try {
                return parser.parseJson(in, sb);
            } finally {
                push(sb);
            }
        }
    }

    private Map<String, Object> readConfiguration(Path file, HttpSession session) throws HttpStatusException {
        try {
            // The key joins the file path with the session id, so each session gets its own
            // filtered copy, reused only for two seconds after it is written.
            return this.configurationCache.get(concatenate(file.toString(), session == null ? null : session.getId()), k -> readTheConfiguration(file, session));
        } catch (UncheckedIOException ex) {
            // readTheConfiguration reports failures as HttpStatusException wrapped in
            // UncheckedIOException; they are unwrapped here so callers receive the HTTP status.
            if (ex.getCause() instanceof HttpStatusException statusException)
                throw statusException;
            throw ex;
        }
    }

    protected Map<String, Object> readTheConfiguration(Path file, HttpSession session) {
        try (BufferedInputStream in = new BufferedInputStream(BOMInputStream.builder()
                .setInputStream(Files.newInputStream(file, READ))
                .get())) {

            return filter.getApplicationConfiguration(in, session);

        } catch (ManagedException ex) {
            // ManagedException marks who is at fault: CLIENT maps to 400 Bad Request and any other
            // reason to 500, keeping the exception's message.
            throw new UncheckedIOException(new HttpStatusException(ex.getOffender() == ManagedException.Reason.CLIENT ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage()));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // In dev mode the 500 carries the underlying message; otherwise only a message key is
            // sent, and the details go to the log.
            if (isDev)
                throw new UncheckedIOException(new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Configuration read error: " + ex.getMessage()));

            throw new UncheckedIOException(new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error"));
        }
    }

    protected Path getApplicationFilePath(String appid) throws Http404Exception {
        // An application exists only if its folder holds application.json; a folder without it is
        // reported as not found.
        final Path file = resolveAppPath(appid).resolve("application.json");
        if (!filesExists(file))
            throw new Http404Exception("Application \"" + appid + "\" - missing file application.json");
        return file;
    }

    protected Path resolveAppPath(String appid) throws Http404Exception {
        final Path file = resolveWithin(confAppPath, appid);
        // A null from resolveWithin (a name outside the applications folder) and a missing folder
        // both give 404, with the name shown only in dev mode.
        if (file == null || !filesExists(file)) {
            if (isDev)
                throw new Http404Exception("Application \"" + appid + "\" not found!");
            throw new Http404Exception("exception.configuration.missing.application");

        }
        return file;
    }

    protected Path resolveFatFilePath(String layerid) throws Http404Exception {
        final Path file = resolveWithin(confFatPath, layerid + ".json");
        if (file == null || !filesExists(file)) {
            if (isDev)
                throw new Http404Exception("Layer \"" + layerid + "\" not found!");
            throw new Http404Exception("exception.configuration.missing.fatlayer");

        }
        return file;
    }

    /**
     * Normalises both paths and accepts the result only inside base and not equal to it: with base
     * /conf/layers, "roads.json" gives /conf/layers/roads.json, while "../x.json" and "." give
     * null.
     */
    private static Path resolveWithin(Path base, String name) {
        final Path root = base.normalize();
        final Path file = root.resolve(name).normalize();
        return file.startsWith(root) && !file.equals(root) ? file : null;
    }

    /**
     * Init after construction and dependencies injected
     */
    @PostConstruct
    protected void init() {
        Path conf;
        final File file;
        try {
            // An absolute path is used as is; a relative one is allowed only in dev mode and is
            // then resolved against debugroot and normalised.
            conf = FileSystems.getDefault().getPath(this.storeLocation);
            if (!conf.isAbsolute()) {
                //ok for DEBUG, but no for PROD
                if (!isDev) {
                    logger.error("Configuration path is not absolut: {}", this.storeLocation);
                    throw new IllegalArgumentException("Configuration path is not absolut: " + this.storeLocation);
                }
                conf = FileSystems.getDefault().getPath(this.debugroot).resolve(this.storeLocation).normalize();
            }
            file = conf.toFile();
        } catch (InvalidPathException ex) {
            logger.error("Invalid path \"{}\"!", this.storeLocation, ex);
            throw new IllegalArgumentException(ex.getMessage());
        }
        // Startup fails when the store is missing, so later methods can assume confAppPath and
        // confFatPath have a real parent.
        if (!file.exists()) {
            logger.error("Configuration path \"{}={}\" is not exist!", "${application.proxy.configuration.store.path}", conf);
            throw new IllegalStateException(conf.toString() + " not exist!");
        }

        final Path confPath = getConfPath(file, conf);

        confAppPath = confPath.resolve("applications");
        confFatPath = confPath.resolve("layers");
        // Watchers and storageRootPath are set up only for a directory store; a ZIP store gets
        // neither, so its caches are emptied only by explicit clearCache calls or by expiry.
        if (confFileSystem == null) {
            storageRootPath = confPath.getParent();
            createWatchers();
        }
    }

    protected Path getConfPath(File file, Path conf) {
        final Path confPath;
        if (file.isDirectory()) {
            confPath = conf;
        } else { //ZIP archive, read only
            try {
                // Wrapping the file URI in the jar scheme lets the zip file system provider open
                // the archive; its first root directory then plays the role of the store folder.
                final URI uri = URI.create("jar:" + conf.toUri().toString());
                final Map<String, String> env = new HashMap<>();
                confFileSystem = FileSystems.newFileSystem(uri, env);
                confPath = confFileSystem.getRootDirectories().iterator().next();
                // A mounted archive cannot take deployments, so isDeployable reports false from
                // here on.
                this.isReadonly = true;
            } catch (Exception ex) {
                logger.error("Invalid ZIP file {} - {}", conf, ex.getMessage(), ex);
                // Closes whatever was opened before the failure, then init fails with the cause's
                // message.
                this.destroy();
                throw new IllegalStateException(ex.getMessage());
            }
        }
        logger.info("Initiated on PATH: {}", confPath);
        return confPath;
    }

    protected boolean filesExists(Path file) {
        // Files.exists works for the paths of a ZIP store too, which have no java.io.File form.
        return Files.exists(file);
    }

    /**
     * Create monitoring for configuration changes.
     * Cancel caches if found any changes
     */
    protected void createWatchers() {
        // Without an applications folder no watch service or thread is created, and the caches are
        // then emptied only by explicit clearCache calls or by expiry.
        if (Files.exists(confAppPath)) {
            try {
                this.appWatcher = FileSystems.getDefault().newWatchService();
                // createWatcherSrv registers the applications folder and returns an unstarted
                // thread; the layers folder and each application folder are registered before
                // start, and an IOException from any step is logged with the thread left
                // unstarted.
                this.appWatcherSrv = createWatcherSrv(confAppPath);
                confFatPath.register(appWatcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
                addAppWatchers();
                appWatcherSrv.start();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Create change watchers for every application folder
     *
     * @throws IOException IO problems
     */
    protected void addAppWatchers() throws IOException {
        //register new watches
        try (DirectoryStream<Path> dirs = newDirectoryStream(confAppPath, path -> path.toFile().isDirectory() && !this.registeredWatchers.contains(path))) {
            dirs.forEach(path -> {
                try {
                    path.register(appWatcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
                } catch (IOException ex) {
                    logger.warn("{} {}", path, ex.getMessage());
                }
                // The path is recorded even when registration failed, so a folder that could not
                // be registered is not retried on later scans.
                this.registeredWatchers.add(path);
            });
        }
    }

    /**
     * Creates watcher thread
     *
     * @param path base folder
     * @return watcher thread, not started
     * @throws IOException IO problem
     */
    protected Thread createWatcherSrv(Path path) throws IOException {
        path.register(appWatcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
        // Each watch key from any registered folder clears every cache; the individual events are
        // drained and not inspected, because any change may affect listings and configurations
        // alike.
        return new Thread(() -> {
            Thread.currentThread().setName("configuration-watcher");
            while (true) {
                try {
                    final WatchKey key = appWatcher.take();
                    key.pollEvents();
                    this.clearCache();
                    try {
                        // Rescanning after each event picks up newly created application folders
                        // so changes inside them are watched too.
                        addAppWatchers();
                    } finally {
                        // Resetting the key in finally keeps its folder signalling even when the
                        // rescan throws; an unreset key stops delivering events.
                        key.reset();
                    }
                } catch (ClosedWatchServiceException | InterruptedException ex) {
                    //expects at dispose time
                    Thread.currentThread().interrupt();
                    // destroy closes the watch service, which makes take throw
                    // ClosedWatchServiceException and ends the loop here.
                    break;
                } catch (IOException ex) {
                    // An IOException from the rescan is ignored so the thread keeps watching.
                    CommonUtils.doNothing(ex);
                    //processing error
                }
            }
        });
    }

    /**
     * Closes ZIP file and destruct watchers
     */
    @PreDestroy
    protected void destroy() {
        // Closing the zip file system releases the archive; later reads of ZIP store paths then
        // fail.
        if (confFileSystem != null && confFileSystem.isOpen()) {
            try {
                confFileSystem.close();
            } catch (IOException ex) {
                logger.warn(ex.getMessage(), ex);
            }
        }
        if (appWatcher != null) {
            try {
                // Closing the service first wakes the thread blocked in take, and the interrupt
                // below covers a thread that is between takes.
                appWatcher.close();
            } catch (IOException ex) {
                logger.warn(ex.getMessage());
            }
        }
        if (appWatcherSrv != null) {
            appWatcherSrv.interrupt();
        }
    }

    @Override
    public void clearCache() {
        // Setting null instead of an empty list makes the next getter call rebuild the listing
        // from disk.
        applications.set(null);
        applicationsUnhidden.set(null);
        layers.set(null);
        configurationCache.invalidateAll();
    }


}
