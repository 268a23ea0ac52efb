/*
 * Hides remote URLs behind generated proxy paths of the form base + key. Each mapping is stored in
 * two maps of ProxyMappingsCache, remote URL to proxy URL and key to remote URL. The maps are
 * either shared anonymous ones or per-session ones. The shared anonymous map is checked first, and
 * a new random base-31 key is created only when no existing mapping is found. Anonymous and
 * session keys are drawn from disjoint number sets by the value of one bit.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.servlet.http.HttpSession;

import java.security.SecureRandom;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProxyHostMapperService {
    public static final int KEYRADIX = 31;
    public static final long AUTHORIZED = 256L;
    private static final long MAXKEY = Integer.MAX_VALUE;
    /**
     * Equals Integer.MAX_VALUE minus 256, so masking with it clears bit 8, while AUTHORIZED sets
     * that bit. Anonymous and session keys therefore never coincide.
     */
    private static final long ANONYMOUS = 2147483391L;
    private static final SecureRandom random = new SecureRandom();

    private final Logger logger = LoggerFactory.getLogger(ProxyHostMapperService.class);

    private final String proxyAppname;
    private final ProxyMappingsCache cache;

    protected ProxyHostMapperService(ProxyMappingsCache cache,
                                     @Value("${server.servlet.proxy-path:}") String proxyPath,
                                     @Value("${spring.application.name}") String appname) {
        this.cache = cache;
        // With an empty proxy path and application name "app", the base is "/app/service/".
        this.proxyAppname = proxyPath + "/" + appname + "/service/";
    }

    public String getProxyPathBase() {
        return proxyAppname;
    }

    public String getProxyPathBase(String key) {
        return getProxyPathBase() + key;
    }

    public String getProxyUrl(String remoteUrl, HttpSession session) {
        if (remoteUrl.contains(":80/")) {
            remoteUrl = remoteUrl.replace(":80/", "/");
        }
        String proxyUrl = remoteUrl;
        int len = remoteUrl.indexOf("://");  //NOSONAR
        if (len != -1) { // not sub-uri
            len = remoteUrl.indexOf('?');   // cut parameters in the end
            if (len == -1) {
                len = remoteUrl.length();
                if (remoteUrl.charAt(len - 1) == '/') {
                    len--;
                }
            }
            String newhost = (len == -1) ? remoteUrl : remoteUrl.substring(0, len);
            String reverse = getProxyUrlForRemoteUrl(session, newhost);
            proxyUrl = len == -1 ? reverse : CommonUtils.concatenate(reverse, remoteUrl.substring(len));
        }
        return proxyUrl;
    }

    protected String getProxyUrlForRemoteUrl(HttpSession session, String remoteUrl) {
        // A shared anonymous mapping wins even when a session is present, so the same remote URL
        // is not given a second, session-only key.
        Map<String, String> remoteToProxyUrls = cache.getAnonymousRemoteUrlToProxyUrlMap();
        String proxyUrl = remoteToProxyUrls.get(remoteUrl);
        if (proxyUrl == null) {
            if (session == null) {
                proxyUrl = mapRemoteUrlToProxyUrl(remoteUrl, remoteToProxyUrls, cache.getAnonymousProxyKeyToRemoteUrlMap());
            } else {
                // A new mapping is stored in the session's maps, so other sessions and anonymous
                // callers do not see it.
                remoteToProxyUrls = cache.getRemoteUrlToProxyUrlMap(session);
                proxyUrl = remoteToProxyUrls.get(remoteUrl);
                if (proxyUrl == null) {
                    proxyUrl = mapRemoteUrlToProxyUrl(remoteUrl, remoteToProxyUrls, cache.getProxyKeyToRemoteUrlMap(session));
                }
            }
        }
        return proxyUrl;
    }

    protected String mapRemoteUrlToProxyUrl(String remoteUrl, Map<String, String> remoteToProxyUrls, Map<String, String> keyToRemotes) {
        // A map counts as a session map only when it holds this marker key. Any other map draws
        // keys from the anonymous key space.
        final boolean anonymous = !keyToRemotes.containsKey("NOT:A:N:O:N:Y:M:O:U:S-C:A:C:H:E");
        final String key = getNextMapper(anonymous, keyToRemotes);
        String proxyUrl = getProxyPathBase(key);
        remoteToProxyUrls.put(remoteUrl, proxyUrl);
        // The forward map keeps the URL exactly as given, so later lookups with that string
        // succeed. The key map stores it with every backslash removed.
        final String normal = (remoteUrl.indexOf('\\') == -1) ? remoteUrl : remoteUrl.replace("\\", "");
        keyToRemotes.put(key, normal);
        if (anonymous) {
            logger.info("New anonymous mapping {} <-> {}", normal, proxyUrl);
        }
        return proxyUrl;
    }

    protected String getNextMapper(boolean anonymous, Map<String, String> keyToRemotes) {
        // The value is between 1 and Integer.MAX_VALUE before masking. For example, 1 | 256 = 257,
        // which is "89" in base 31, and 256 alone is "88".
        long key = random.nextLong(MAXKEY) + 1L;
        if (anonymous) {
            key &= ANONYMOUS;
        } else {
            key |= AUTHORIZED;
        }
        // On a collision a new random key is drawn until an unused one is found.
        String newKey = Long.toString(key, KEYRADIX);
        // requires synchronization over Map
        return keyToRemotes.containsKey(newKey) ? getNextMapper(anonymous, keyToRemotes) : newKey;
    }

}
