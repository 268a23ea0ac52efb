/*
 * Serves application and layer configuration, manuals and message dictionaries read over HTTP from
 * a remote content store, and refuses every deploy or save operation. Lists of application and
 * layer metadata are fetched with RestTemplate into atomic snapshots, refreshed at most every 20
 * seconds. When an entry's timestamp changes on refresh, every cache key under its "id/" prefix is
 * evicted. Raw content is cached under "id/#:#:#" and each session's filtered result under
 * "id/sessionId" for an hour, and dictionaries under "appid/language" for a day. Files are opened
 * as URL resources resolved against the base URL.
 */
package ee.belbevia.dogis.configuration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.model.ApplicationMetadata;
import ee.belbevia.dogis.model.LayerMetadata;
import ee.belbevia.dogis.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

public class ConfigurationContentStoreManager implements ConfigurationManager {

	/**
	 * Key of the single entry holding raw content bytes in the maps built by readApplicationData
	 * and readLayerData.
	 */
	private static final String BYTES = "bytes";
	private static final String FILE_URI = "./file/";
	/**
	 * Minimum interval between metadata refreshes, in milliseconds (20 seconds).
	 */
	private static final long CACHETIMEOUT = 20_000L;

	private final Logger logger = LoggerFactory.getLogger(ConfigurationContentStoreManager.class);
	private final RestTemplate restTemplate;
	private final URI contentUrl;
	private final String defaultLang;
	private final ConfigurationFilter filter;

	private final URI applicationsUri;
	/**
	 * Starts empty, so lookups before the first successful fetch find nothing and timestamps read
	 * "nope".
	 */
	private final AtomicReference<Map<String, ApplicationMetadata>> applications = new AtomicReference<>(Map.of());
	protected final Cache<String, Map<String, Object>> applicationsCache = CacheBuilder.newBuilder()
	        .expireAfterWrite(1, TimeUnit.HOURS).build();
	/**
	 * Starts at zero, so the first metadata call always fetches.
	 */
	private final AtomicLong appsTimeout = new AtomicLong();

	protected final Cache<String, Properties> dictionaryCache = CacheBuilder.newBuilder()
	        .expireAfterWrite(1, TimeUnit.DAYS).build();

	private final URI layersUri;
	private final AtomicReference<Map<String, LayerMetadata>> layers = new AtomicReference<>(Map.of());
	protected final Cache<String, Map<String, Object>> layersCache = CacheBuilder.newBuilder()
	        .expireAfterWrite(1, TimeUnit.HOURS).build();
	private final AtomicLong layersTimeout = new AtomicLong();

	public ConfigurationContentStoreManager(RestTemplate restTemplate, String contentUrl, String defaultLang,
	        ConfigurationFilter filter) {
		this.restTemplate = restTemplate;
		this.contentUrl = URI.create(contentUrl + "/").normalize();
		applicationsUri = this.contentUrl.resolve("./applications");
		layersUri = this.contentUrl.resolve("./layers");
		this.defaultLang = defaultLang;
		this.filter = filter;
		logger.info("Initiated with URL={}", this.contentUrl);
	}

	@Override
	public List<String> getApplicationsList() {
		return getApplicationsMetadata().keySet().stream().sorted().collect(Collectors.toList());
	}

	@Override
	public List<String> getApplicationsSelectableList() {
		// Only applications flagged visible are listed, sorted by id.
		return getApplicationsMetadata().values().stream().filter(ApplicationMetadata::isVisible)
		        .map(ApplicationMetadata::getAppid).sorted().collect(Collectors.toList());
	}

	@Override
	public Map<String, Map<String, String>> getFatLayerList() {
		// Collectors.toMap throws IllegalStateException if two layers share a name.
		return getLayersMetadata().values().stream()
		        .collect(Collectors.toMap(LayerMetadata::getName, this::mapLayerMeta));
	}

	/**
	 * Synchronized so that one thread at a time refreshes. If the fetch fails (including a null
	 * response or duplicate app ids), the error is logged, the previous snapshot is returned, and
	 * the deadline still advances, so the next attempt waits another 20 seconds.
	 */
	protected synchronized Map<String, ApplicationMetadata> getApplicationsMetadata() {
		Map<String, ApplicationMetadata> map = applications.get();
		if (appsTimeout.get() < System.currentTimeMillis()) {
			try {
				ApplicationMetadata[] apps = restTemplate.getForObject(applicationsUri, ApplicationMetadata[].class);
				// validateAppCache reads the old snapshot, so it must run before applications.set
				// replaces it.
				map = Arrays.stream(apps).filter(Objects::nonNull).map(this::validateAppCache)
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
	 * Compares against the previous snapshot. For example, if app "maps" changes timestamp from
	 * "1" to "2", keys such as "maps/#:#:#", "maps/s1" and "maps/en" are evicted, while "maps2/…"
	 * keys survive because of the slash. Newly seen apps evict nothing.
	 */
	protected ApplicationMetadata validateAppCache(ApplicationMetadata app) {
		ApplicationMetadata old = applications.get().get(app.getAppid());
		if (old != null && !Objects.equals(old.getTimestamp(), app.getTimestamp())) {
			String key = CommonUtils.concatenate(app.getAppid(), "/");
			List<String> delete = applicationsCache.asMap().keySet().stream().filter(k -> k.startsWith(key))
			        .collect(Collectors.toList());
			delete.stream().forEach(applicationsCache::invalidate);
			delete = dictionaryCache.asMap().keySet().stream().filter(k -> k.startsWith(key))
			        .collect(Collectors.toList());
			delete.stream().forEach(dictionaryCache::invalidate);
		}
		return app;
	}

	protected synchronized Map<String, LayerMetadata> getLayersMetadata() {
		Map<String, LayerMetadata> lays = layers.get();
		if (layersTimeout.get() < System.currentTimeMillis()) {
			try {
				LayerMetadata[] meta = restTemplate.getForObject(layersUri, LayerMetadata[].class);
				lays = Arrays.stream(meta).filter(Objects::nonNull).map(this::validateLayersCache)
				        .collect(Collectors.toMap(LayerMetadata::getName, a -> a));
				layers.set(lays);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			layersTimeout.set(System.currentTimeMillis() + CACHETIMEOUT);
		}
		return lays;
	}

	/**
	 * Same eviction as for applications, limited to the layer content cache.
	 */
	protected LayerMetadata validateLayersCache(LayerMetadata layer) {
		LayerMetadata old = layers.get().get(layer.getName());
		if (old != null && !Objects.equals(old.getTimestamp(), layer.getTimestamp())) {
			String key = CommonUtils.concatenate(layer.getName(), "/");
			List<String> delete = layersCache.asMap().keySet().stream().filter(k -> k.startsWith(key))
			        .collect(Collectors.toList());
			delete.stream().forEach(layersCache::invalidate);
		}
		return layer;
	}

	/**
	 * Blank tags or meta become empty strings; the visual and hidden keys appear only when their
	 * flag is true.
	 */
	protected Map<String, String> mapLayerMeta(LayerMetadata layer) {
		HashMap<String, String> meta = new HashMap<>();
		meta.put("tags", StringUtils.isBlank(layer.getTags()) ? "" : layer.getTags());
		meta.put("metainfo", StringUtils.isBlank(layer.getMeta()) ? "" : layer.getMeta());
		if (layer.isVisual()) {
			meta.put("visual", "visual");
		}
		if (layer.isHidden()) {
			meta.put("hidden", "hidden");
		}
		return meta;
	}

	@Override
	public Map<String, Object> readApplicationConfiguration(String appid, HttpSession session)
	        throws HttpStatusException {
		// Unknown ids are rejected with 400 before any cache is touched; the check uses metadata
		// that may be up to 20 seconds old.
		if (getApplicationsMetadata().get(appid) == null) {
			throw new HttpStatusException(HttpStatus.BAD_REQUEST, null);
		}
		try {
			// Two cache levels: the raw bytes are downloaded once per app, then filtered
			// separately for each session from those same bytes.
			Map<String, Object> cached = applicationsCache.get(
			        CommonUtils.concatenate(appid, "/", "#:#:#"),
			        () -> readApplicationData(appid));
			// Requests without a session share the "AA" key. A session's filtered result stays
			// cached until it expires or the app timestamp changes.
			return applicationsCache.get(
			        CommonUtils.concatenate(appid, "/", session == null ? "AA" : session.getId()),
			        () -> getAppConfiguration(cached, session));
		} catch (ExecutionException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error");
		}
	}

	@Override
	public Map<String, Object> getFatLayer(String layerid, HttpSession session)
	        throws HttpStatusException {
		if (getFatLayerList().get(layerid) == null) {
			throw new HttpStatusException(HttpStatus.BAD_REQUEST, null);
		}
		try {
			Map<String, Object> cached = layersCache.get(
			        CommonUtils.concatenate(layerid, "/", "#:#:#"),
			        () -> readLayerData(layerid));
			// Layers are filtered through the same per-session filter as applications.
			return layersCache.get(
			        CommonUtils.concatenate(layerid, "/", (session == null ? "AA" : session.getId())),
			        () -> getAppConfiguration(cached, session));
		} catch (ExecutionException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error");
		}
	}

	@Override
	public Resource getApplicationManual(String appid, String language) throws HttpStatusException {
		Map<String, ApplicationMetadata> apps = getApplicationsMetadata();
		ApplicationMetadata app = apps.get(appid);
		if (app != null) {
			Resource resource;
			String name = CommonUtils.concatenate("manual_", language, ".html");
			if (!app.getFiles().contains(name)) {
				name = CommonUtils.concatenate("manual_", language, ".pdf");
				if (!app.getFiles().contains(name) && !defaultLang.equals(language)) {
					return getApplicationManual(appid, defaultLang);
				}
			}
			if (app.getFiles().contains(name)) {
				// Files live under "./file/<appid>/<name>" relative to the base URL.
				URI resourceUri = this.contentUrl.resolve(CommonUtils.concatenate(FILE_URI, appid, "/", name));
				resource = getResource(resourceUri);
			} else {
				resource = null;
			}
			return resource;
		}
		return null;
	}

	@Override
	public Resource getApplicationManual(String appid, String page, String language)
	        throws HttpStatusException {
		Map<String, ApplicationMetadata> apps = getApplicationsMetadata();
		ApplicationMetadata app = apps.get(appid);
		if (app != null) {
			Resource resource;
			String name = CommonUtils.concatenate(page, "_", language, ".html");
			if (!app.getFiles().contains(name) && !defaultLang.equals(language)) {
				return getApplicationManual(appid, page, defaultLang);
			}
			if (app.getFiles().contains(name)) {
				URI resourceUri = this.contentUrl.resolve(CommonUtils.concatenate(FILE_URI, appid, "/", name));
				resource = getResource(resourceUri);
			} else {
				resource = null;
			}
			return resource;
		}
		return null;
	}

	@Override
	public Properties getAppDictionary(String appid, String language) throws IOException {
		try {
			// Keys share the "appid/" prefix, so a timestamp change on the app also evicts its
			// dictionaries.
			return dictionaryCache.get(CommonUtils.concatenate(appid, "/", language),
			        () -> getTheAppDictionary(appid, language));
		} catch (ExecutionException ex) {
			throw (IOException) ex.getCause();
		}
	}

	protected Map<String, Object> getAppConfiguration(Map<String, Object> appdata, HttpSession session)
	        throws IOException {
		// A fresh stream over the cached bytes is built on each call, so the cached array is read
		// again for every session.
		return filter.getApplicationConfiguration(new ByteArrayInputStream((byte[]) appdata.get(BYTES)),
		        session);
	}

	protected Map<String, Object> readApplicationData(String appid) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BufferedInputStream in = new BufferedInputStream(getResource(
		        this.contentUrl.resolve(CommonUtils.concatenate("./application/", appid))).getInputStream())) {
			IOUtils.copy(in, out);
		}
		return Map.of(BYTES, out.toByteArray());
	}

	protected Map<String, Object> readLayerData(String layerName) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BufferedInputStream in = new BufferedInputStream(
		        getResource(this.contentUrl.resolve(CommonUtils.concatenate("./layer/", layerName)))
		                .getInputStream())) {
			IOUtils.copy(in, out);
		}
		return Map.of(BYTES, out.toByteArray());
	}

	/**
	 * Default-language entries are loaded first and the requested language overrides matching
	 * keys. Example: with en holding a=A and b=B and et holding a=Ä, the result is a=Ä, b=B. An
	 * unknown app yields empty Properties.
	 */
	protected Properties getTheAppDictionary(String appid, String language) {
		Properties props = new Properties();
		Map<String, ApplicationMetadata> apps = getApplicationsMetadata();
		ApplicationMetadata app = apps.get(appid);
		if (app != null) {
			if (!defaultLang.equals(language)) {
				String key = CommonUtils.concatenate(appid, "/", defaultLang);
				// The default dictionary is read with getIfPresent and stored through asMap().put
				// rather than loaded with get.
				Properties defaults = dictionaryCache.getIfPresent(key);
				if (defaults == null) {
					defaults = getTheAppDictionary(appid, defaultLang);
					dictionaryCache.asMap().put(key, defaults);
				}
				props.putAll(defaults);
			}
			String name = "messages_" + language + ".properties";
			if (app.getFiles().contains(name)) {
				URI resourceUri = this.contentUrl.resolve(CommonUtils.concatenate(FILE_URI, appid, "/", name));
				Resource resource = getResource(resourceUri);
				if (resource != null) {
					try (Reader rd = new BufferedReader(
					        new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
						props.load(rd);
					} catch (IOException ex) {
						// A read failure leaves only the defaults in the result, and that result
						// is cached like a successful one.
						logger.error("URI: {} {}", resourceUri, ex.getMessage(), ex);
					}
				}
			}

		}
		return props;
	}

	/**
	 * Returns null for a malformed URL after logging it.
	 */
	protected Resource getResource(URI resourceUri) {
		try {
			return new UrlResource(resourceUri);
		} catch (MalformedURLException ex) {
			logger.error("URI: {} {}", resourceUri, ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public boolean isDeployable() {
		return false;
	}

	@Override
	public String getApplicationTimestamp(String appid) {
		// Reads the current snapshot without triggering a refresh.
		ApplicationMetadata app = applications.get().get(appid);
		return app == null ? "nope" : app.getTimestamp();
	}

	@Override
	public String getLayerTimestamp(String layerName) {
		LayerMetadata lay = layers.get().get(layerName);
		return lay == null ? "nope" : lay.getTimestamp();
	}

	@Override
	public void deployApplication(String appid, Path dir) throws IOException {
		// Content comes from the remote store only, so every write or deploy operation fails.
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

	@Override
	public void addLayers(Set<String> fatLayers, Path dir) throws IOException {
		throw new IllegalStateException("Not deployable configuration storage");
	}

	@Override
	public void addApplication(String appid, Path dir) throws IOException {
		throw new IllegalStateException("Not deployable configuration storage");
	}

	@Override
	public void saveLayer(String layerName, String json) throws IOException {
		throw new IllegalStateException("Not deployable configuration storage");
	}

}
