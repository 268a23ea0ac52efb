/*
 * What the proxy keeps between requests: the mappings between remote URLs and proxy keys, cached
 * proxied responses, the era that invalidates them, and the OAuth token handed to modules. The
 * local, Redis and Hazelcast variants store the shared parts; the mappings of signed-in users live
 * in the HTTP session, so they follow the session store of the flavour.
 */
package ee.belbevia.dogis.proxy.cluster;

import com.google.common.collect.ForwardingMap;

import ee.belbevia.dogis.proxy.model.CachedResponse;
import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;

import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.CredentialNotFoundException;

public interface ProxyMappingsCache {

    /**
     * Present in every session key map, so ProxyHostMapperService tells it from the anonymous one.
     */
    String SESSION_MAP_MARKER = "NOT:A:N:O:N:Y:M:O:U:S-C:A:C:H:E";
    String SESSION_URL_MAP = "ProxyMapper@URLS";
    String SESSION_KEY_MAP = "ProxyMapper@KEYS";

    Optional<CachedResponse> getCachedResponse(String queryUri);

    void cacheResponse(String queryUri, CachedResponse response);

    Map<String, String> getAnonymousRemoteUrlToProxyUrlMap();

    Map<String, String> getAnonymousProxyKeyToRemoteUrlMap();

    long getEra();

    void setNewEra();

    /**
     * @throws CredentialNotFoundException if the token was not handed out or has expired
     */
    void existsToken(String token) throws CredentialNotFoundException;

    /**
     * @return the current token in its stored (encoded) form, or null when there is none
     */
    String getSavedToken();

    /**
     * Makes the token the current one and accepted by existsToken.
     *
     * @return the stored (encoded) form of the token
     */
    String saveToken(String token);

    default String encodeToken(String token) {
        return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the current token, a new one when none is saved or the saved one has expired
     */
    default String getToken() {
        String saved = getSavedToken();
        if (saved != null) {
            return new String(Base64.getDecoder().decode(saved), StandardCharsets.UTF_8);
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        saveToken(token);
        return token;
    }

    /**
     * Keys with the AUTHORIZED bit are looked up in the session's map, others in the anonymous one.
     *
     * @return the remote URL, or null when the key is unknown here
     */
    default String getRemoteUrlFromKey(String key, HttpSession session) {
        long value;
        try {
            value = Long.parseLong(key, ProxyHostMapperService.KEYRADIX);
        } catch (NumberFormatException ex) {
            return null;
        }
        if ((value & ProxyHostMapperService.AUTHORIZED) == 0) {
            return getAnonymousProxyKeyToRemoteUrlMap().get(key);
        }
        return session == null ? null : getProxyKeyToRemoteUrlMap(session).get(key);
    }

    default Map<String, String> getRemoteUrlToProxyUrlMap(HttpSession session) {
        return sessionMap(session, SESSION_URL_MAP);
    }

    default Map<String, String> getProxyKeyToRemoteUrlMap(HttpSession session) {
        return sessionMap(session, SESSION_KEY_MAP);
    }

    /**
     * A map kept as a session attribute; every change is set on the session again, so session
     * stores that save only set attributes see it.
     */
    private static Map<String, String> sessionMap(HttpSession session, String name) {
        @SuppressWarnings("unchecked")
        Map<String, String> stored = (Map<String, String>) session.getAttribute(name);
        final Map<String, String> map = stored == null ? new ConcurrentHashMap<>(Map.of(SESSION_MAP_MARKER, "")) : stored;
        if (stored == null) {
            session.setAttribute(name, map);
        }
        return new ForwardingMap<>() {
            @Override
            protected Map<String, String> delegate() {
                return map;
            }

            @Override
            public String put(String key, String value) {
                String old = map.put(key, value);
                session.setAttribute(name, map);
                return old;
            }
        };
    }
}
