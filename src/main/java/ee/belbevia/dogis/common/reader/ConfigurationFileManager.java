package ee.belbevia.dogis.common.reader;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;
import ee.belbevia.dogis.utils.Utf8propertiesLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;

/**
 * RO Configuration files store.<p/>
 *
 * Configuration storage location is described by {@link ConfigurationFileManager#storeLocation}: <br/>
 *   - a local folder or<br/>
 *   - a local ZIP archive.<br/>
 *
 * Outside the development mode the location must be an absolute path. <br/>
 * In the development mode a relative path is resolved in {@link ConfigurationFileManager#debugroot} folder. <br/>
 *
 * Exterior store structure:
 *   .../zipName/{@link #APPROOT}/ApplicationId/file.[properties | json | html | pdf] <br/>
 *   .../zipName/{@link #FATROOT}/layer.[properties | json]
 */
public class ConfigurationFileManager implements ConfigurationManager {

  public static final String HIDDEN = "hidden";

  /** Apllication folder at configuration storage. */
  private static final String APPROOT = "applications";
  /** Layers folder at configuration storage. */
  private static final String FATROOT = "layers";
  /** File name of application configuration. */
  private static final String CONF_FILENAME = "application.json";
  /** Prefix of the localised dictionary file. */
  private static final String MESSAGES = "messages_";
  /** Prefix of the localised manual file. */
  private static final String MANUAL = "manual_";
  /** File extension of json. */
  private static final String JSON = ".json";
  /** File extension of java properties. */
  private static final String PROPS = ".properties";
  /** Extension of manual PDF. */
  private static final String PDF = ".pdf";
  /** Extension of manual HTML. */
  private static final String HTML = ".html";

  private static final String METAINFO = "metainfo";
  private static final String TAGS = "tags";

  private static final String NOTDEPLOYABLE = "Not deployable configuration storage";

  private final Logger logger = LoggerFactory.getLogger(ConfigurationFileManager.class);

  /** Default application language. */
  private final String defaultLang;
  /** Filter JSON configuration files. */
  private final ConfigurationFilter filter;
  /** Configuration store location description. */
  private final String storeLocation;
  /** JSON parser. */
  private final JsonParserService parser;
  /** Development mode. */
  private final boolean isDev;
  /** Development mode configuration store root folder. */
  private final String debugroot;

  /** List of application ids in the configuration store. */
  protected AtomicReference<List<String>> applications = new AtomicReference<>();
  /** List of unhidden application ids in the configuration store. */
  protected AtomicReference<List<String>> applicationsUnhidden = new AtomicReference<>();
  /** List of filtred attributes under layer description. */
  private AtomicReference<Map<String, Map<String, String>>> layers = new AtomicReference<>();
  /** Lock for appliction list operations. */
  private final Lock applicationsLock = new ReentrantLock();
  /** Lock for layer list operations. */
  private final Lock layersLock = new ReentrantLock();
  /** Configuration storage cache: default in 2 hours. */
  private final Cache<String, Map<String, Object>> configurationCache = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.HOURS).build();

  /** Configuration store location. */
  private Path storageRootPath;
  /** Applications folder in configuration store. */
  protected Path confAppPath;
  /** Layers folder in configuration store. */
  protected Path confFatPath;

  /** In the case the configuration is located in an archive, a virtual file system is needed. */
  private FileSystem confFileSystem;
  /** Applications filesystem watcher. */
  private WatchService appWatcher;
  /** Applications filesystem watcher acync service. */
  private Thread appWatcherSrv;
  /** Location of the watchers. */
  private final Set<Path> registeredWatchers = ConcurrentHashMap.newKeySet();

  /**
   * RO Configuration files store.
   *
   * @param storeLocation Configuration store location description.
   * @param filter Filter JSON configuration files.
   * @param parser JSON parser.
   * @param defaultLang Default application language.
   * @param isDev Development mode.
   * @param debugroot Development mode configuration store root folder.
   */
  public ConfigurationFileManager(String storeLocation, ConfigurationFilter filter, JsonParserService parser, String defaultLang, boolean isDev, String debugroot) {
    this.storeLocation = storeLocation;
    this.filter = filter;
    this.parser = parser;
    this.defaultLang = defaultLang;
    this.isDev = isDev;
    this.debugroot = debugroot;
  }

  @Override
  public Cache<String, Map<String, Object>> getConfigurationCache() {
    return configurationCache;
  }

  @Override
  public LocalDateTime getApplicationTimestamp(final String appid) {
    try {
      Path path = getApplicationFilePath(appid);
      return getTimestamp(path);
    } catch (Http404Exception ex) {
      return null;
    }
  }

  @Override
  public LocalDateTime getLayerTimestamp(String layerName) {
    try {
      Path path = resolveFatFilePath(layerName);
      return getTimestamp(path);
    } catch (Http404Exception ex) {
      return null;
    }
  }

  /**
   * Returns null when the time cannot be read, as the timestamp getters also do for unknown ids.
   */
  protected LocalDateTime getTimestamp(Path path) {
    try {
      FileTime lastmodified = Files.getLastModifiedTime(path);
      Instant instant = lastmodified.toInstant();
      return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    } catch (IOException ex) {
      logger.warn("File {} getLastModifiedTime throws {}", path, ex.getMessage());
    }
    return null;
  }

  @Override
  public void saveLayer(String layerName, String json) throws IOException {
    if (!isDeployable()) {
      throw new IllegalStateException(NOTDEPLOYABLE);
    }
    // The layer name must resolve inside the layers folder. Writing truncates any existing file of
    // that name.
    Path lay = confFatPath.resolve(layerName + JSON);
    if (!isInside(confFatPath, lay)) {
      throw new IllegalArgumentException("Invalid layer name: " + layerName);
    }
    try ( Writer wrt = Files.newBufferedWriter(lay, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
      wrt.write(json);
    }
  }

  @Override
  public void saveApplication(String appid, String json) throws IOException {
    if (!isDeployable()) {
      throw new IllegalStateException(NOTDEPLOYABLE);
    }
  }

  @Override
  public void addLayers(Set<String> fatLayers, Path dir) throws IOException {
    if (!isDeployable()) {
      throw new IllegalStateException(NOTDEPLOYABLE);
    }
    for (String layer : fatLayers) {
      Path lay = confFatPath.resolve(layer + JSON);
      if (!isInside(confFatPath, lay)) {
        throw new IllegalArgumentException("Invalid layer name: " + layer);
      }
      // Files.copy without options fails if the target already exists in dir.
      Files.copy(lay, dir.resolve(lay.getFileName().toString()));
    }
  }

  @Override
  public void addApplication(final String appid, Path dir) throws IOException {
    if (!isDeployable()) {
      throw new IllegalStateException(NOTDEPLOYABLE);
    }
    final Path path = confAppPath.resolve(appid);
    if (!isInside(confAppPath, path)) {
      throw new IllegalArgumentException("Invalid application id: " + appid);
    }
    try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(path)) {
      for (Path fl : dirStream) {
        Files.copy(fl, dir.resolve(fl.getFileName().toString()));
      }
    }
  }

  @Override
  public void deployApplication(String appid, Path dir) throws IOException {
    if (!isDeployable()) {
      throw new IllegalStateException(NOTDEPLOYABLE);
    }
    // A deploy source that is missing is logged and skipped rather than treated as an error.
    if (!Files.exists(dir)) {
      logger.warn("Invalid {} zip structure, missing {}", appid, dir);
      return;
    }
    Path app = confAppPath.resolve(appid);
    if (!isInside(confAppPath, app)) {
      throw new IllegalArgumentException("Invalid application id: " + appid);
    }
    // Files already present in the application folder are deleted one by one before the new ones
    // are copied in. Subfolders are not expected.
    if (app.toFile().exists()) {
      try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(app)) {
        for (Path fl : dirStream) {
          Files.delete(fl);
        }
      }
    } else {
      Files.createDirectory(app);
    }
    boolean empty = true;
    try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir)) {
      for (Path fl : dirStream) {
        empty = false;
        Files.copy(fl, app.resolve(fl.getFileName().toString()));
      }
    }
    // When the deployed folder is empty, the application folder is removed again, so no
    // application is left without files.
    if (empty) {
      logger.warn("Empty{} in {}.zip", dir, appid);
      Files.delete(app);
    }
  }

  @Override
  public void deployLayers(Path dir) throws IOException {
    if (!isDeployable()) {
      throw new IllegalStateException(NOTDEPLOYABLE);
    }
    try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir)) {
      for (Path fl : dirStream) {
        // Layers are copied over existing files, unlike application deployment, which clears the
        // folder first.
        Files.copy(fl, confFatPath.resolve(fl.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }

  }

  @Override
  public boolean isDeployable() {
    // Deploy and save operations are allowed only for folder storage, never for an archive.
    return confFileSystem == null;
  }

  @Override
  public Path getStorePath() {
    return storageRootPath;
  }

  @Override
  public Map<String, Map<String, String>> getFatLayerList() {
    Map<String, Map<String, String>> list = layers.get();
    if (list == null) {
      list = collectLayers();
    }
    return list;
  }

  @Override
  public List<String> getApplicationsSelectableList() {
    List<String> list = applicationsUnhidden.get();
    if (list == null) {
      list = collectUnhiddenApplications();
    }
    return list;
  }

  @Override
  public List<String> getApplicationsList() {
    List<String> list = applications.get();
    if (list == null) {
      list = collectApplications();
    }
    return list;
  }

  @Override
  public Properties getAppDictionary(final String appid, final String language) throws IOException {
    try {
      // The cache value is a single-entry map so it fits the shared cache's value type. The key
      // joins language and id, for example "dictionary:et#app1".
      return (Properties) configurationCache.get(CommonUtils.concatenate("dictionary:", language, "#", appid), () -> getTheAppDictionary(appid, language)).get("dictionary");
    } catch (ExecutionException ex) {
      // The loader only throws IOException or an Http404Exception from resolving the id, so the
      // cause is re-thrown as it is.
      throw (IOException) ex.getCause();
    }
  }

  private Map<String, Object> getTheAppDictionary(final String appid, final String language) throws IOException {
    final Path appPath = resolveAppPath(appid);
    // The default-language file is loaded first, and a requested language is then loaded over it.
    // Keys missing from the translation fall back to the default text.
    Path filePath = appPath.resolve(MESSAGES + defaultLang + PROPS);
    final Properties props = new Properties();
    Utf8propertiesLoader.getLoader().loadProperties(filePath, props);
    if (!defaultLang.equals(language)) {
      filePath = appPath.resolve(MESSAGES + language + PROPS);
      // The language comes from the caller, so the built file name must still stay inside the
      // application folder.
      if (isInside(appPath, filePath)) {
        Utf8propertiesLoader.getLoader().loadProperties(filePath, props);
      }
    }
    return Collections.singletonMap("dictionary", props);
  }

  @Override
  public Resource getApplicationManual(final String appid, final String page, final String language) throws HttpStatusException {
    final Path appPath = resolveAppPath(appid);
    // A page manual is looked up as page_lang.html, falling back to the default language. Null
    // means neither file exists.
    Path manualPath = appPath.resolve(page + "_" + language + HTML);
    if (!existsInside(appPath, manualPath)) {
      if (!defaultLang.equals(language)) {
        manualPath = appPath.resolve(page + "_" + defaultLang + HTML);
        if (!existsInside(appPath, manualPath)) {
          manualPath = null;
        }
      } else {
        manualPath = null;
      }
    }
    return manualPath == null ? null : new FileSystemResource(manualPath);
  }

  @Override
  public Resource getApplicationManual(final String appid, final String language) throws HttpStatusException {
    final Path appPath = resolveAppPath(appid);
    // The lookup order is HTML then PDF in the requested language, then HTML then PDF in the
    // default language. Null means none was found.
    Path manualPath = appPath.resolve(MANUAL + language + HTML);
    if (!existsInside(appPath, manualPath)) {
      manualPath = appPath.resolve(MANUAL + language + PDF);
      if (!existsInside(appPath, manualPath)) {
        if (!defaultLang.equals(language)) {
          manualPath = appPath.resolve(MANUAL + defaultLang + HTML);
          if (!existsInside(appPath, manualPath)) {
            manualPath = appPath.resolve(MANUAL + defaultLang + PDF);
            if (!existsInside(appPath, manualPath)) {
              manualPath = null;
            }
          }
        } else {
          manualPath = null;
        }
      }
    }
    return manualPath == null ? null : new FileSystemResource(manualPath);
  }

  @Override
  public Map<String, Object> getApplicationConfiguration(String appid, HttpSession session) throws HttpStatusException {
    Path file = getApplicationFilePath(appid);
    return readConfiguration(file, session);
  }

  @Override
  public Map<String, Object> getFatLayer(String layerid, HttpSession session) throws HttpStatusException {
    Path file = resolveFatFilePath(layerid);
    return readConfiguration(file, session);
  }

  protected Map<String, Map<String, String>> collectLayers() {
    layersLock.lock();
    try {
      // This is checked again under the lock so that concurrent callers build the map only once.
      // The watcher may set the reference to null at any time, so the map built here is returned
      // from a local variable.
      Map<String, Map<String, String>> list = layers.get();
      if (list == null) {
        long start = System.currentTimeMillis();
        Map<String, Map<String, String>> readed;
        try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(confFatPath, entry -> Files.isRegularFile(entry))) {
          readed = StreamSupport.stream(dirStream.spliterator(), false)
            .map(dir -> dir.getFileName().toString())
            .filter(val -> val.endsWith(JSON))
            .map(val -> val.substring(0, val.lastIndexOf('.')))
            .collect(Collectors.toMap(n -> n, this::readLayerData));
        } catch (Exception ex) {
          logger.error(ex.getMessage(), ex);
          // On a listing error an empty map is cached, and it stays until the next watched change
          // clears it.
          readed = Collections.emptyMap();
        }
        logger.info("Collect Layers in {}ms", System.currentTimeMillis() - start);
        layers.set(readed);
        list = readed;
      }
      return list;
    } finally {
      layersLock.unlock();
    }
  }

  /**
   * This always returns a map, even on a read error: tags and metainfo default to "". "visual" is
   * set only for a non-empty "map" object, and "hidden" only for a non-blank hidden value.
   */
  private Map<String, String> readLayerData(String name) {
    HashMap<String, String> layer = new HashMap<>();
    try {
      final Path file = resolveFatFilePath(name);
      Map<String, Object> one = readFile(file);
      String val = (String) one.get(TAGS);
      layer.put(TAGS, StringUtils.isBlank(val) ? "" : val);
      val = (String) one.get(METAINFO);
      layer.put(METAINFO, StringUtils.isBlank(val) ? "" : val);
      Object map = one.get("map");
      if (map instanceof Map && !((Map<String, Object>) map).isEmpty()) {
        layer.put("visual", "visual");
      }
      if (one.get(HIDDEN) != null && StringUtils.isNotBlank(one.get(HIDDEN).toString())) {
        layer.put(HIDDEN, HIDDEN);
      }
    } catch (Exception ex) {
      logger.warn(ex.getMessage(), ex);
    }
    return layer;
  }

  protected List<String> collectUnhiddenApplications() {
    applicationsLock.lock();
    try {
      // The unhidden and full lists share one lock but are cached separately, so each is rebuilt
      // on its own.
      List<String> list = applicationsUnhidden.get();
      if (list == null) {
        long start = System.currentTimeMillis();
        List<String> readed;
        try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(confAppPath, entry -> Files.isDirectory(entry))) {
          readed = StreamSupport.stream(dirStream.spliterator(), false)
            .map(file -> file.getFileName().toString())
            .filter(this::ifUnhiddenApp)
            .collect(Collectors.toList());
        } catch (Exception ex) {
          logger.error(ex.getMessage(), ex);
          // On a listing error an empty list is cached until the next watched change.
          readed = Collections.emptyList();
        }
        logger.info("Collect Unhidden Applications in {}ms", (System.currentTimeMillis() - start));
        applicationsUnhidden.set(readed);
        list = readed;
      }
      return list;
    } finally {
      applicationsLock.unlock();
    }
  }

  /**
   * An application is selectable when "hidden" is missing, is Boolean false, or is any value other
   * than the string "true". A missing or unreadable application.json makes it not selectable.
   */
  private boolean ifUnhiddenApp(String appid) {
    try {
      Path file = getApplicationFilePath(appid);
      Map<String, Object> conf = readFile(file);
      Object hidden = conf.get(HIDDEN);
      if (hidden == null) {
        return true;
      } else if (hidden instanceof Boolean) {
        return !(Boolean) hidden;
      } else {
        return !"true".equals(conf.get(HIDDEN));
      }
    } catch (Http404Exception e) {
      // Application without configuration file is not selectable.
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
    return false;
  }

  protected List<String> collectApplications() {
    applicationsLock.lock();
    try {
      List<String> list = applications.get();
      if (list == null) {
        long start = System.currentTimeMillis();
        List<String> readed;
        // Only folders that hold an application.json are listed.
        try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream(confAppPath, entry -> Files.isDirectory(entry))) {
          readed = StreamSupport.stream(dirStream.spliterator(), false)
            .map(dir -> dir.getFileName().toString()).filter(this::testApplicationFilePath)
            .collect(Collectors.toList());
        } catch (Exception ex) {
          logger.error(ex.getMessage(), ex);
          readed = Collections.emptyList();
        }
        logger.info("Collect Applications in {}ms", (System.currentTimeMillis() - start));
        applications.set(readed);
        list = readed;
      }
      return list;
    } finally {
      applicationsLock.unlock();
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

  private Map<String, Object> readFile(final Path file) throws IOException {
    // The BOM is stripped before decoding, so UTF-8 files saved with a BOM still parse.
    try ( Reader in = new InputStreamReader(new BufferedInputStream(new BOMInputStream(Files.newInputStream(file, StandardOpenOption.READ))), StandardCharsets.UTF_8)) {
      Map<String, Object> map;
      // The pooled buffer is always returned in finally, even when parsing throws.
      StringBuilder sb = CommonUtils.popBuffer();
      try {
        map = parser.parseJson(file.toString(), in, sb);
      } finally {
        CommonUtils.push(sb);
      }
      return map;
    }
  }

  /**
   * Read configuration from cache or configuration store.
   *
   * @param file Exterior store structure:
   *   .../zipName/{@link #APPROOT}/ApplicationId/file.[properties | json | html | pdf] <br/>
   *   .../zipName/{@link #FATROOT}/layer.[properties | json]
   * @param session {@link HttpSession}.
   * @return Handled configuration data.
   * @throws HttpStatusException Resource not found or internal error.
   */
  private Map<String, Object> readConfiguration(final Path file, HttpSession session) throws HttpStatusException {
    try {
      // Cached results are keyed by file and session id, because the filter may give each session
      // a different view. A null session is keyed as "null", so all session-less callers share one
      // entry. Entries expire two hours after being written, or earlier when the watcher clears
      // the cache.
      return configurationCache.get(CommonUtils.concatenate(file.toString(), "#", session == null ? "null" : session.getId()), () -> readTheConfiguration(file, session));
    } catch (ExecutionException ex) {
      // The loader only throws HttpStatusException, so the cause of the ExecutionException is
      // always of that type.
      throw (HttpStatusException) ex.getCause();
    }
  }

  /**
   * Read and handle configuration from configuration store.
   *
   * @param file Configuration file.
   * @param session {@link HttpSession}.
   * @return Handled configuration data.
   * @throws HttpStatusException Resource not found or internal error.
   */
  protected Map<String, Object> readTheConfiguration(final Path file, HttpSession session) throws HttpStatusException {
    try ( InputStream in = new BufferedInputStream(new BOMInputStream(Files.newInputStream(file, StandardOpenOption.READ)))) {
      return filter.filterConfiguration(file.toString(), in, session);
    } catch (ManagedException ex) {
      // A client-caused ManagedException maps to 400 and any other to 500, with the exception's
      // message passed on.
      throw new HttpStatusException(ex.getOffender() == ManagedException.Reason.CLIENT ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      // Only development mode sends the raw exception text. Otherwise a fixed message key is
      // returned.
      if (isDev) {
        throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Configuration read error: " + ex.getMessage());
      }
    }
    throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error");
  }

  /**
   * Create fs path to the applicaiotn description file.
   *
   * @param appid Application id.
   * @return Path to the file.
   * @throws Http404Exception Throws if is not exists.
   */
  protected Path getApplicationFilePath(final String appid) throws Http404Exception {
    // This resolves the application folder first, so an invalid or escaping id fails there with a
    // 404.
    Path file = resolveAppPath(appid).resolve(CONF_FILENAME);
    if (!filesExists(file)) {
      throw new Http404Exception("Application \"" + appid + "\" - missing file " + CONF_FILENAME);
    }
    return file;
  }

  /**
   * Create fs path to the applicaiotn folder.
   *
   * @param appid Application id.
   * @return Path to the file.
   * @throws Http404Exception If application id invalid. If is dev mode - human readable message.
   */
  protected Path resolveAppPath(final String appid) throws Http404Exception {
    // Outside development mode the 404 carries a message key rather than the id.
    Path file = confAppPath.resolve(appid);
    if (!existsInside(confAppPath, file)) {
      if (isDev) {
        throw new Http404Exception("Application \"" + appid + "\" not found!");
      } else {
        throw new Http404Exception("exception.configuration.missing.application");
      }
    }
    return file;
  }

  /**
   * Create fs path to the layer configuration file.
   *
   * @param layerid Layer id.
   * @return Path to the file.
   * @throws Http404Exception Throws if is not exists. If is dev mode - human readable message.
   */
  protected Path resolveFatFilePath(final String layerid) throws Http404Exception {
    // The ".json" extension is added here, so layer ids are given without it.
    Path file = confFatPath.resolve(layerid + JSON);
    if (!existsInside(confFatPath, file)) {
      if (isDev) {
        throw new Http404Exception("Layer \"" + layerid + "\" not found!");
      } else {
        throw new Http404Exception("exception.configuration.missing.fatlayer");
      }
    }
    return file;
  }

  /**
   * Set up end state of the object.<br/>
   * Events are watched by {@link WatchService}.
   */
  @PostConstruct
  public void init() {
    Path conf;
    final File file;
    try {
      // An absolute path is used as it is. A relative one is accepted only in development mode,
      // resolved against the debug root.
      conf = FileSystems.getDefault().getPath(storeLocation);
      if (conf.isAbsolute()) {
        file = conf.toFile();
      } else {
        if (isDev) {
          conf = FileSystems.getDefault().getPath(debugroot).resolve(storeLocation).normalize();
          file = conf.toFile();
        } else {
          logger.error("Configuration path is not absolut: {}", storeLocation);
          throw new IllegalArgumentException("Configuration path is not absolut: " + storeLocation);
        }
      }
    } catch (InvalidPathException ex) {
      logger.error("Invalid path \"{}\"!", storeLocation, ex);
      throw new IllegalArgumentException(ex.getMessage());
    }

    if (!file.exists()) {
      logger.error("Configuration path \"{}={}\" is not exist!", "${application.proxy.configuration.store.path}", conf);
      throw new IllegalStateException(conf.toString() + " not exist!");
    }

    final Path confPath = getConfPath(file, conf);
    confAppPath = confPath.resolve(APPROOT);
    confFatPath = confPath.resolve(FATROOT);
    // Only folder storage gets a store path and watchers. An archive store keeps storageRootPath
    // null and is never refreshed by change events.
    if (confFileSystem == null) {
      storageRootPath = confPath.getParent();
      createWatchers();
    }
  }

  @SuppressWarnings({"BroadCatchBlock", "TooBroadCatch", "UseSpecificCatch"})
  private Path getConfPath(final File file, final Path conf) {
    Path confPath;
    if (file.isDirectory()) {
      confPath = conf;
    } else {
      try {
        // The "jar:" scheme opens the ZIP as a read-only-use file system, and its single root
        // becomes the store root.
        URI uri = URI.create("jar:"+conf.toUri().toString());
        Map<String, String> env = new HashMap<>();
        confFileSystem = FileSystems.newFileSystem(uri, env);
        confPath = confFileSystem.getRootDirectories().iterator().next();
      } catch (Exception ex) {
        logger.error("Invalid ZIP file {} - {}", conf.toString(), ex.getMessage(), ex);
        // Resources opened so far are released before init fails.
        destroy();
        throw new IllegalStateException(ex.getMessage());
      }
    }
    return confPath;
  }

  /**
   * Checks whether the file exists.
   *
   * @param file Path
   * @return FALSE if not exists.
   */
  private boolean filesExists(Path file) {
    // Files.exists works for the paths of an archive store too, which have no java.io.File form.
    return Files.exists(file);
  }

  /**
   * Checks whether the file lies below the base folder and exists.
   *
   * @param base Base folder
   * @param file Path
   * @return FALSE if outside the base folder or not exists.
   */
  private boolean existsInside(Path base, Path file) {
    // This checks containment before existence, so a path that escapes the base is refused without
    // touching the file system.
    return isInside(base, file) && filesExists(file);
  }

  /**
   * Checks whether the normalized file lies below the base folder.
   *
   * @param base Base folder
   * @param file Path
   * @return FALSE if outside the base folder.
   */
  private static boolean isInside(Path base, Path file) {
    // A path counts as inside only when, after normalisation, it lies strictly below the base. The
    // base itself is refused, so an empty id cannot point at the store folder. Ids with ".." are
    // judged by where they end up: "a/../b" under "applications" stays inside, while "../layers/x"
    // is refused.
    final Path root = base.normalize();
    final Path target = file.normalize();
    return !target.equals(root) && target.startsWith(root);
  }

  /**
   * Filesystem folders and files watchers.
   */
  private void createWatchers() {
    try {
      appWatcher = FileSystems.getDefault().newWatchService();
      appWatcherSrv = createWatcherSrv(confAppPath);
      confFatPath.register(appWatcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
      addAppWatchers();
      appWatcherSrv.start();
    } catch (IOException ex) {
      logger.error(ex.getMessage(), ex);
    }
  }

  private void addAppWatchers() throws IOException {
    // Folders that are already registered are skipped, so repeated rescans do not register a
    // folder twice.
    try ( DirectoryStream<Path> dirs = Files.newDirectoryStream(confAppPath, path -> (path.toFile().isDirectory() && !registeredWatchers.contains(path)))) {
      dirs.forEach(path -> {
        try {
          path.register(appWatcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
        } catch (IOException ex) {
          logger.warn("{} {}", path, ex.getMessage());
        }
        // The path is recorded even when registration failed, so a failing folder is not retried
        // on every event.
        registeredWatchers.add(path);
      });
    }
  }

  /**
   * Config files observator.
   * Registers the folder at the {@link WatchService} and creates the thread that
   * clears the cached lists and configurations on any watched change.
   *
   * @param path Configuration files root folder.
   * @return Observer thread.
   * @throws IOException If the folder can not be registered.
   */
  protected Thread createWatcherSrv(final Path path) throws IOException {
    // The applications root itself is registered, so adding or removing an application folder
    // fires an event.
    path.register(appWatcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
    return new Thread(() -> {
      Thread.currentThread().setName("configuration-watcher");
      while (true) {
        try {
          // take() blocks until a registered folder reports a change. Every change, in any
          // application or the layers folder, clears all cached lists and configurations. They are
          // then rebuilt lazily on the next request.
          final WatchKey key = appWatcher.take();
          key.pollEvents();
          applications.set(null);
          applicationsUnhidden.set(null);
          layers.set(null);
          configurationCache.invalidateAll();
          // New application folders only become watched here, so a folder created at runtime is
          // picked up after the next event in a folder that is already watched.
          try {
            addAppWatchers();
          } finally {
            // The key must be reset, or its folder reports no more events, even when the rescan
            // fails.
            key.reset();
          }
        } catch (ClosedWatchServiceException | InterruptedException ex) {
          // Closing the watch service in destroy() ends the loop through
          // ClosedWatchServiceException, and so does an interrupt. The interrupt flag is set again
          // before the thread exits.
          Thread.currentThread().interrupt();
          return;
        } catch (IOException ex) {
          // A failed rescan does not stop the watcher. The next event retries it.
          CommonUtils.doNothing(ex);
        }
      }
    });
  }

  /**
   * Close the archive file system and filesystem watchers.
   */
  @PreDestroy
  protected void destroy() {
    // The archive file system is closed first, then the watch service. Closing the watch service
    // makes a waiting watcher thread exit. The interrupt covers a thread that is not waiting.
    if (confFileSystem != null && confFileSystem.isOpen()) {
      try {
        confFileSystem.close();
      } catch (IOException ex) {
        logger.warn(ex.getMessage(), ex);
      }
    }
    if (appWatcher != null) {
      try {
        appWatcher.close();
      } catch (IOException ex) {
        logger.warn(ex.getMessage());
      }
    }
    if (appWatcherSrv != null) {
      appWatcherSrv.interrupt();
    }
  }

}
