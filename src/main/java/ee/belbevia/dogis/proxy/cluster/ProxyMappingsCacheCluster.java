/*
 * Backs the proxy mapping cache with Hazelcast distributed maps, so cluster members share the URL
 * mappings, the key mappings and one era value. After construction, initiated writes a fixed entry
 * into both mapping maps and seeds the era from the clock when none is stored. The era sits under
 * a single key in its own map and is read and written under a lock that only orders threads within
 * this process.
 */
package ee.belbevia.dogis.proxy.cluster;

import com.hazelcast.core.HazelcastInstance;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Registered only when Hazelcast is on the classpath.
 */
@ConditionalOnClass(HazelcastInstance.class)
@Component
public class ProxyMappingsCacheCluster implements ProxyMappingsCache {

	private final static String URLS_MAPPER_MAP = "ProxyHostMapper@URLS";
	private final static String KEYS_MAPPER_MAP = "ProxyHostMapper@KEYS";
	
    private final Logger logger = LoggerFactory.getLogger(ProxyMappingsCacheCluster.class);
	private final HazelcastInstance hazel;
	private final Lock eraLock = new ReentrantLock();

	ProxyMappingsCacheCluster(final HazelcastInstance hazel) {
		this.hazel = hazel;
		logger.info("Initiated");
	}

	@PostConstruct
	protected void initiated() {
		this.getAnonymousRemoteUrlToProxyUrlMap().put("A:N:O:N:Y:M:O:U:S-C:A:C:H:E", "");
		this.getAnonymousProxyKeyToRemoteUrlMap().put("A:N:O:N:Y:M:O:U:S-C:A:C:H:E", "");
		this.logger.info("Persistent Cache Cluster initiated");
		// getEra reports 0 when no value is stored, so an era already held by the cluster is kept
		// rather than overwritten.
		if (this.getEra() == 0) {
			setEra(System.currentTimeMillis());
		}
	}

	@Override
	public Map<String, String> getAnonymousRemoteUrlToProxyUrlMap() {
		return hazel.getMap(URLS_MAPPER_MAP);
	}

	@Override
	public Map<String, String> getAnonymousProxyKeyToRemoteUrlMap() {
		return hazel.getMap(KEYS_MAPPER_MAP);
	}

	@Override
	public long getEra() {
		eraLock.lock();
		try {
			final Long era = (Long) hazel.getMap("ERA:HOLDER").get("ERA:VALUE");
			return era == null ? 0 : era.longValue();
		} finally {
			eraLock.unlock();
		}
	}

	public void setEra(long newEra) {
		eraLock.lock();
		try {
			hazel.getMap("ERA:HOLDER").set("ERA:VALUE", newEra);
		} finally {
			eraLock.unlock();
		}
	}
}
