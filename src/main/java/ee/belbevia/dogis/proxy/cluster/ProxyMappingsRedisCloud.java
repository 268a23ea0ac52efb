/*
 * Backs the proxy caches with Redis through a RedisCacheWriter scoped to one cache name derived
 * from spring.application.name, so every application instance with that name shares the data. Each
 * logical key becomes the Redis key groupName + '₸' + key, and response keys also get a fixed
 * prefix so they can be wiped by pattern. Reads of responses, routing strings and rejected tokens
 * pass through five-minute Caffeine caches local to this JVM, so writes by another instance may be
 * seen here only after those entries expire. The inner map classes implement only keyed lookup,
 * put, remove and putAll over Redis; size, iteration and value searches throw
 * IllegalCallerException.
 */
package ee.belbevia.dogis.proxy.cluster;

import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.proxy.model.CachedResponse;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.login.CredentialNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cache.Cache;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.stereotype.Component;

/**
 * Redis cloud implementation of ProxyMappingsCache data structure. This should be used when Redis implementation is available.
 */
@ConditionalOnClass(name = "org.springframework.data.redis.cache.RedisCacheManager")
@Component
public class ProxyMappingsRedisCloud implements ProxyMappingsCache {

    private static final String ERA_VALUE = "ERA:VALUE";

    private static final String CURRENT_TOKEN = "CURRENT-TOKEN";

    private final Logger logger = LoggerFactory.getLogger(ProxyMappingsRedisCloud.class);

    private final Cache cache;
    private final RedisCacheWriter cacheWriter;

    private final String groupName;

    private final Lock eraLock = new ReentrantLock();

    private final Map<String, byte[]> rawCache;
    private final Map<String, byte[]> cacheKeys;
    private final Map<String, String> remoteUrlToProxyUrlMap;
    private final Map<String, String> proxyKeyToRemoteUrlMap;

    private final Map<String, String> oauthTokens;
    private final Map<String, String> oauthTokensValid;

    private final com.github.benmanes.caffeine.cache.Cache<String, Optional<CachedResponse>> responsesCache;
    private final com.github.benmanes.caffeine.cache.Cache<String, Optional<String>> localRoutingCache;
    private final com.github.benmanes.caffeine.cache.Cache<String, String> oauthInvalidTokensCache;

    protected ProxyMappingsRedisCloud(@Value("${spring.application.name}") String group, RedisCacheManager cacheManager) {
        // The same groupName serves both as the RedisCache name and as the start of every Redis
        // key built by serializeCacheKey.
        groupName = group + '∂';

        // Memo from logical key to Redis key bytes used by serializeCacheKey; entries expire 2640
        // minutes (44 hours) after they were computed.
        com.github.benmanes.caffeine.cache.Cache<String, byte[]> caffeine = Caffeine.newBuilder().expireAfterWrite(2640, TimeUnit.MINUTES).build();
        cacheKeys = caffeine.asMap();
        this.cache = cacheManager.getCache(groupName);
        // The native cache of a Spring RedisCache is its RedisCacheWriter; all Redis access below
        // goes through this writer rather than the Cache API.
        this.cacheWriter = (RedisCacheWriter) this.cache.getNativeCache();

        // Redis TTLs in minutes, the same as the other variants: 26 hours for URL mappings, 42 for
        // key mappings, 13 for responses.
        remoteUrlToProxyUrlMap = new RedisCacheMap(1560L);
        proxyKeyToRemoteUrlMap = new RedisCacheMap(2520L);
        rawCache = new RedisRawCacheMap(780L);

        // Short-lived local copies, including empty Optionals for misses, so repeated lookups of
        // the same URI or key within five minutes skip Redis.
        responsesCache = Caffeine.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .build();
        localRoutingCache = Caffeine.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .build();

        // The token maps use their keys unprefixed, like the URL maps, so all RedisCacheMap
        // instances share one Redis key space within the group.
        oauthTokens = new RedisCacheMap(60L);
        oauthTokensValid = new RedisCacheMap(61L);
        // Remembers tokens that failed existsToken for five minutes, so repeated checks of an
        // unknown token skip Redis.
        oauthInvalidTokensCache = Caffeine.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .build();
    }

    @PostConstruct
    protected void initiated() {
        // Against an empty Redis the era lookup finds nothing, so it is set once and instances
        // started later keep it.
        if (getEra() == 0L) {
            setEra(System.currentTimeMillis());
        }

        logger.info("Persistent Cache Redis initiated for {}", groupName);
    }

    @Override
    public Map<String, String> getAnonymousRemoteUrlToProxyUrlMap() {
        return remoteUrlToProxyUrlMap;
    }

    @Override
    public Map<String, String> getAnonymousProxyKeyToRemoteUrlMap() {
        return proxyKeyToRemoteUrlMap;
    }

    @Override
    public Optional<CachedResponse> getCachedResponse(String queryUri) {
        // On a local miss the loader reads the serialized bytes from Redis; null bytes deserialize
        // to null and yield an empty Optional that is itself cached for five minutes. Corrupt
        // bytes raise IllegalArgumentException out of this call.
        return responsesCache.get(queryUri, k -> {
            byte[] bytes = rawCache.get(queryUri);
            CachedResponse cached = ProxyMappingsRedisCloud.this.deserializeCacheValue(bytes);
            return cached == null ? Optional.empty() : Optional.of(cached);
        });
    }

    @Override
    public void cacheResponse(String queryUri, CachedResponse response) {
        byte[] bytes = serializeCacheValue(response);
        // The Redis write comes first, then the local copy is dropped so the next read on this
        // instance reloads it; other instances keep their local copy until it expires.
        rawCache.put(queryUri, bytes);
        responsesCache.invalidate(queryUri);
    }

    @Override
    public long getEra() {
        eraLock.lock();
        try {
            // The era is read straight from Redis, never from a local cache, so a reset by another
            // instance is visible at once.
            byte[] era = this.lookupRaw(ERA_VALUE);
            // The bytes are the big-endian two's-complement form written by setEra; for example
            // 258 is stored as 0x01 0x02 and reads back as 258.
            return era == null ? 0L : new BigInteger(era).longValue();
        } finally {
            eraLock.unlock();
        }
    }

    @Override
    public void setNewEra() {
        eraLock.lock();
        try {
            // Deletes every prefixed response key in Redis, then the local copies, before
            // publishing the new era.
            rawCache.clear();
            responsesCache.invalidateAll();
            setEra(System.currentTimeMillis());
        } finally {
            eraLock.unlock();
        }
    }

    protected void setEra(long millis) {
        // A null duration writes the era with no expiry; its key lacks the response prefix, so
        // clearing responses leaves it in place.
        this.cacheValueRaw(ERA_VALUE, BigInteger.valueOf(millis).toByteArray(), null);
    }

    protected byte[] serializeCacheValue(Serializable value) {
        // Null is rejected rather than stored; any stream failure is logged and rethrown as
        // IllegalArgumentException with the same message.
        if (value == null) {
            throw new IllegalArgumentException("Not nullable!");
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try (ObjectOutputStream objectStream = new ObjectOutputStream(out)) {
                objectStream.writeObject(value);
            } catch (IOException ex) {
                this.logger.error(ex.getMessage(), ex);
                throw new IllegalArgumentException(ex.getMessage());
            }

            // Read only after the try block has closed the stream, so all buffered object data has
            // been flushed into out.
            return out.toByteArray();
        }
    }

    protected <T> T deserializeCacheValue(byte[] bytes) {
        // Null input means the key was absent in Redis and passes through as null; the cast to T
        // is unchecked, so a wrong type fails only where the result is used.
        if (bytes == null) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);

        try (ObjectInputStream objectStream = new ObjectInputStream(in)) {
            return (T) objectStream.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            this.logger.error(ex.getMessage(), ex);
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    protected void evict(Object key) {
        // Goes through serializeCacheKey, so eviction hits the same Redis key that puts and
        // lookups use.
        cacheWriter.remove(groupName, serializeCacheKey(key.toString()));
    }

    protected String getStringValue(String key) {
        byte[] bytes = lookupRaw(key);
        // Strings are stored as UTF-8 bytes by cacheStringValue and decoded the same way here.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    protected void cacheStringValue(String key, String value, Duration duration) {
        cacheValueRaw(key, value.getBytes(StandardCharsets.UTF_8), duration);
    }

    protected void cacheValueRaw(String key, byte[] value, Duration duration) {
        cacheWriter.put(groupName, serializeCacheKey(key), value, duration);
    }

    protected byte[] lookupRaw(Object key) {
        return this.cacheWriter.get(groupName, serializeCacheKey(key.toString()));
    }

    protected byte[] serializeCacheKey(String cacheKey) {
        // Example: with group name G and key K the Redis key is the UTF-8 encoding of G + '₸' + K,
        // memoized in cacheKeys.
        return cacheKeys.computeIfAbsent(cacheKey, k -> (groupName + '₸' + cacheKey).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void existsToken(String token) throws CredentialNotFoundException {
        // A locally remembered rejection fails fast without a Redis call.
        if (oauthInvalidTokensCache.getIfPresent(token) != null) {
            throw new CredentialNotFoundException();
        }
        if (!oauthTokensValid.containsKey(token)) {
            // Only misses are remembered; known tokens are rechecked in Redis on every call
            // through containsKey, which bypasses localRoutingCache.
            oauthInvalidTokensCache.put(token, "");
            throw new CredentialNotFoundException();
        }
    }

    @Override
    public String getSavedToken() {
        return oauthTokens.get(CURRENT_TOKEN);
    }

    @Override
    public String saveToken(String token) {
        String base64Token = encodeToken(token);
        // Same two writes as the other variants; the two Redis maps apply their 61- and 60-minute
        // TTLs.
        oauthTokensValid.put(token, "");
        // A rejection remembered before the token was saved no longer holds.
        oauthInvalidTokensCache.invalidate(token);
        oauthTokens.put(CURRENT_TOKEN, base64Token);
        return base64Token;
    }

    /**
     * Partial Map over the Redis writer: lookups and writes by key work, while operations that
     * need the whole key set throw IllegalCallerException. Subclasses choose the value type and,
     * through getThisCacheKey, how a logical key maps to a Redis key.
     */
    protected abstract class RedisMap<T> implements Map<String, T> {

        /**
         * TTL applied to every put a subclass makes.
         */
        protected final Duration duration;

        protected RedisMap(long minutes) {
            this.duration = Duration.ofMinutes(minutes);
        }

        @Override
        public boolean containsKey(Object key) {
            // Checks Redis directly, never the local routing cache.
            return lookupRaw(getThisCacheKey(key)) != null;
        }

        @Override
        public T remove(Object key) {
            // Removal never reports the previous value; the result is always null. The local copy
            // goes too, so this instance does not keep routing to the removed value.
            ProxyMappingsRedisCloud.this.evict(getThisCacheKey(key));
            ProxyMappingsRedisCloud.this.localRoutingCache.invalidate(getThisCacheKey(key));
            return null;
        }

        @Override
        public void putAll(Map<? extends String, ? extends T> map) {
            // Delegates to put for each entry, so every write gets this map's TTL.
            map.entrySet().stream().forEach(en -> put(en.getKey(), en.getValue()));
        }

        protected String getThisCacheKey(Object key) {
            return key.toString();
        }

        @Override
        public int size() {
            throw new IllegalCallerException();
        }

        @Override
        public boolean isEmpty() {
            throw new IllegalCallerException();
        }

        @Override
        public boolean containsValue(Object value) {
            throw new IllegalCallerException();
        }

        @Override
        public Set<String> keySet() {
            throw new IllegalCallerException();
        }

        @Override
        public Collection<T> values() {
            throw new IllegalCallerException();
        }

        @Override
        public Set<Entry<String, T>> entrySet() {
            throw new IllegalCallerException();
        }
    }

    protected class RedisCacheMap extends RedisMap<String> {

        protected RedisCacheMap(long minutes) {
            super(minutes);
        }

        @Override
        public String get(Object key) {
            String cachekey = getThisCacheKey(key);
            // A Redis miss is cached as an empty Optional for five minutes, so a value put on
            // another instance can stay unseen here until then; localRoutingCache is shared by all
            // RedisCacheMap instances and keyed by the plain key.
            return localRoutingCache.get(cachekey, k -> Optional.ofNullable(ProxyMappingsRedisCloud.this.getStringValue(cachekey))).orElse(null);
        }

        @Override
        public String put(String key, String value) {
            ProxyMappingsRedisCloud.this.cacheStringValue(getThisCacheKey(key), value, this.duration);
            // Drops the local copy so this instance rereads the new value on its next get.
            ProxyMappingsRedisCloud.this.localRoutingCache.invalidate(key);
            return null;
        }

        @Override
        public void clear() {
            throw new IllegalCallerException();
        }
    }

    protected class RedisRawCacheMap extends RedisMap<byte[]> {

        /**
         * Memo from logical key to its prefixed form, expiring 1560 minutes after computation;
         * clear empties it together with the Redis entries.
         */
        private final Map<Object, String> rawKeys;

        protected RedisRawCacheMap(long minutes) {
            super(minutes);
            com.github.benmanes.caffeine.cache.Cache<Object, String> caffeine = Caffeine.newBuilder().expireAfterWrite(1560L, TimeUnit.MINUTES).build();
            rawKeys = caffeine.asMap();
        }

        @Override
        public byte[] get(Object key) {
            return lookupRaw(getThisCacheKey(key));
        }

        @Override
        public byte[] put(String key, byte[] value) {
            ProxyMappingsRedisCloud.this.cacheValueRaw(getThisCacheKey(key), value, this.duration);
            return null;
        }

        @Override
        public void clear() {
            // The pattern is groupName + '₸' + '→RAW←*', so clean deletes every response entry of
            // this group and no unprefixed key such as the era.
            ProxyMappingsRedisCloud.this.cacheWriter.clean(ProxyMappingsRedisCloud.this.groupName, serializeCacheKey(getThisCacheKey("*")));
            rawKeys.clear();
        }

        @Override
        protected String getThisCacheKey(Object key) {
            // Every response key gets the →RAW← prefix, e.g. key q becomes →RAW←q, which lets
            // clear match all of them with one pattern.
            return rawKeys.computeIfAbsent(key, k -> ("→RAW←" + key));
        }
    }
}
