/*
 * Reads one named dictionary from a remote service: the entry list from <url>/dictionary/<name>,
 * and the metadata list from <url>/dictionaries for change detection. readDictionaryMetadata
 * checks at most once a minute. It uses the inherited lock so that one thread fetches while the
 * others wait. When the named entry's timestamp differs from the last one seen, it sets the
 * inherited dictionary reference to null.
 */
package ee.belbevia.dogis.proxy.config;

import ee.belbevia.dogis.dictionary.DictionaryReader;
import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.model.DictionaryMetadata;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Spring Content store
 */
public class DictionaryContentStoreReader extends DictionaryReader {

    private static final String ERRMESSAGE = "URI: {} {}"; //NOSONAR
    /**
     * Milliseconds between metadata checks, counted from the end of each check whether it
     * succeeded or failed.
     */
    private static final long CACHETIMEOUT = 60_000L;

    private final Logger logger = LoggerFactory.getLogger(DictionaryContentStoreReader.class);

    private final RestTemplate restTemplate;
    private final String dictionaryName;
    private final URI dictionaryUri;
    private final URI metaUri;

    protected final AtomicLong validTo = new AtomicLong();
    /**
     * Null before the first check, so the first successful check always clears dictionary.
     */
    protected String timestamp;

    public DictionaryContentStoreReader(RestTemplate restTemplate, String dictionaryUrl, String dictionaryName) {
        this.restTemplate = restTemplate;
        this.metaUri = URI.create(dictionaryUrl + "/dictionaries").normalize();
        this.dictionaryUri = URI.create(dictionaryUrl + "/dictionary/" + dictionaryName).normalize();
        this.dictionaryName = dictionaryName;
        this.logger.info("Initiated from {}", dictionaryUri);
    }

    protected List<Object> readDictionaryFromSource()
            throws ManagedServerException {
        try {
            var list = restTemplate.getForObject(dictionaryUri, List.class);
            // A null body becomes an empty list; any error is logged and raised as
            // ManagedServerException.
            return list == null ? List.of() : list;
        } catch (Exception ex) {
            logger.error(ERRMESSAGE, dictionaryUri, ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
    }

    protected void readDictionaryMetadata() throws ManagedServerException {
        if (validTo.get() < System.currentTimeMillis()) {
            if (lock.tryLock()) {
                try {
                    var metas = restTemplate.getForObject(metaUri, DictionaryMetadata[].class);
                    var meta = Arrays.stream(metas).filter(m -> dictionaryName.equals(m.name())).findFirst()
                            .orElseThrow(() -> new IOException("Dictionary meta not found"));
                    if (!Objects.equals(timestamp, meta.timestamp())) {
                        timestamp = meta.timestamp();
                        dictionary.set(null);
                    }
                } catch (Exception ex) {
                    logger.error(ERRMESSAGE, metaUri, ex.getMessage(), ex);
                    throw new ManagedServerException(ex.getMessage());
                } finally {
                    // Runs even on failure, so a failing service is asked again only after a
                    // minute, and the lock is always released.
                    validTo.set(System.currentTimeMillis() + CACHETIMEOUT);
                    lock.unlock();
                }
            } else {
                // another thread is refreshing; wait for it to finish
                lock.lock();
                // Released at once; this thread does not recheck, because the refreshing thread
                // has already moved validTo forward.
                lock.unlock();
            }
        }
    }

}
