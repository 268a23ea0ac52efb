/*
 * Serves application configurations, layer definitions, manuals and message dictionaries fetched
 * over HTTP from a remote content store at application.proxy.configuration.store.url. Application
 * and layer metadata lists are refetched at most every 20 seconds under a lock. Each refetch
 * compares entry timestamps with the previous list and evicts cached content for entries that
 * changed. Configuration content is cached in two levels: raw bytes per application or layer, then
 * the ConfigurationFilter result per session. Manuals are copied into temporary files, and
 * dictionaries are merged over the default language. Every deploy, add or save method throws, so
 * the store is read only.
 */
package ee.belbevia.dogis.proxy.config;

import static ee.belbevia.dogis.utils.CommonUtils.concatenate;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.configuration.ConfigurationFilter;
import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.model.ApplicationMetadata;
import ee.belbevia.dogis.model.LayerMetadata;
import ee.belbevia.dogis.utils.DogisUtils;
import ee.belbevia.dogis.utils.TempFilesUtils;

import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Spring Content store
 * Made after DogisUtils, which sets the default language it takes.
 */
@Service
@DependsOn("dogisUtils")
@ConditionalOnExpression("'${application.proxy.configuration.store.url:}' != ''")
public class ConfigurationContentStoreManager implements ConfigurationManager {

    private static final String URI_EXCEPTION = "URI: {} {}"; //NOSONAR
    private static final String BYTES = "bytes";
    private static final String FILE_URI = "./file/";
    /**
     * Milliseconds between metadata refetches; a failed fetch also waits this long before the next
     * try.
     */
    private static final long CACHETIMEOUT = 20_000L;

    private final Logger logger = LoggerFactory.getLogger(ConfigurationContentStoreManager.class);

    private final RestTemplate restTemplate;
    private final URI contentUrl;
    private final String defaultLang;
    private final ConfigurationFilter filter;
    private final TempFilesUtils tempFilesUtils;

    private final URI applicationsUri;
    /**
     * Last fetched application metadata keyed by appid. It starts empty and is replaced whole, so
     * readers outside the lock see either the old map or the new one.
     */
    private final AtomicReference<Map<String, ApplicationMetadata>> applications = new AtomicReference<>(Map.of());
    /**
     * Keys are "<appid>/#:#:#" for raw bytes and "<appid>/<session id>" (or "<appid>/AA" without a
     * session) for filtered configurations. Every entry of one app shares the "<appid>/" prefix
     * that validateAppCache evicts by.
     */
    protected final Cache<String, Map<String, Object>> applicationsCache = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS).build();
    /**
     * Epoch millis after which the next getApplicationsMetadata call refetches; zero forces a
     * refetch.
     */
    private final AtomicLong appsTimeout = new AtomicLong();
    /**
     * Keys are "<appid>/<language>". Entries are evicted with the application's other entries when
     * its timestamp changes.
     */
    protected final Cache<String, Properties> dictionaryCache = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.DAYS).build();

    private final URI layersUri;
    private final AtomicReference<Map<String, LayerMetadata>> layers = new AtomicReference<>(Map.of());
    /**
     * Keys are "<layer>/#:#:#" and "<layer>/<session id or AA>", the same scheme as
     * applicationsCache.
     */
    protected final Cache<String, Map<String, Object>> layersCache = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS).build();
    private final AtomicLong layersTimeout = new AtomicLong();

    protected ConfigurationContentStoreManager(RestTemplate restTemplate,
            @Value("${application.proxy.configuration.store.url}") String contentUrl,
            ConfigurationFilter filter, TempFilesUtils tempFilesUtils) {
        this.restTemplate = restTemplate;
        this.contentUrl = URI.create(contentUrl + "/").normalize();
        this.applicationsUri = this.contentUrl.resolve("./applications");
        this.layersUri = this.contentUrl.resolve("./layers");
        this.defaultLang = DogisUtils.defaultLocale().getLanguage();
        this.filter = filter;
        this.tempFilesUtils = tempFilesUtils;
        logger.info("Initiated with URL={}", this.contentUrl);
    }

    @Override
    public void clearCache() {
        // Zeroing the deadlines makes the next metadata call refetch. The held metadata maps are
        // kept, so timestamp comparison still has a previous list.
        appsTimeout.set(0);
        applicationsCache.invalidateAll();
        layersTimeout.set(0);
        layersCache.invalidateAll();
        dictionaryCache.invalidateAll();
    }

    @Override
    public List<String> getApplicationsList() {
        return getApplicationsMetadata().keySet().stream().sorted().toList();
    }

    @Override
    public List<String> getApplicationsSelectableList() {
        return getApplicationsMetadata().values().stream()
                .filter(ApplicationMetadata::isVisible)
                .map(ApplicationMetadata::getAppid)
                .sorted()
                .toList();
    }

    @Override
    public Map<String, Map<String, String>> getFatLayerList() {
        // Keys are layer names, unique because the metadata map is already keyed by them; each
        // value comes from mapLayerMeta.
        return getLayersMetadata().values().stream()
                .collect(Collectors.toMap(LayerMetadata::name, this::mapLayerMeta));
    }

    /**
     * Synchronized so that only one thread refetches. On any failure (HTTP error, null body, or a
     * duplicate appid rejected by toMap) the error is logged and the previous map is returned. The
     * deadline is still pushed 20 seconds ahead.
     */
    protected synchronized Map<String, ApplicationMetadata> getApplicationsMetadata() {
        var map = applications.get();
        if (appsTimeout.get() < System.currentTimeMillis()) {
            try {
                var apps = restTemplate.getForObject(applicationsUri, ApplicationMetadata[].class);
                // validateAppCache runs before applications.set, so it compares each new entry
                // with the previous list.
                map = Arrays.stream(apps).filter(Objects::nonNull)
                        .map(this::validateAppCache)
                        .collect(Collectors.toMap(ApplicationMetadata::getAppid, a -> a));
                applications.set(map);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            appsTimeout.set(System.currentTimeMillis() + CACHETIMEOUT);
        }
        return map;
    }

    /**
     * Example: if appid roads has a new timestamp, this evicts "roads/#:#:#", "roads/<session>"
     * and "roads/et". The trailing slash leaves keys such as "roads2/..." untouched. New appids
     * and unchanged timestamps evict nothing.
     */
    protected ApplicationMetadata validateAppCache(ApplicationMetadata app) {
        var old = applications.get().get(app.getAppid());
        if (old != null && !Objects.equals(old.getTimestamp(), app.getTimestamp())) {
            var key = concatenate(app.getAppid(), "/");
            var delete = applicationsCache.asMap().keySet().stream().filter(k -> k.startsWith(key)).toList();
            delete.stream().forEach(applicationsCache::invalidate);
            delete = dictionaryCache.asMap().keySet().stream().filter(k -> k.startsWith(key)).toList();
            delete.stream().forEach(dictionaryCache::invalidate);
        }
        return app;
    }

    protected synchronized Map<String, LayerMetadata> getLayersMetadata() {
        var lays = layers.get();
        if (layersTimeout.get() < System.currentTimeMillis()) {
            try {
                var meta = restTemplate.getForObject(layersUri, LayerMetadata[].class);
                lays = Arrays.stream(meta).filter(Objects::nonNull)
                        .map(this::validateLayersCache)
                        .collect(Collectors.toMap(LayerMetadata::name, a -> a));
                layers.set(lays);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            layersTimeout.set(System.currentTimeMillis() + CACHETIMEOUT);
        }
        return lays;
    }

    /**
     * Same timestamp check as validateAppCache, but only layersCache holds layer entries.
     */
    protected LayerMetadata validateLayersCache(LayerMetadata layer) {
        var old = layers.get().get(layer.name());
        if (old != null && !Objects.equals(old.timestamp(), layer.timestamp())) {
            var key = concatenate(layer.name(), "/");
            var delete = layersCache.asMap().keySet().stream().filter(k -> k.startsWith(key)).toList();
            delete.stream().forEach(layersCache::invalidate);
        }
        return layer;
    }

    /**
     * Example: tags null, meta "m", visual true, hidden false gives {tags="", metainfo="m",
     * visual="visual"}. A flag key is present only when its flag is true.
     */
    protected Map<String, String> mapLayerMeta(LayerMetadata layer) {
        var meta = new HashMap<String, String>();
        meta.put("tags", StringUtils.isBlank(layer.tags()) ? "" : layer.tags());
        meta.put("metainfo", StringUtils.isBlank(layer.meta()) ? "" : layer.meta());
        if (layer.visual()) {
            meta.put("visual", "visual");
        }
        if (layer.hidden()) {
            meta.put("hidden", "hidden");
        }
        return meta;
    }

    @Override
    public Map<String, Object> readApplicationConfiguration(String appid, HttpSession session)
            throws HttpStatusException {
        // Unknown appids are rejected before any cache key is built, so nothing is cached for
        // them.
        if (getApplicationsMetadata().get(appid) == null) {
            throw new HttpStatusException(HttpStatus.BAD_REQUEST, null);
        }
        try {
            // Loaded once per app until eviction or the hour expires; the session-level entry
            // below is built from these bytes.
            Map<String, Object> cached = applicationsCache.get(concatenate(appid, "/", "#:#:#"),
                    k -> readApplicationData(appid));
            // Each session id gets its own filtered copy, and all requests without a session share
            // the "AA" key.
            return applicationsCache.get(concatenate(appid, "/", session == null ? "AA" : session.getId()),
                    k -> getAppConfiguration(cached, session));
        } catch (UncheckedIOException ex) {
            // Loader failures arrive wrapped by getAppConfiguration or readApplicationData. An
            // HttpStatusException cause is rethrown unchanged, and anything else becomes a 500.
            if (ex.getCause() instanceof HttpStatusException er) {
                throw er; //NOSONAR
            }
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error");
        }
    }

    @Override
    public Map<String, Object> getFatLayer(String layerid, HttpSession session)
            throws HttpStatusException {
        // Existence is checked against the full layer list, which refetches metadata if it is due.
        if (getFatLayerList().get(layerid) == null) {
            throw new HttpStatusException(HttpStatus.BAD_REQUEST, null);
        }
        try {
            Map<String, Object> cached = layersCache.get(concatenate(layerid, "/", "#:#:#"),
                    k -> readLayerData(layerid));
            // Layers pass through the same ConfigurationFilter as applications, via
            // getAppConfiguration.
            return layersCache.get(concatenate(layerid, "/", session == null ? "AA" : session.getId()),
                    k -> getAppConfiguration(cached, session));
        } catch (UncheckedIOException ex) {
            if (ex.getCause() instanceof HttpStatusException er) {
                throw er; //NOSONAR
            }
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error");
        }
    }

    @Override
    public Resource getApplicationManual(String appid, String language) throws HttpStatusException {
        var apps = getApplicationsMetadata();
        var app = apps.get(appid);
        if (app != null) {
            // Example with default et and language en: if manual_en.html is absent, try
            // manual_en.pdf; if that is also absent, recurse with et. The recursion ends because
            // the default language never recurses again.
            var name = concatenate("manual_", language, ".html");
            if (!app.getFiles().contains(name)) {
                name = concatenate("manual_", language, ".pdf");
                if (!app.getFiles().contains(name) && !defaultLang.equals(language)) {
                    return getApplicationManual(appid, defaultLang);
                }
            }
            // If language is already the default and neither file exists, name is the pdf name,
            // nothing matches, and null is returned.
            if (app.getFiles().contains(name)) {
                var resourceUri = contentUrl.resolve(concatenate(FILE_URI, appid, "/", name));
                return getResource(resourceUri);
            }
        }
        return null;
    }

    @Override
    public Resource getApplicationManual(String appid, String page, String language) throws HttpStatusException {
        var apps = getApplicationsMetadata();
        var app = apps.get(appid);
        if (app != null) {
            var name = concatenate(page, "_", language, ".html");
            // Example: page help and language en tries help_en.html, then help_<default>.html.
            // Null is returned if the default file is missing too.
            if (!app.getFiles().contains(name) && !defaultLang.equals(language)) {
                return getApplicationManual(appid, page, defaultLang);
            }
            if (app.getFiles().contains(name)) {
                var resourceUri = contentUrl.resolve(concatenate(FILE_URI, appid, "/", name));
                return getResource(resourceUri);
            }
        }
        return null;
    }

    @Override
    public Properties getAppDictionary(String appid, String language) throws IOException {
        try {
            if (!defaultLang.equals(language)) {
                // the default dictionary is cached here, as its loader may write no other key
                getAppDictionary(appid, defaultLang);
            }
            // Read errors are logged inside the loader. The catch turns any UncheckedIOException
            // raised in the cache back into its IOException.
            return dictionaryCache.get(concatenate(appid, "/", language), k -> getTheAppDictionary(appid, language));
        } catch (UncheckedIOException ex) {
            throw ex.getCause(); //NOSONAR
        }
    }

    /**
     * Expects the map built by readApplicationData or readLayerData and hands its bytes and the
     * session to the filter.
     */
    protected Map<String, Object> getAppConfiguration(Map<String, Object> appdata, HttpSession session) {
        try {
            return filter.getApplicationConfiguration(new ByteArrayInputStream((byte[]) appdata.get(BYTES)), session);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected Map<String, Object> readApplicationData(String appid) {
        try {
            // Fetches <store>/application/<appid>. The IOException is wrapped so that it can leave
            // the cache loader.
            return Map.of(BYTES, getResourceData(contentUrl.resolve(concatenate("./application/", appid))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected Map<String, Object> readLayerData(String layerName) {
        try {
            return Map.of(BYTES, getResourceData(contentUrl.resolve(concatenate("./layer/", layerName))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unknown appids give empty Properties, which are cached like any other result.
     */
    protected Properties getTheAppDictionary(String appid, String language) {
        Properties props = new Properties();
        var apps = getApplicationsMetadata();
        var app = apps.get(appid);
        if (app != null) {
            if (!defaultLang.equals(language)) {
                var key = concatenate(appid, "/", defaultLang);
                var defaults = dictionaryCache.getIfPresent(key);
                if (defaults == null) {
                    // Read again but not cached: writing another key of dictionaryCache from inside
                    // this loader, even through asMap(), would be a recursive cache computation.
                    defaults = getTheAppDictionary(appid, defaultLang);
                }
                // Defaults go in first so that the language file loaded below overrides them.
                // Example: et has title=A and x=1, and en has title=B; the result for en is
                // title=B and x=1.
                props.putAll(defaults);
            }

            // Without this file in the app's listing only the defaults are returned. A read error
            // is logged and whatever was already loaded is returned.
            var name = "messages_" + language + ".properties";
            if (app.getFiles().contains(name)) {
                var resourceUri = contentUrl.resolve(concatenate(FILE_URI, appid, "/", name));
                try {
                    var resource = getResourceData(resourceUri);
                    // Read as UTF-8 through a Reader, since Properties.load from a raw stream
                    // assumes ISO-8859-1.
                    try (Reader rd = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(resource),
                            StandardCharsets.UTF_8))) {
                        props.load(rd);
                    }
                } catch (IOException ex) {
                    logger.error(URI_EXCEPTION, resourceUri, ex.getMessage(), ex);
                }
            }
        }
        return props;
    }

    protected byte[] getResourceData(URI resourceUri) throws IOException {
        try {
            // Any failure, whether HTTP or conversion, is logged without a stack trace and
            // rethrown as IOException.
            return restTemplate.getForObject(resourceUri, byte[].class);
        } catch (Exception ex) {
            logger.error(URI_EXCEPTION, resourceUri, ex.getMessage());
            throw new IOException(ex);
        }
    }

    /**
     * Downloads the bytes, then writes them to a temp file requested with prefix "manual-" and the
     * URI's last segment, e.g. manual_et.pdf. REPLACE_EXISTING lets repeated requests overwrite
     * the file. Returns null if the download or the write fails.
     */
    protected Resource getResource(URI resourceUri) {
        byte[] bytes;
        try {
            bytes = getResourceData(resourceUri);
        } catch (IOException ex) {
            return null;
        }
        try {
            var name = resourceUri.toString();
            var temp = tempFilesUtils.getTempFilePath("manual-", name.substring(name.lastIndexOf('/') + 1));
            Files.copy(new ByteArrayInputStream(bytes), temp, StandardCopyOption.REPLACE_EXISTING);
            return new PathResource(temp);
        } catch (IOException ex) {
            logger.error(URI_EXCEPTION, resourceUri, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public boolean isDeployable() {
        // The store is read only: this returns false, and every deploy, add or save method below
        // throws IllegalStateException.
        return false;
    }

    public String getApplicationTimestamp(String appid) {
        // Reads the held map without triggering a refresh; unknown ids give "nope".
        var app = applications.get().get(appid);
        return app == null ? "nope" : app.getTimestamp();
    }

    public String getLayerTimestamp(String layerName) {
        var lay = layers.get().get(layerName);
        return lay == null ? "nope" : lay.timestamp();
    }

    @Override
    public void deployApplication(String appid, Path dir) throws IOException {
        throw new IllegalStateException("Not deployable configuration storage");
    }

    @Override
    public void deployLayers(Path dir) throws IOException {
        throw new IllegalStateException("Not deployable configuration storage");
    }

    @Override
    public Path getStorePath() {
        throw new IllegalStateException("Not deployable configuration storage");
    }

    public void addLayers(Set<String> fatLayers, Path dir) throws IOException {
        throw new IllegalStateException("Not deployable configuration storage");
    }

    public void addApplication(String appid, Path dir) throws IOException {
        throw new IllegalStateException("Not deployable configuration storage");
    }

    public void saveLayer(String layerName, String json) throws IOException {
        throw new IllegalStateException("Not deployable configuration storage");
    }

}
