/*
 * Downloads data from a WFS endpoint into temp files and hands those files to per-format
 * converters. getUri first checks that the ogr2ogr path was found at startup, then asks the client
 * filter to decode the configured address. The caller's request is sent and the reply is streamed
 * into a temp file. checkException then inspects the start of that file and either accepts it,
 * throws 400 with the WFS exception text, or throws 204. Output formats parsed from capabilities
 * replies are cached per URL, and the cache is emptied whenever the era reported by the shared
 * mappings cache changes.
 */
package ee.belbevia.dogis.proxy.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.export.ExportOutputTypeProvider;
import ee.belbevia.dogis.proxy.export.ExportType;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.TempFilesUtils;

import jakarta.servlet.http.HttpSession;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.net.URIBuilder;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Service to retrieve GetFeature from WFS and transform the response into export formats
 * 
 */
@Service
@ConditionalOnProperty(name = "application.export.GDAL.ogr2ogr")
public class ExportService {
	/**
	 * XPath for the name attribute, used by findNodes to match Operation and Parameter elements by
	 * their name value rather than by element name.
	 */
	private static final String AT_NAME = "@name";

	/**
	 * Matched as an element name in WFS 1.0 capabilities and as a name attribute value in 1.1 and
	 * 2.0.
	 */
	protected static final String GET_FEATURE = "GetFeature";
	  
	/**
	 * Message thrown as 500 when an exception report holds no text that can be located.
	 */
	static final String UNSPECIFIED_WFS_EXCEPTION = "Unspecified WFS exception";

	/**
	 *	@return the gdalUrl after configuration initialization
	 */
	Path getGdalUrl() {
		return gdalUrl;
	}

	private final Logger logger = LoggerFactory.getLogger(ExportService.class);
	
	/**
	 * path to gdal, null if tools not available
	 */
    private final Path gdalUrl;
    
	private final ConfigurationClientFilter urldecoder;
	
	private final HttpClientService httpService;

	private final TempFilesUtils tempFiles;

	/**
	 * export formats array enumerated in ExportType
	 */
	private final ExportType[] formats;
	
	/**
	 * Source of the era number that decides when cached capabilities are stale.
	 */
	private final ProxyMappingsCache cache;

	/**
	 * Guava cache for wfs capabilities responses
	 */
	private final Cache<String, List<String>> capabilitiesCache;
	
	/**
	 * modification number for cache
	 */
	private final AtomicLong era;
	
	/**
	 * A blank path aborts bean creation, while a path to a missing file keeps the bean alive with
	 * gdalUrl, era and capabilitiesCache null and no formats, so every request later fails in
	 * getUri with 500.
	 */
	public ExportService(@Value("${application.export.GDAL.ogr2ogr}") final String gdalPath, 
			@Value("${application.export.formats:}") final String formatsList, 
			final ConfigurationClientFilter urldecoder,
			final HttpClientService httpService,
			final TempFilesUtils tempFiles,
			final ProxyMappingsCache cache) {

		if (StringUtils.isBlank(gdalPath)) {
			gdalUrl = null;
			
			// startup failure
			throw new NullPointerException("Missing path to GDAL ogr2ogr");
		}
		
		Path path = Paths.get(gdalPath);
		this.cache = cache;

		if (path.toFile().exists()) {
			gdalUrl = path.normalize();
			era = new AtomicLong(cache.getEra());
			// Holds at most 100 WFS URLs, and each entry is dropped 23 hours after it was loaded.
			capabilitiesCache = CacheBuilder.newBuilder()
					.maximumSize(100L)
					.expireAfterWrite(23L, TimeUnit.HOURS)
					.build();
			
			if (StringUtils.isBlank(formatsList)) {
				formats = ExportType.values();
			}
			else {
				// formats can only be enumerated in properties
				// to be used as prefilter
				String[] values = CommonUtils.split(formatsList, ',');
				formats = new ExportType[values.length];
				for (int i = 0; i < values.length; i++) {
					// Each listed name must match an ExportType constant, otherwise valueOf throws
					// and construction fails; for example "A,B" yields two entries in that order.
					formats[i] = ExportType.valueOf(values[i]);
				}
			}
		}
		else {
			formats = new ExportType[] {};
			era = null;
			capabilitiesCache = null;
			gdalUrl = null;
			
			// do not fail startup
			logger.warn("GDAL ogr2ogr file {}' not found", path);
		}

		this.urldecoder = urldecoder;
		this.httpService = httpService;
		this.tempFiles = tempFiles;
	}

	/**
	 * @return the formats list bean
	 */
	public ExportType[] getExportFormats() {
	    // Returns the internal array itself, so a caller that changes an element changes what
	    // every later caller sees.
	    return formats;
	}
	
	
	/**
	 * Get list of supported formats
	 * from WFS downloadable formats
	 * 
	 * @param wfsUrl
	 * @param session 
	 * @return List of formats
	 */
	protected List<String> getFormats(final String wfsUrl, final HttpSession session) throws HttpStatusException {
		
		// Without GDAL there is no cache; getCapabilities then fails in getUri with 500.
		if (capabilitiesCache == null) {
			return getCapabilities(wfsUrl, session);
		}
		// Runs before the lookup so that entries loaded under an older era are flushed first.
		probeResponseCacheEra();
		
		try {
			// On a miss Guava runs getCapabilities and wraps anything it throws in
			// ExecutionException, so a 400 or 204 from checkException reaches the caller as 500
			// with the cause's message.
			return capabilitiesCache.get(wfsUrl, () -> getCapabilities(wfsUrl, session));

		} catch (ExecutionException ex) {
			logger.error(ex.getCause().getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getCause().getMessage());
		}
	}

	/**
	 * Get list of supported downloadable formats for one WFS
	 * 
	 * @param wfsUrl
	 * @param session 
	 * @return List of available download formats
	 */
	protected List<String> getCapabilities(final String wfsUrl, final HttpSession session) throws HttpStatusException {
		// Also enforces the GDAL check and host decoding before any request is built.
		URI uri = getUri(wfsUrl, session);

		URI requestUri;

		try {
			// Appends service=WFS and request=GetCapabilities to whatever query the decoded URL
			// already carries, and is used only to compute the final URI.
			requestUri = ClassicRequestBuilder.create("GET")
					.setUri(uri.toString())
					.addParameter("service", "WFS")
					.addParameter("request", "GetCapabilities")
					.build()
					.getUri();

		} catch (URISyntaxException e) {
			logger.error(e.getMessage(), e);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
		HttpRequest get = HttpRequest.newBuilder(requestUri).GET().build();
		Path response;
			
		try {
			// The temp file is not deleted by this method and stays in the directory given by
			// tempFiles.
			response = Files.createTempFile(tempFiles.getTempPath(), "wfs-", ".xml");
			
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(response, StandardOpenOption.CREATE))) {
			httpService.executeJdkRequest(get, out);

		} catch (HttpStatusException ex) {
			// Rethrown as is so the status chosen by the HTTP service is kept rather than turned
			// into 500.
			throw ex;

		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}

		// Rejects exception reports and empty replies before any XML parsing.
		checkException(response);

		List<String> types = null;
		
		try {
			// doctype declarations are rejected
			SAXReader reader = new SAXReader();
			// Any capabilities document that carries a DOCTYPE fails to parse and ends as 500, so
			// no entities can be declared in it.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			Document document = reader.read(response.toFile());
			
			types = readFormats(document.getRootElement());
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		
		return types;
	}

	/** 
	 * extract supported formats
	 * @param root capabilities document XML top-level node
	 * @return list of supported formats
	 */
	protected List<String> readFormats(final Element root) {
		// The version attribute selects the document layout, and a blank or unrecognised version
		// gives an empty list.
		final String version = root.valueOf("@version"); 
		
		if (StringUtils.isBlank(version)) {
			return List.of();
		}
		
		// In WFS 1.0 the formats are the names of child elements under
		// Capability/Request/GetFeature/ResultFormat, so ResultFormat with children GML2 and GML3
		// gives ["GML2", "GML3"]; only the first ResultFormat found is used.
		if (version.startsWith("1.0.")) {
			List<Node> nodes = root.selectNodes("*");
			
			for (final Node el : nodes) {
				if ("Capability".equals(el.getName())) {
					List<Node> cap = el.selectNodes("*");
					
					for (final Node ca : cap) {
						if ("Request".equals(ca.getName())) {
							List<Node> req = ca.selectNodes("*");
							
							for (final Node re : req) {
								if (GET_FEATURE.equals(re.getName())) {
									List<Node> get = re.selectNodes("*");
									
									for (final Node ge : get) {
										if ("ResultFormat".equals(ge.getName())) {
											List<Node> fms = ge.selectNodes("*");
											
											return fms.stream()
												.map(Node::getName)
												.toList();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		else if (version.startsWith("1.1.")) {
			return findNodes(root, true);
		}
		else if (version.startsWith("2.0.")) {
			return findNodes(root, false);
		}
		
		return List.of();
	}
	
	/**
	 * Find WFS1.1 or WFS2.0 outputFormat value nodes
	 * @param root
	 * @param is11 WFS 1.1 or 2.0
	 * @return list of format values 
	 */
	protected List<String> findNodes(final Element root, final boolean is11) {
		// Walks OperationsMetadata, then the operation named GetFeature, then its parameter named
		// outputFormat, and returns from the first match.
		List<Node> nodes = root.selectNodes("*");
		
		for (final Node el : nodes) {
			if ("OperationsMetadata".equals(el.getName())) {
				List<Node> cap = el.selectNodes("*");
				
				for (final Node ca : cap) {
					if (GET_FEATURE.equals(ca.valueOf(AT_NAME))) {
						List<Node> req = ca.selectNodes("*");
						
						for (final Node re : req) {
							if ("outputFormat".equals(re.valueOf(AT_NAME))) {
								List<Node> get = re.selectNodes("*");
								
								// In 1.1 the string value of every child of the parameter is taken
								// whatever its element name, so a child Value holding "text/xml"
								// gives "text/xml".
								if (is11) {
									return get.stream()
											.map(Node::getStringValue)
											.toList();
								}
								
								// In 2.0 the values sit one level deeper, under AllowedValues.
								for (final Node ge : get) {
									if ("AllowedValues".equals(ge.getName())) {
										List<Node> values = ge.selectNodes("*");
										
										return values.stream()
												.map(Node::getStringValue)
												.toList();
									}
								}
							}
						}
					}
				}
			}
		}

		// Empty when any step of the path is missing.
		return List.of();
	}

	/**
	 * Generate download result
	 * 
	 * @param export metadata
	 * @param wfsResult WFS result 
	 * @param type the type to process
	 * @param epsg to transform to
	 * @return export
	 */
	public Path getExportedFeatures(final Map<String, Object> export, final Path wfsResult, final ExportType type, final String epsg)
	        throws HttpStatusException {
		
		// The chosen ExportType supplies the converter; a ManagedException keeps its message
		// without being logged, and anything else is logged and reported as 500.
		final ExportOutputTypeProvider producer = type.getOutputTypeProvider();
		
		try {
			return producer.convertToResult(export, wfsResult, epsg);
		}
		catch (ManagedException ex) {
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	/**
	 * Download WFS data
	 * 
	 * @param wfsUrl
	 * @param wfsRequest
	 * @param session
	 * @return path to downloaded WFS data
	 * @throws HttpStatusException
	 */
	public Path getWfsData(final String wfsUrl, final String wfsRequest, final HttpSession session) 
	        throws HttpStatusException {
		
		// Fails with 500 before any network call when GDAL is missing.
		URI uri = getUri(wfsUrl, session);

		// The caller's request body is sent unchanged as UTF-8 XML.
		HttpRequest post = HttpRequest.newBuilder(uri)
				.POST(HttpRequest.BodyPublishers.ofString(wfsRequest, StandardCharsets.UTF_8))
				.header("Content-Type", "text/xml")
				.build();

		Path response;
			
		try {
			// The returned file belongs to the caller, which can pass it on to
			// getExportedFeatures.
			response = Files.createTempFile(tempFiles.getTempPath(), "wfs-", ".gml");
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		
		try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(response, StandardOpenOption.CREATE))) {			
			httpService.executeJdkRequest(post, out);

		} catch (HttpStatusException ex) {
			throw ex;

		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}

		checkException(response);
		
		return response;
	}

	/**
	 * Get URI after checking gdal
	 * @param wfsUrl
	 * @param session
	 * @return resolved WFS uri 
	 */
	protected URI getUri(final String wfsUrl, final HttpSession session) throws HttpStatusException {
		// here GDAL tools are surely needed
		if (gdalUrl == null) {
			// The message text is a key rather than readable text, and the same key is used for a
			// bad URL below.
			logger.warn("Missing or invalid path to GDAL ogr2ogr{}", "!");
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error");
		}
		String url = decodeWfsUrl(wfsUrl, session);
		
		try {
			// A decoded address that cannot form a URI is logged and reported as the configuration
			// error key.
			return new URIBuilder(url).build();
		} catch (URISyntaxException ex) {
			logger.error("Invalid WFS url '{}'", url);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "exception.configuration.read.error");
		}
	}

	/**
	 * parse downloaded XML response to find exception, if any
	 * @param file
	 * @throws HttpStatusException WFS 1.x and 2.x exception reports as 400-Bad Request,
	 * otherwise unrecognized content as "No Content"
	 */
	protected void checkException(final Path file) throws HttpStatusException {
		// Only one read is done, so at most the first 4096 characters are inspected and markers
		// further into the file are never seen.
		final char[] buff = new char[4096];
		String xml;
		
		try (BufferedReader rd = Files.newBufferedReader(file)) {
			int len = rd.read(buff);
			// empty file reads as -1
			xml = len < 0 ? "" : String.copyValueOf(buff, 0, len);
		}
		catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}

		// A GetFeature reply containing "<wfs:member>" or "<gml:featureMember>" passes, as does
		// any capabilities document; the member markers need a namespace prefix before them.
		if (xml.contains("WFS_Capabilities")
				|| xml.contains(":member>") 
				|| xml.contains(":featureMembers>") 
				|| xml.contains(":featureMember>")) {

			// ok
		}
		else if (xml.contains("ServiceExceptionReport")) {
			//WFS1 exception
			throwWfs1Exception(xml);
		}
		else if (xml.contains("ExceptionReport")) {
			//WFS2 exception
			throwWfs2Exception(xml);
		}
		else {
			// Everything else, including an empty file, is reported as 204.
			logger.info("Empty response");
			throw new HttpStatusException(HttpStatus.NO_CONTENT, "Empty response");
		}
	}

	/**
	 * Process XML response that is WFS 1.x exception
	 * @param xml
	 * @throws HttpStatusException
	 */
	protected void throwWfs1Exception(final String xml) throws HttpStatusException {
		int bg = xml.indexOf("ServiceExceptionReport");
		// Moving one past the report name stops the next search from matching that same word
		// again, so it finds the child element; for example, in a report whose child
		// ServiceException holds "Bad layer" the message becomes "Bad layer".
		bg++;
		bg = xml.indexOf("ServiceException", bg);
		
		if (bg < 0) {
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, UNSPECIFIED_WFS_EXCEPTION);
		}

		// The message runs from just after the '>' that ends the start tag up to the next '<';
		// ++bg below skips the '>' itself.
		bg = xml.indexOf('>', bg);
		int end = xml.indexOf('<', bg);
	
		throw new HttpStatusException(HttpStatus.BAD_REQUEST, getWfsExceptionMessage(xml, ++bg, end));
	}
	
	/**
	 * Process XML response that is WFS 2.x exception
	 * @param xml
	 * @throws HttpStatusException
	 */
	protected void throwWfs2Exception(final String xml) throws HttpStatusException {
		// Prefers the ExceptionText content, so an ExceptionText element holding "Unknown type"
		// gives "Unknown type"; otherwise it falls back to the locator attribute.
		int bg = xml.indexOf("ExceptionText");
		int end;
		
		if (bg < 0) {
			bg = xml.indexOf("locator=\"");
			
			if (bg < 0) {
				throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, UNSPECIFIED_WFS_EXCEPTION);
			}

			// bg lands on the opening quote and end on the closing quote, so locator="typeName"
			// gives "typeName" once ++bg skips the quote.
			bg = xml.indexOf('\"', bg);
			end = xml.indexOf('\"', bg + 1);
		}
		else {
			bg = xml.indexOf('>', bg);
			end = xml.indexOf('<', bg);
		}

		throw new HttpStatusException(HttpStatus.BAD_REQUEST, getWfsExceptionMessage(xml, ++bg, end));
	}
	
	/**
	 * Get text message from WFS XML exception response
	 * @param xml
	 * @param bg
	 * @param end
	 * @return message
	 */
	protected String getWfsExceptionMessage(String xml, int bg, int end) {
		// With no closing delimiter in the buffer, the text runs to the end of what was read.
		if (end < 0) {
			end = xml.length();
		}
		
		// unescape message
		String msg = StringEscapeUtils.unescapeXml(xml.substring(bg, end));
		
		// cut the message from first linefeed or carriage return
		end = msg.indexOf('\r');
		
		if (end < 0) {
			end = msg.indexOf('\n');
		}
		
		return end < 0 ? msg : msg.substring(0, end);
	}

	/**
	 * decode WFS url after reading from configuration
	 * @param wfsUrl
	 * @param session 
	 * @return wfs url
	 * @throws HttpStatusException
	 */
	protected String decodeWfsUrl(final String wfsUrl, final HttpSession session) throws HttpStatusException {
		try {
			// Any ManagedException from the host decoder is reported to the client as 400 with its
			// message.
			return urldecoder.decodeHost(wfsUrl, session);			
		}
		catch (ManagedException ex) {
			throw new HttpStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
		}
	}

	/**
	 * update era from cache and flush capabilties cache
	 */
	protected void probeResponseCacheEra() {
		// When the era differs from the one last seen, every cached format list is discarded and
		// the new era is stored, so the next lookup asks the WFS again.
		long cacheEra = cache.getEra();
		
		if (era.get() != cacheEra) {
			capabilitiesCache.invalidateAll();
			era.set(cacheEra);
		}
	}
}
