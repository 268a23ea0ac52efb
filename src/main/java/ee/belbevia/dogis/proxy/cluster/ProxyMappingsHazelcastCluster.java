/*
 * Stores the same mappings, responses, tokens and era in Hazelcast distributed maps looked up by
 * name on every call, so all members joined to the instance see one shared state. Lifetimes are
 * set per entry through set(key, value, ttl) rather than on the map, with the same 780, 1560,
 * 2520, 60 and 61 minutes as the local variant. The era lives in map ERA:HOLDER under ERA:VALUE.
 * initiate writes it only when no member has done so yet, and setNewEra clears the response map
 * before writing a fresh timestamp.
 */
package ee.belbevia.dogis.proxy.cluster;

import com.google.common.collect.ForwardingMap;
import com.hazelcast.core.HazelcastInstance;

import ee.belbevia.dogis.proxy.model.CachedResponse;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.login.CredentialNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Hazelcast implementation of the ProxyMappingsCache data structure. This should be used when Hazelcast configuration class is available.
 */
@ConditionalOnClass(name = "ee.belbevia.dogis.common.cluster.HazelcastHttpSessionConfig")
@Component
public class ProxyMappingsHazelcastCluster implements ProxyMappingsCache {

    private static final String URLS_MAPPER_MAP = "ProxyMapper@URLS";
    private static final String KEYS_MAPPER_MAP = "ProxyMapper@KEYS";
    private static final String RESPONSE_CACHE_MAP = "ProxyMapper@RESPONSE";

    private static final String OAUTH_LIVE_MAP = "OAUTH:LIVE";
    private static final String OAUTH_VALID_MAP = "OAUTH:VALID";
    private static final String CURRENT_TOKEN = "CURRENT-TOKEN";

    private final Logger logger = LoggerFactory.getLogger(ProxyMappingsHazelcastCluster.class);

    private final HazelcastInstance hazel;
    /**
     * Serializes era reads and resets among threads of this JVM; other cluster members do not take
     * this lock.
     */
    private final Lock eraLock = new ReentrantLock();

    protected ProxyMappingsHazelcastCluster(HazelcastInstance hazel) {
        this.hazel = hazel;
    }

    @PostConstruct
    protected void initiate() {
        // getEra reports 0 when the entry is missing, which means no member has set an era yet; a
        // member joining later keeps the existing value.
        if (getEra() == 0L) {
            setEra(System.currentTimeMillis());
        }
        logger.info("Persistent Cache Cluster initiated");
    }

    @Override
    public Optional<CachedResponse> getCachedResponse(String queryUri) {
        // The cast relies on cacheResponse being the only writer of this map; a missing or expired
        // entry becomes Optional.empty.
        return Optional.ofNullable((CachedResponse) hazel.getMap(RESPONSE_CACHE_MAP).get(queryUri));
    }

    @Override
    public void cacheResponse(String queryUri, CachedResponse response) {
        // set rather than put skips returning the previous value; the 780-minute TTL applies to
        // this entry only.
        hazel.getMap(RESPONSE_CACHE_MAP).set(queryUri, response, 780, TimeUnit.MINUTES);
    }

    @Override
    public Map<String, String> getAnonymousRemoteUrlToProxyUrlMap() {
        // A fresh wrapper is returned per call and delegate() fetches the map each time, so reads
        // pass straight through to Hazelcast.
        return new ForwardingMap<String, String>() {
            @Override
            protected Map<String, String> delegate() {
                return hazel.getMap(URLS_MAPPER_MAP);
            }

            @Override
            public String put(String key, String value) {
                // put is overridden only to attach the 26-hour TTL; it always returns null, so
                // callers cannot learn a previous mapping from it.
                hazel.getMap(URLS_MAPPER_MAP).set(key, value, 1560, TimeUnit.MINUTES);
                return null;
            }
        };
    }

    @Override
    public Map<String, String> getAnonymousProxyKeyToRemoteUrlMap() {
        return new ForwardingMap<String, String>() {
            @Override
            protected Map<String, String> delegate() {
                return hazel.getMap(KEYS_MAPPER_MAP);
            }

            @Override
            public String put(String key, String value) {
                // Same pattern as the URL map, with a 2520-minute (42-hour) TTL.
                hazel.getMap(KEYS_MAPPER_MAP).set(key, value, 2520, TimeUnit.MINUTES);
                return null;
            }
        };
    }

    @Override
    public void existsToken(String token) throws CredentialNotFoundException {
        // Only presence counts; the value saveToken stores is an empty string.
        if (!hazel.getMap(OAUTH_VALID_MAP).containsKey(token)) {
            throw new CredentialNotFoundException();
        }
    }

    @Override
    public String getSavedToken() {
        return (String) hazel.getMap(OAUTH_LIVE_MAP).get(CURRENT_TOKEN);
    }

    @Override
    public String saveToken(String token) {
        String base64Token = encodeToken(token);
        hazel.getMap(OAUTH_VALID_MAP).set(token, "", 61, TimeUnit.MINUTES);
        hazel.getMap(OAUTH_LIVE_MAP).set(CURRENT_TOKEN, base64Token, 60, TimeUnit.MINUTES);
        return base64Token;
    }

    @Override
    public long getEra() {
        eraLock.lock();
        try {
            Long era = (Long) hazel.getMap("ERA:HOLDER").get("ERA:VALUE");
            // A missing entry maps to 0, which is what initiate tests to detect a fresh cluster.
            return era == null ? 0 : era;
        } finally {
            eraLock.unlock();
        }
    }

    @Override
    public void setNewEra() {
        eraLock.lock();
        try {
            // Clearing first means the new era never coexists with responses cached under the old
            // one.
            hazel.getMap(RESPONSE_CACHE_MAP).clear();
            setEra(System.currentTimeMillis());
        } finally {
            eraLock.unlock();
        }
    }

    protected void setEra(long millis) {
        // Written with no TTL, so the era never expires; setNewEra calls this while holding
        // eraLock.
        hazel.getMap("ERA:HOLDER").set("ERA:VALUE", millis);
    }
}
