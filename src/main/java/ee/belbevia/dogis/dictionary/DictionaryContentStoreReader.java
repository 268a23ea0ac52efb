/*
 * Fetches one named dictionary as a JSON list from a content store over HTTP and watches the
 * store's metadata list for changes to that dictionary's timestamp. readDictionaryMetadata polls
 * the metadata at most once per minute. When the timestamp changes, it clears the inherited
 * dictionary reference. The inherited lock lets one thread do the fetch while concurrent callers
 * block until it finishes.
 */
package ee.belbevia.dogis.dictionary;

import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.model.DictionaryMetadata;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.web.client.RestTemplate;

/**
 * DictionaryContentStoreReader represents the JSON fetcher part of dictionary API
 * 
 * Dictionaries are residing in external contentstore service and get cached on metadata timestamp change
 * 
 *
 */
public class DictionaryContentStoreReader extends DictionaryReader {
	private static final String ERRMESSAGE = "URI: {} {}";
	
	/**
	 * Sixty seconds, in milliseconds, between metadata checks.
	 */
	private static final long CACHETIMEOUT = 60 * 1000;
	
	private final Logger logger = LoggerFactory.getLogger(DictionaryContentStoreReader.class);
	
	private final RestTemplate restTemplate;
	private final JsonParserService parser;
	
	private final String dictionaryName;
	private final URI dictionaryUri;
	private final URI metaUri;
	
	/**
	 * Epoch millis until which the last metadata check counts as current; starting at 0 makes the
	 * first call fetch.
	 */
	protected final AtomicLong validTo = new AtomicLong();
	
	/**
	 * Last timestamp seen for this dictionary; it starts null, so the first non-null timestamp
	 * counts as a change.
	 */
	protected String timestamp;
	
	/**
	 * Initialize contentstore reader with connection point
	 * 
	 * @param dictionaryUrl base URI of contentstore
	 */
	public DictionaryContentStoreReader(RestTemplate restTemplate, JsonParserService parser, String dictionaryUrl, String dictionaryName) {
		this.restTemplate = restTemplate;
		this.parser = parser;
		// The metadata endpoint lists every dictionary, while dictionaryUri addresses only this
		// one; normalize collapses dot segments in the joined path.
		this.metaUri = URI.create(dictionaryUrl + "/dictionaries").normalize();
		this.dictionaryUri = URI.create(dictionaryUrl + "/dictionary/" + dictionaryName).normalize();
		this.dictionaryName = dictionaryName;
		
		logger.info("Initiated from {}", dictionaryUri);
	}
	
	/**
	 * Read dictionary from source
	 * 
	 * Read dictionary content from JSON
	 * @return list with parsed JSON content
	 */
	@Override
	@SuppressWarnings({ "unchecked", "exports" })
	protected List<Object> readDictionaryFromSource()
			throws ManagedServerException {		
		Resource resource = getResource(dictionaryUri);
		if (resource != null) {
			// The borrowed buffer is handed to the parser and always pushed back in the finally
			// block, even when parsing fails.
			final StringBuilder sb = CommonUtils.popBuffer();
			try (final Reader rd =  new BufferedReader(
					new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
				return parser.parseJsonList(rd, sb);
			} catch (final Exception ex) {
				logger.error(ERRMESSAGE, dictionaryUri, ex.getMessage(), ex);
				throw new ManagedServerException(ex.getMessage());						
			} finally {
				CommonUtils.push(sb);
			}
		}
		// A malformed URI yields an empty list instead of an exception.
		return List.of();
	}
	
	/**
	 * Validate contentstore metadata
	 * 
	 * Fetch contentstore metadata and reload dictionary if timestamp differs
	 */
	@Override
	protected void readDictionaryMetadata() throws ManagedServerException {
		// Example: a check at time t sets validTo to t + 60000, so calls before that skip the
		// network entirely.
		if (validTo.get() < System.currentTimeMillis()) {
			// Only the thread winning tryLock fetches; the others go to the blocking branch.
			if (lock.tryLock()) {
				try {
					final DictionaryMetadata[] metas = restTemplate.getForObject(metaUri, DictionaryMetadata[].class);
					// The first entry whose name matches is used; a missing entry becomes an
					// IOException that the catch rethrows as ManagedServerException.
					final DictionaryMetadata meta = Arrays.stream(metas)
							.filter(m -> dictionaryName.equals(m.getName())).findFirst()
							.orElseThrow(() -> new IOException("Dictionary meta not found"));
					if (!Objects.equals(timestamp, meta.getTimestamp())) {
						timestamp = meta.getTimestamp();
						dictionary.set(null);
					}
				} catch (final Exception ex) {
					logger.error(ERRMESSAGE, metaUri, ex.getMessage(), ex);
					throw new ManagedServerException(ex.getMessage());	
				} finally {
					// Update timeout even when the fetch failed
					validTo.set(System.currentTimeMillis() + CACHETIMEOUT);					
					lock.unlock();
				}
			} else {
				// Wait for the running metadata refresh to finish
				lock.lock();
				// The waiting thread does not fetch again, because validTo was already advanced by
				// the refreshing thread.
				lock.unlock();
			}
		}

	}
	
	/**
	 * Returns null on a malformed URI, which readDictionaryFromSource checks for.
	 */
	protected Resource getResource(URI resourceUri) {
		try {
			return new UrlResource(resourceUri);
		} catch (MalformedURLException ex) {
			logger.error(ERRMESSAGE, resourceUri, ex.getMessage(), ex);
			return null;
		}
	}
}
