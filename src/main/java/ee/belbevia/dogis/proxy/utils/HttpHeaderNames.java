/*
 * Normalizes HTTP header names to their conventional capitalization. A static block collects every
 * public static constant of Spring's HttpHeaders whose type can hold a String into a map from
 * lower-case name to canonical name. getHeaderName reads and extends that same map.
 */
package ee.belbevia.dogis.proxy.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

public class HttpHeaderNames {
	private static final Logger logger = LoggerFactory.getLogger(HttpHeaderNames.class);
	private static final Map<String, String> headerNames = new ConcurrentHashMap<>();
	static {
		Field[] declaredFields = HttpHeaders.class.getDeclaredFields();
		for (Field field : declaredFields) {
			if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(String.class)) {
				try {
					String val = field.get(HttpHeaders.class).toString();
					headerNames.put(val.toLowerCase(), val);
				} catch (IllegalArgumentException | IllegalAccessException ignore) {
				}
			}
		}
	}
	private HttpHeaderNames() {
	}
	/**
	 * Method converts the given header name to the form used by browsers and servers<br>
	 * e.g. X-CLIENT-CONTEXT > X-Client-Context
	 * 
	 * @param name
	 * @return Correct HTTP name
	 * @see HttpHeaders
	 * @see WordUtils#capitalizeFully(String, char...)
	 */
	public static String getHeaderName(String name) {
		// Results are cached under the exact name passed in, so each distinct spelling adds an
		// entry: CONTENT-TYPE resolves through its lower-case form to Content-Type, while an
		// unknown X-CLIENT-CONTEXT is capitalized per dash-separated word to X-Client-Context. A
		// null name throws, because ConcurrentHashMap rejects null keys.
		return headerNames.computeIfAbsent(name, (n) -> {
			logger.info("New & unknown header name '{}'", name);
			String publicName = headerNames.get(n.toLowerCase());
			return (publicName == null ? WordUtils.capitalizeFully(n, new char[] { '-' }) : publicName);
		});
	}
}
