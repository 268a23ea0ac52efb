/*
 * Composes application configurations and translated lists of applications and fat layers for
 * clients. An application's configuration is loaded from `ConfigurationManager`, its edit flags
 * are lowered to the user's rights, and any "coreAppId" is followed recursively into a nested
 * "_coreApp". Every "fatLayerId" found along the way is collected into one shared map, which is
 * then filled with the layers' own configurations. Results are cached in two Caffeine caches keyed
 * by mode, id and session id, and as serialized JSON in `ProxyMappingsCache`.
 */
package ee.belbevia.dogis.proxy.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.model.NameValueRecord;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthorizer;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.model.CachedResponse;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.DogisUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationService {

	private final Logger logger = LoggerFactory.getLogger(ConfigurationService.class);
	private final ConfigurationManager provider;
	private final ProxyAuthorizer authorizer;
	private final DogisUtils utils;
	private final DictionaryService dictionary;
	private final ProxyHostMapperService hostEncoder;
	/**
	 * Empty when the property is unset, in which case no "_storageUrl" is added to configurations.
	 */
	private final String filesStorageUrl;
	private final ModService modules;
	private final String defaultApplication;
	/**
	 * Language code to its display name in that same language plus its ISO3 code; built once in
	 * the constructor and sent unchanged as "_languages".
	 */
	private final LinkedHashMap<String, NameValueRecord> languages;
	private final Cache<CacheKey, Map<String, Object>> translatedCache;

	private final ProxyMappingsCache cache;
	private final JsonParserService serializer;

	private final Cache<CacheKey, Map<String, Object>> configurationCache;

	protected ConfigurationService(ConfigurationManager provider,
								   ProxyAuthorizer authorizer,
								   DogisUtils utils,
								   DictionaryService dictionary,
								   ModService modules,
								   @Value("${application.proxy.default.application:}") String defaultApplication,
								   @Value("${application.proxy.storage.url:}") String filesStorageUrl,
								   ProxyHostMapperService hostEncoder,
								   ProxyMappingsCache cache,
								   JsonParserService serializer) {

		// Translated lists live for two hours unless `clearCache` empties them; filtered
		// configurations live only five seconds and are not cleared by `clearCache`.
		translatedCache = Caffeine.newBuilder()
				.expireAfterWrite(2, TimeUnit.HOURS)
				.build();
		configurationCache = Caffeine.newBuilder()
				.expireAfterWrite(5, TimeUnit.SECONDS)
				.build();
		this.provider = provider;
		this.cache = cache;
		this.serializer = serializer;
		this.authorizer = authorizer;
		this.utils = utils;
		this.dictionary = dictionary;
		this.hostEncoder = hostEncoder;
		this.filesStorageUrl = filesStorageUrl;
		this.modules = modules;
		this.defaultApplication = defaultApplication;
		this.languages = new LinkedHashMap<>();
		for (String lan : utils.getLanguages()) {
			Locale loc = utils.getLocale(lan);
			// For example, locale "de" gives the entry "de" mapped to the record of "Deutsch" and
			// "deu".
			languages.put(loc.getLanguage(), new NameValueRecord(loc.getDisplayLanguage(loc), loc.getISO3Language()));
		}
	}

	public String getDefaultApplication() {
		return defaultApplication;
	}

	public Map<String, Map<String, String>> getFatLayerList(Boolean giveAll, String language) {
		return getFatLayerList(giveAll, language, null);
	}

	public Map<String, Map<String, String>> getFatLayerList(Boolean giveAll, String language, HttpSession session) {
		// The full list bypasses the cache, so cached entries always hold the visible-only variant
		// for a language and session.
		if (giveAll) {
			return getTheFatLayerList(giveAll, language, session);
		}
		try {
			// The list is wrapped under "value" because the cache stores Map<String, Object>
			// values; anonymous callers share the session part "null".
			return (Map<String, Map<String, String>>) translatedCache.get(new CacheKey("fat-layers-list", language, session == null ? "null" : session.getId()),
							k -> Map.of("value", getTheFatLayerList(giveAll, language, session)))
					.get("value");
		} catch (UncheckedIOException ex) {
			logger.error(ex.getCause().getMessage(), ex.getCause());
			return Collections.emptyMap();
		}
	}

	protected Map<String, Map<String, String>> getTheFatLayerList(Boolean giveAll, String language, HttpSession session) {
		Map<String, Map<String, String>> all = provider.getFatLayerList();

		Map<String, Map<String, String>> list = authorizer.authorizeApplicationLayers(all, session);

		Collator collator = Collator.getInstance(utils.getLocale(language));
		// PRIMARY strength makes sorting ignore case and accent differences, so "a", "A" and "á"
		// compare equal.
		collator.setStrength(Collator.PRIMARY);
		List<ImmutablePair<String, String>> tree = list.entrySet().stream()
				.filter(en -> giveAll || (en.getValue().get("visual") != null && en.getValue().get("hidden") == null))
				.map(Map.Entry::getKey)
				.map(layer -> ImmutablePair.of(layer, dictionary.getLayerName(layer, language)))
				.sorted((o1, o2) -> collator.compare(o1.getValue(), o2.getValue()))
				.toList();
		LinkedHashMap<String, Map<String, String>> layers = new LinkedHashMap<>();
		tree.forEach(ent -> {
			// Each layer's properties are copied so adding label, title and metainfo does not
			// change the map the authorizer returned.
			HashMap<String, String> vals = new HashMap<>(list.get(ent.getKey()));
			vals.put("label", ent.getValue());
			vals.put("title", dictionary.getLayerTitle(ent.getKey(), language));
			vals.put("metainfo", dictionary.getLayerMeta(ent.getKey(), language));
			layers.put(ent.getKey(), vals);
		});

		return layers;
	}

	public List<String> getAuthorizedAppList(HttpSession session) {
		List<String> list = provider.getApplicationsList();
		return authorizer.authorizeApplications(list, session);
	}

	public Map<String, Object> getAppList(String language) {
		return getAppList(language, null);
	}

	public Map<String, Object> getAppList(String language, HttpSession session) {
		try {
			return translatedCache.get(new CacheKey("apps-list", language, session == null ? "null" : session.getId()),
					k -> getTheAppList(language, session));
		} catch (UncheckedIOException ex) {
			logger.error(ex.getCause().getMessage(), ex.getCause());
			return Collections.emptyMap();
		}
	}

	protected Map<String, Object> getTheAppList(String language, HttpSession session) {
		List<String> list = provider.getApplicationsSelectableList();

		list = authorizer.authorizeApplications(list, session);
		ArrayList<Pair<String, String>> tree = new ArrayList<>();
		for (String appid : list) {
			tree.add(ImmutablePair.of(appid, dictionary.getApplicationName(appid, language)));
		}

		Collator collator = Collator.getInstance(utils.getLocale(language));
		collator.setStrength(Collator.PRIMARY);
		// Applications are ordered by translated name, not by id, using the requested language's
		// collation rules.
		Collections.sort(tree, (o1, o2) -> collator.compare(o1.getValue(), o2.getValue()));
		LinkedHashMap<String, Object> apps = new LinkedHashMap<>();
		tree.forEach(ent -> {
			HashMap<String, String> vals = new HashMap<>();
			vals.put("label", ent.getValue());
			vals.put("title", dictionary.getApplicationTitle(ent.getKey(), language));
			apps.put(ent.getKey(), vals);
		});

		return apps;
	}

	public CachedResponse getCachedConfiguration(String appid, HttpSession session) throws IOException {

		authorizer.authorizeApplication(appid);

		// Anonymous requests share one entry per application; session requests get
		// "appid:sessionId", so users with different rights do not see each other's configuration.
		String key = session == null ? appid : CommonUtils.concatenate(appid, ":", session.getId());
		Optional<CachedResponse> cached = cache.getCachedResponse(key);

		if (cached.isPresent()) {
			return cached.get();
		}

		Map<String, Object> conf = getFilteredConfiguration(appid, session);

		ByteArrayOutputStream buff = new ByteArrayOutputStream();

		// The map is serialized once and the bytes are stored, so cache hits return the JSON
		// without rebuilding it.
		serializer.getObjectMapper().writeValue(buff, conf);
		CachedResponse store = new CachedResponse(buff.toByteArray(), "application/json");
		cache.cacheResponse(key, store);
		return store;
	}

	/**
	 * Composes configuration JSON object - filters and supplements.
	 *
	 * @throws HttpStatusException when composing the configuration fails with a http status
	 */
	public Map<String, Object> getFilteredConfiguration(String appid, HttpSession session) throws HttpStatusException {
		try {
			return configurationCache.get(new CacheKey("filtered-conf", appid, session == null ? "null" : session.getId()),
					k -> getTheFilteredConfiguration(appid, session));
		} catch (UncheckedIOException ex) {
			// `getTheFilteredConfiguration` wraps HTTP status errors so they can leave the cache's
			// mapping function; here they are unwrapped and rethrown with their original status.
			if (ex.getCause() instanceof HttpStatusException err) {
				throw err;
			}
			logger.error(ex.getMessage(), ex);
			return Collections.emptyMap();
		}
	}

	protected Map<String, Object> getTheFilteredConfiguration(String appid, HttpSession session) {
		try {
			// A ConcurrentHashMap because `loadFatLayers` fills public layers from pool threads
			// while the calling thread fills authorized ones.
			ConcurrentHashMap<String, Object> fatiz = new ConcurrentHashMap<>();
			Map<String, Object> conf = getFilteredAppConfiguration(appid, session, fatiz);

			conf.put("_fatLayer", fatiz);
			conf.put("_languages", languages);

			if (session != null) {
				if (StringUtils.isNotBlank(ProxyAuthentication.getUserName())) {
					conf.put("_username", ProxyAuthentication.getUserName());
				}
				// "_authorized" is added only for requests with a session, and only when the
				// authorizer returns true for the application.
				if (authorizer.authorizeApplication(appid)) {
					conf.put("_authorized", true);
				}
			}

			conf.put("_mods", modules.getModVersions());

			if (StringUtils.isNotBlank(filesStorageUrl)) {
				conf.put("_storageUrl", hostEncoder.getProxyUrl(filesStorageUrl, null));
			}

			return conf;
		} catch (HttpStatusException e) {
			// HttpStatusException can be wrapped here, so it is an IOException; the unchecked
			// wrapper lets it pass through Caffeine's loader.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Raw application data.
	 */
	public Map<String, Object> readRawApplicationConfiguration(String appid, HttpSession session) throws HttpStatusException {
		return provider.readApplicationConfiguration(appid, session);
	}

	public Map<String, Object> getFilteredFatLayer(String layerid, HttpSession session) throws HttpStatusException {
		boolean authorize = authorizer.authorizeLayer(layerid);
		Map<String, Object> conf = provider.getFatLayer(layerid, authorize ? session : null);
		return authorize ? setEditRightsOnFatLayer(layerid, conf) : conf;
	}

	protected Map<String, Object> getFilteredAppConfiguration(String appid, HttpSession session, final Map<String, Object> fatiz) throws HttpStatusException {
		// Only the outermost call sees an empty map; recursive calls through "coreAppId" find the
		// placeholder and skip loading layers, so layers load once after the whole core chain has
		// been walked.
		final boolean topmost = fatiz.isEmpty();

		if (topmost) {
			fatiz.put("", "");
		}
		boolean authorizing = authorizer.authorizeApplication(appid);
		// The configuration is copied so that adding "_coreApp" or changing edit flags does not
		// alter the map the provider returned.
		final HashMap<String, Object> appConf = new HashMap<>(provider.getApplicationConfiguration(appid, authorizing ? session : null));

		if (session != null) {
			setUserRights(appConf);
		}

		final Map<String, Object> superapp = seekForSuper(appConf, session, fatiz);

		if (superapp != null) {
			appConf.put("_coreApp", superapp);
		}

		if (topmost) {
			// The placeholder must go before loading, or it would stay in the layer map sent to
			// the client.
			fatiz.remove("");
			loadFatLayers(fatiz, session);
		}
		return appConf;
	}

	protected void setUserRights(Map<String, Object> appConf) throws HttpStatusException {
		final ArrayList<Map<String, Object>> appFatz = new ArrayList<>();
		seekForFats(appConf, appFatz);

		// A flag is turned off only when the user's right is explicitly false; an empty Optional
		// counts as allowed. For example, attributeRedig=true with hasRightOn(id, "data") empty
		// stays true.
		appFatz.stream().filter(mp -> Boolean.TRUE.equals(mp.get("attributeRedig")))
				.filter(mp -> !ProxyAuthentication.hasRightOn((String) mp.get("fatLayerId"), "data")
						.orElse(Boolean.TRUE))
				.forEach(mp -> mp.put("attributeRedig", Boolean.FALSE));
		appFatz.stream().filter(mp -> Boolean.TRUE.equals(mp.get("geomRedig")))
				.filter(mp -> !ProxyAuthentication.hasRightOn((String) mp.get("fatLayerId"), "geometry")
						.orElse(Boolean.TRUE))
				.forEach(mp -> mp.put("geomRedig", Boolean.FALSE));
	}

	public void loadFatLayers(final Map<String, Object> fatiz, HttpSession session) {
		try {
			// Public layers need no session and load in parallel on the shared pool, while
			// authorized layers load one by one on the calling thread; `get` then waits for the
			// public batch.
			CompletableFuture<Void> publicLayers = CompletableFuture.runAsync(() -> fatiz.entrySet().stream()
					.parallel()
					.filter(layer -> "fatLayerId".equals(layer.getValue()))
					.filter(layer -> !authorizer.isAuthorizeableRessource(layer.getKey()))
					.forEach(this::processPublicLayer), CommonUtils.getForkJoinPool());

			fatiz.entrySet().stream()
					.filter(layer -> "fatLayerId".equals(layer.getValue()))
					.filter(layer -> authorizer.isAuthorizeableRessource(layer.getKey()))
					.forEach(layer -> processAuthorizedLayer(session, layer));

			publicLayers.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
		}
	}

	protected void processPublicLayer(Map.Entry<String, Object> layer) {
		try {
			layer.setValue(provider.getFatLayer(layer.getKey(), null));
		} catch (Exception ex) {
			logger.error("Layer: {} exception {}", layer.getKey(), ex.getMessage(), ex);
			layer.setValue(Map.of("error", ex.getMessage()));
		}
	}

	protected void processAuthorizedLayer(HttpSession session, Map.Entry<String, Object> layer) {
		if (session == null) {
			// Without a session an authorized layer is sent as an empty map; a 403 does the same,
			// while other failures put an "error" entry with the message.
			layer.setValue(Map.of());
		} else {
			try {
				authorizer.authorizeLayer(layer.getKey());
				layer.setValue(setEditRightsOnFatLayer(layer.getKey(), provider.getFatLayer(layer.getKey(), session)));
			} catch (Http403Exception ex) {
				layer.setValue(Map.of());
			} catch (Exception ex) {
				logger.error("Layer: {} exception {}", layer.getKey(), ex.getMessage(), ex);
				layer.setValue(Map.of("error", ex.getMessage()));
			}
		}
	}

	/**
	 * Seeks from configuration the fatLayerId occurrences - they could be
	 * questioned from server to compose application.
	 */
	protected void seekForFats(final Map<String, Object> conf, final List<Map<String, Object>> fatiz) throws HttpStatusException {

		for (Map.Entry<String, Object> entry : conf.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			if (value instanceof String str) {
				if (!StringUtils.isBlank(str)) {
					if ("fatLayerId".equals(entry.getKey())) {
						// The whole map holding a non-blank "fatLayerId" is collected so
						// `setUserRights` can change its edit flags; the loop stops there, so
						// values after that key in this map are not searched.
						fatiz.add(conf);
						break;
					}
				}
			} else if (value instanceof Map) {
				seekForFats((Map<String, Object>) value, fatiz);
			} else if (value instanceof List) {
				seekForFats((List<Object>) value, fatiz);
			}
		}
	}

	protected void seekForFats(final List<Object> list, final List<Map<String, Object>> fatiz) throws HttpStatusException {

		for (Object value : list) {
			if (value == null) {
				continue;
			}
			if (value instanceof Map) {
				seekForFats((Map<String, Object>) value, fatiz);
			} else if (value instanceof List) {
				seekForFats((List<Object>) value, fatiz);
			}
		}
	}

	protected Map<String, Object> setEditRightsOnFatLayer(String layerId, Map<String, Object> conf) {
		Map<String, Object> wfs = (Map<String, Object>) conf.get("WFS");

		if (wfs != null) {
			Object edit = wfs.get("edit");
			if (edit != null) {
				Optional<Boolean> data = ProxyAuthentication.hasRightOn(layerId, "data");
				Optional<Boolean> geometry = ProxyAuthentication.hasRightOn(layerId, "geometry");

				// "edit" is removed only when both the data and geometry rights are explicitly
				// false; one allowed or unknown right keeps it.
				if (!data.orElse(Boolean.TRUE) && !geometry.orElse(Boolean.TRUE)) {
					wfs.remove("edit");
				}
			}
		}

		return conf;
	}

	/**
	 * Seeks from configuration - map for superapp.
	 */
	protected Map<String, Object> seekForSuper(final Map<String, Object> conf,
											   HttpSession session,
											   final Map<String, Object> fatiz) throws HttpStatusException {

		Map<String, Object> core = null;

		for (Map.Entry<String, Object> entry : conf.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			if (value instanceof String str) {
				if (!StringUtils.isBlank(str)) {
					if ("fatLayerId".equals(entry.getKey())) {
						// The marker value is later replaced by the layer's configuration in
						// `loadFatLayers`; duplicate ids collapse into one entry.
						fatiz.put(str, "fatLayerId");
					} else if ("coreAppId".equals(entry.getKey())) {
						// Recursion into the core application shares the same layer map, so the
						// core's layers are collected too.
						core = getFilteredAppConfiguration(str, session, fatiz);
					}
				}
			} else if (value instanceof Map) {
				// Nested maps still add their layer ids to fatiz; only a "coreAppId" found
				// directly in this map becomes the returned core.
				seekForSuper((Map<String, Object>) value, session, fatiz);
			} else if (value instanceof List) {
				seekForSuper((List<Object>) value, session, fatiz);
			}
		}
		return core;
	}

	protected void seekForSuper(final List<Object> list, HttpSession session, final Map<String, Object> fatiz) throws HttpStatusException {

		for (Object value : list) {
			if (value == null) {
				continue;
			}
			if (value instanceof Map) {
				seekForSuper((Map<String, Object>) value, session, fatiz);
			} else if (value instanceof List) {
				seekForSuper((List<Object>) value, session, fatiz);
			}
		}
	}

	/**
	 * Equality compares mode, key and session; the session part is the session id, or "null" for
	 * anonymous requests.
	 */
	protected record CacheKey(String mode, String key, String session) {
		@Override
		public int hashCode() {
			return Objects.hashCode(this.getClass().getName());
		}
	}

	/**
	 * Only the translated list cache is emptied; filtered configurations expire on their own after
	 * five seconds.
	 */
	public void clearCache() {
		translatedCache.invalidateAll();
	}

}
