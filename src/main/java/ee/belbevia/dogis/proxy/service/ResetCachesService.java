/*
 * Clears the proxy URL mappings, dictionary and configuration caches together, with repeated calls
 * throttled to at most one reset per five-minute window. The reset runs on a virtual-thread
 * executor, so clearCache returns before any cache is cleared.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.dictionary.DictionaryProvider;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.controller.BookmarkMetaController;
import ee.belbevia.dogis.utils.CommonUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResetCachesService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Holds the time in milliseconds before which further resets are ignored. It starts at 0, so
     * the first call always runs.
     */
    private final AtomicLong timeout = new AtomicLong();

    private final ProxyMappingsCache cache;
    private final ConfigurationManager configurationManager;
    private final DictionaryProvider dictionaryProvider;
    private final BookmarkMetaController bookmarkMetaController;
    private final ConfigurationService configurationService;

    protected ResetCachesService(ProxyMappingsCache cache,
                                 DictionaryProvider dictionaryProvider,
                                 ConfigurationManager configurationManager,
                                 @Autowired(required = false) BookmarkMetaController bookmarkMetaController,
                                 ConfigurationService configurationService) {
        this.cache = cache;
        this.configurationManager = configurationManager;
        this.dictionaryProvider = dictionaryProvider;
        this.bookmarkMetaController = bookmarkMetaController;
        this.configurationService = configurationService;
    }

    public void clearCache() {
        final long now = System.currentTimeMillis();
        // Every call, including an ignored one, moves the window five minutes past its own time.
        // Calls that keep arriving less than five minutes apart therefore keep postponing the next
        // reset.
        final long last = timeout.getAndSet(now + 300000L);
        if (last < now) {
            // at most one reset per five minutes
            CommonUtils.getVirtualExecutor().execute(() -> {
                // The proxy mappings get a new era first, then the dictionary, the configuration
                // manager and the configuration service are cleared.
                logger.info("Proxy cache reset");
                cache.setNewEra();
                dictionaryProvider.clearCache();
                configurationManager.clearCache();
                configurationService.clearCache();
                // The bookmark controller is an optional dependency and is cleared only when that
                // bean exists.
                if (bookmarkMetaController != null) {
                    bookmarkMetaController.clearCache();
                }
            });
        } else {
            logger.warn("Ignore cache reset");
        }
    }

}
