/*
 * Converts configuration JSON between the form sent to clients and the form received back as
 * bookmarks. On the way out, `filter` parses JSON from a reader or a string and rebuilds it
 * recursively. While doing so it drops null map values, turns blank strings into "", and rewrites
 * every "href" string into a proxy URL through the host mapper. On the way in, `unfilterBookmark`
 * parses the bookmark and strips internal underscore keys at every level. It then maps proxy
 * "href" values back to remote URLs through `ProxyMappingsCache` for the given session, removes
 * `main.appId`, and serializes the result again.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.configuration.ConfigurationFilter;
import ee.belbevia.dogis.exception.ManagedClientException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.model.UnfilteredBookmark;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import jakarta.servlet.http.HttpSession;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationClientFilter implements ConfigurationFilter {

	public static final String MAP_URL_ATTRIBUTE = "href";
	public static final String SESSION_ERROR = "exception.inconsistent.session.state";
	/**
	 * These keys are the ones `ConfigurationService` adds while composing a configuration;
	 * `decodeHosts` removes them from every nested map of an incoming bookmark, not only the top
	 * level.
	 */
	private static final Set<String> REMOVE_TAGS = Set.of("_authorized", "_bookmark", "_fatLayer", "_languages", "_mods", "_coreApp", "_username");
	private final Logger logger = LoggerFactory.getLogger(ConfigurationClientFilter.class);
	private final ProxyMappingsCache cache;
	private final ProxyHostMapperService mapper;
	private final JsonParserService parser;

	protected ConfigurationClientFilter(ProxyHostMapperService mapper, ProxyMappingsCache cache, JsonParserService parser) {
		this.cache = cache;
		this.mapper = mapper;
		this.parser = parser;
	}

	@Override
	public UnfilteredBookmark unfilterBookmark(String jsonBookmark, HttpSession session) throws ManagedException {
		try {
			Map<String, Object> map = parser.parseJson(jsonBookmark);
			decodeHosts(map, session);
			// A "main" value that is not a map causes a ClassCastException, which the generic
			// catch below turns into a server error.
			Map<String, Object> main = (Map<String, Object>) map.get("main");
			if (main != null) {
				main.remove("appId");
			}
			// Title and comment are read after decoding; they are plain top-level entries, and a
			// non-string value fails the cast and becomes a server error.
			return new UnfilteredBookmark(parser.getObjectMapper().writeValueAsString(map), (String) map.get("title"), (String) map.get("comment"));
		} catch (ManagedException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new ManagedServerException(ex.getMessage());
		}
	}

	@Override
	public Map<String, Object> getApplicationConfiguration(InputStream in, HttpSession session) throws ManagedException {
		// Try-with-resources closes the reader, and with it the caller's stream, even when parsing
		// fails.
		try (Reader inreader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return filter(inreader, null, session);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new ManagedServerException(ex.getMessage());
		}
	}

	@Override
	public Map<String, Object> filterBookmark(String jsonBookmark) {
		return filterBookmark(jsonBookmark, null);
	}

	@Override
	public Map<String, Object> filterBookmark(String jsonBookmark, HttpSession session) {
		return filter(null, jsonBookmark, session);
	}

	/**
	 * Parses json from the reader or, when there is no reader, from the string and replaces map urls with proxy urls.
	 */
	protected Map<String, Object> filter(Reader inreader, String jsonString, HttpSession session) {

		return inreader == null ? produceData(jsonString, session) : produceData(inreader, session);
	}

	protected Map<String, Object> produceData(String json, HttpSession session) {
		Map<String, Object> conf = parser.parseJson(json);
		return produceMapData(conf, session);
	}

	protected Map<String, Object> produceData(Reader in, HttpSession session) {
		// The buffer is borrowed from a shared pool and returned in the finally block, so it goes
		// back even when parsing throws.
		StringBuilder sb = CommonUtils.popBuffer();
		Map<String, Object> conf;
		try {
			conf = parser.parseJson(in, sb);
		} finally {
			CommonUtils.push(sb);
		}

		return produceMapData(conf, session);
	}

	protected Map<String, Object> produceMapData(Map<String, Object> conf, HttpSession session) {

		// LinkedHashMap keeps the source key order; entries whose value is null are dropped before
		// conversion.
		LinkedHashMap<String, Object> result = conf.entrySet().stream()
				.filter(en -> en.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, en -> produceMapDataValue(session, en.getKey(), en.getValue()), (a, b) -> ((Set) a).add(b), LinkedHashMap::new));
		// An empty result is replaced by the immutable empty map, so callers must not add to an
		// empty configuration.
		return result.isEmpty() ? Collections.emptyMap() : result;
	}

	protected Object produceMapDataValue(HttpSession session, String key, Object value) {
		if (value instanceof CharSequence str) {
			// Strings are rewritten only when their key is "href"; blank strings of any key become
			// "".
			return StringUtils.isBlank(str) ? "" : produceProxyUrl(key, str.toString(), session);
		} else if (value instanceof List) {
			return produceListData((List<Object>) value, session);
		} else if (value instanceof Map) {
			return produceMapData((Map<String, Object>) value, session);
		}
		return value;
	}

	protected String produceProxyUrl(String key, String value, HttpSession session) {

		return MAP_URL_ATTRIBUTE.equals(key) ? mapper.getProxyUrl(value, session) : value;
	}

	protected List<Object> produceListData(List<Object> conf, HttpSession session) {

		// Null elements are removed; strings directly inside a list have no key and are therefore
		// never proxied, even inside an "href" array.
		List<Object> data = conf.stream()
				.map(co -> produceListDataValue(session, co))
				.filter(Objects::nonNull)
				.toList();
		return data.isEmpty() ? List.of() : data;
	}

	protected Object produceListDataValue(HttpSession session, Object value) {
		if (value instanceof CharSequence str) {
			return StringUtils.isBlank(str) ? "" : str.toString();
		} else if (value instanceof List) {
			return produceListData((List<Object>) value, session);
		} else if (value instanceof Map) {
			return produceMapData((Map<String, Object>) value, session);
		}
		return value;
	}

	protected void decodeHosts(Map<String, Object> conf, HttpSession session) throws ManagedException {
		// Removal happens before iterating, so the entry set is not modified during the loop
		// below.
		REMOVE_TAGS.forEach(conf::remove);

		for (Map.Entry<String, Object> en : conf.entrySet()) {
			if (en.getValue() instanceof String value) {
				if (MAP_URL_ATTRIBUTE.equals(en.getKey())) {
					// setValue writes the decoded URL back into the parsed map, which
					// `unfilterBookmark` later serializes.
					en.setValue(decodeHost(value, session));
				}
			} else if (en.getValue() instanceof List) {
				decodeHosts((List<Object>) en.getValue(), session);
			} else if (en.getValue() instanceof Map) {
				decodeHosts((Map<String, Object>) en.getValue(), session);
			}
		}
	}

	protected void decodeHosts(List<Object> conf, HttpSession session) throws ManagedException {

		// Strings sitting directly in a list are left alone; only maps nested in lists can hold an
		// "href" key.
		for (Object ob : conf) {
			if (ob instanceof List) {
				decodeHosts((List<Object>) ob, session);
			} else if (ob instanceof Map) {
				decodeHosts((Map<String, Object>) ob, session);
			}
		}
	}

	/**
	 * Example with base "/proxy/": "/proxy/k1/wms?x=1" gives key "k1" and route + "/wms?x=1";
	 * "/proxy/k1?x=1" has no later slash, so pos falls back to '?', giving route + "?x=1";
	 * "/proxy/k1" gives the bare route. Values without the base are returned unchanged.
	 */
	public String decodeHost(String value, HttpSession session) throws ManagedException {
		String val = value;
		if (value.startsWith(mapper.getProxyPathBase())) {

			int pos = value.indexOf('/', mapper.getProxyPathBase().length());
			String key;
			if (pos == -1) {
				pos = value.indexOf('?');
				key = value.substring(mapper.getProxyPathBase().length(), pos == -1 ? value.length() : pos);
			} else {
				key = value.substring(mapper.getProxyPathBase().length(), pos);
			}
			String route = cache.getRemoteUrlFromKey(key, session);

			// An unknown key means the mapping is not registered for this session, reported to the
			// client as an inconsistent session state.
			if (route == null) {
				throw new ManagedClientException(SESSION_ERROR);
			}

			val = pos == -1 ? route : CommonUtils.concatenate(route, value.substring(pos));
		}

		return val;
	}

}
