/*
 * Forwards an incoming servlet request to a remote host and streams the reply back, with headers,
 * cookies and redirects rewritten to point through the proxy. The remote host comes from a mod URL
 * in DogisContextHolder or from a proxy key looked up in ProxyMappingsCache. proxy is the entry
 * point: it builds the full upstream query URI, then either replays a cached response or calls
 * doProxy, which builds and runs the HttpClient request and maps failures to HTTP status
 * exceptions. XML bodies pass through filterResponse, whose raw bytes may be cached under the
 * query URI and are filtered again for the current session on later hits. Byte buffers are
 * borrowed from ProxyServiceHelper's pool and returned in finally blocks; one client and one map
 * of Basic auth values are shared by all requests.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.DogisContextHolder;
import ee.belbevia.dogis.config.CloseableHttpClientProvider;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.controller.ModController;
import ee.belbevia.dogis.proxy.model.CachedResponse;
import ee.belbevia.dogis.proxy.utils.FilterXml;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.utils.URIUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

/**
 * Spring keeps one instance, so the HTTP client and the credentials map built here are shared by
 * all concurrent requests.
 */
@Service
public class ProxyService 
{		
	private final Logger logger = LoggerFactory.getLogger(ProxyService.class);
	
	private static final String MAX_AGE_0 		= "max-age=0";
	
	/**
	 * Passed as pool limits to CloseableHttpClientProvider when the shared client is built in the
	 * constructor.
	 */
	private static final int MAX_TOTAL 			= 2000;
	
	private static final int MAXP_PERROUTE 		= 500;
	
	/**
	 * Used both for the shared client's connection settings and for the POST request config, so
	 * one change affects both.
	 */
	private static final int PROXY_CONNECTIONTIMEOUT = 5000;
	
	/**
	 * Filled in the static block through the same getLowercase call that addResponseHeader applies
	 * to upstream header names, so the equals checks there line up.
	 */
	private static final String HEADER_SETCOOKIE;
	private static final String HEADER_SETCOOKIE2;
	private static final String HEADER_LOCATION;
	private static final String HEADER_EXPIRES;	
	
	/** Kokku pandud koos mitu kasutatakse http proxy puhul
	 *  'hop-by-hop' headereid mida me vahele läbi ei lase.			 */
	static final Set<String> HOP_HEADERS;
	static {
		String[] headers = new String[] {
				"Accept-Encoding",
				"Access-Control-Allow-Origin",
				"Access-Control-Allow-Headers",
				"Access-Control-Allow-Methods",
				"Access-Control-Allow-Credentials",
				"Authorization",
				"Connection",
				"Content-Length",
				"Host",				
		        "Proxy-Authenticate",
		        "Proxy-Authorization",
		        "Server",
		        "TE",
		        "Trailer",
		        "Transfer-Encoding",
		        "Upgrade",
		        "User-Agent",
		        "Via",
		        "WWW-Authenticate",
		        "X-Frame-Options",
		        "Keep-Alive",
		        "X-XSS-Protection",
		        "X-Content-Type-Options",
		        "X-Forwarded-For",
		        "X-Forwarded-Host",
		        "X-Forwarded-Proto",
		        "X-Forwarded-Server",
		        "Forwarded",
		        "X-DNS-Prefetch-Control",
		        "sec-ch-ua",
		        "sec-ch-ua-mobile",
		        "sec-ch-ua-platform",
		        "Sec-Fetch-Dest",
		        "Sec-Fetch-Mode",
		        "Sec-Fetch-Site",
		        "Sec-Fetch-User",
		        "Sec-WebSocket-Accept",
		        "Origin"
		};
		// Set.copyOf makes the set immutable. Each name goes through getLowercase, so the contains
		// check in addResponseHeader, which normalizes upstream names the same way, matches
		// whatever the spelling; there it decides which upstream response headers are dropped.
		HOP_HEADERS = Set.copyOf(Arrays.stream(headers).map(ProxyServiceHelper::getLowercase).collect(Collectors.toSet()));		
		HEADER_SETCOOKIE 	= ProxyServiceHelper.getLowercase("Set-Cookie");
		HEADER_SETCOOKIE2 	= ProxyServiceHelper.getLowercase("Set-Cookie2");
		HEADER_LOCATION 	= ProxyServiceHelper.getLowercase("Location");
		HEADER_EXPIRES 		= ProxyServiceHelper.getLowercase("Expires");
	}
	
	protected final ProxyMappingsCache cache;
	private final ProxyHostMapperService hostEncoder;
    /**
     * Ready Authorization values keyed by the route's user info; entries are added on first use
     * and never removed.
     */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
	private final CloseableHttpClient httpClient;
	/**
	 * Applied only to POST requests in doProxy; other methods run with the client's own settings.
	 */
	private final RequestConfig postRequestConfig;
	
	public ProxyService(ProxyMappingsCache cache, ProxyHostMapperService hostEncoder, CloseableHttpClientProvider httpClientProvider) {
		this.cache = cache;
		this.hostEncoder = hostEncoder;
		
		httpClient = httpClientProvider.getCloseableHttpClient(MAX_TOTAL, MAXP_PERROUTE, PROXY_CONNECTIONTIMEOUT, PROXY_CONNECTIONTIMEOUT, false);
		postRequestConfig = httpClientProvider.getRequestConfig(PROXY_CONNECTIONTIMEOUT, false);
	}	
	
	/**
	 * The returned client is the one every proxied request uses, so closing it would break doProxy
	 * for all callers.
	 */
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
			
	public void proxy(
			HttpMethod method
			, String pathString
			, String proxy
			, MultiValueMap<String, String> requestParams
			, HttpHeaders requestHeaders
			, HttpSession session
			, HttpServletRequest request
			, HttpServletResponse response)
		throws HttpStatusException, ManagedException {
		
		// request path lookup
		String modUrl = (String)DogisContextHolder.getNamedValue(ModController.class.getName());
        
		// A mod URL stored in DogisContextHolder under ModController's class name replaces the
		// session-based cache lookup entirely; a null route ends the request with 404.
		String route = modUrl == null ? cache.getRemoteUrlFromKey(proxy, session) : modUrl;		
        if (route == null) throw new Http404Exception(null);

		List<NameValuePair> queryParameters = ProxyServiceHelper.getQueryStringPairs(request.getQueryString());
        String queryUri = ProxyServiceHelper.getQuery(modUrl!=null ? modUrl : route, pathString, queryParameters);
		// The full query URI is the cache key; a hit skips the upstream call and replays the
		// stored body through responseFromCache.
		CachedResponse cached = cache.getCachedResponse(queryUri);
		if (cached == null) {
			doProxy(method, proxy, requestHeaders, session, request, response, requestParams, queryUri, route, modUrl, queryParameters);
		} else {
			responseFromCache(method, session, request, response, queryUri, cached, queryParameters);
		}			
	}
	
	protected void doProxy(
			HttpMethod method
			, String proxy
			, HttpHeaders requestHeaders
			, HttpSession session
			, HttpServletRequest request
			, HttpServletResponse response
			, MultiValueMap<String, String> requestParams
			, String queryUri
			, String route
			, String modUrl
			, List<NameValuePair> queryStringPairs) throws ManagedException, HttpStatusException {		
		
		// Used only to report elapsed milliseconds when a timeout is caught.
		long start = System.currentTimeMillis();
        
		URI requestUri;
        try {
        	// The builder serves only to parse queryUri into a URI; a syntax error is logged and
        	// surfaced as a 500.
        	requestUri = ClassicRequestBuilder.create("GET").setUri(queryUri).build().getUri();
        } catch (URISyntaxException e) {
        	logger.error("{}\n{}", queryUri, e.getMessage(), e);
        	throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal error");
        }

        
        ClassicHttpRequest proxyRequest;
		boolean isMultipart;
		// teisenda requestIds eri tüüpi requestiteks.		
		if ( MediaType.MULTIPART_FORM_DATA.isCompatibleWith(requestHeaders.getContentType()) ) {
			proxyRequest = ProxyServiceHelper.getMultipartProxyRequest(requestUri, request);
			isMultipart = true;
		} else {			
			isMultipart = false;
			if ( !MediaType.APPLICATION_FORM_URLENCODED.equals(requestHeaders.getContentType())
					&& (requestHeaders.containsKey("Content-Length") || requestHeaders.containsKey("Transfer-Encoding")) ) {
				proxyRequest = ProxyServiceHelper.getProxyRequest(method, requestUri, requestHeaders, request);
			} else {
				proxyRequest = ProxyServiceHelper.getProxyRequest(method, requestUri, requestParams);
			}
		}	
		// The same prefix renames upstream cookies in setResponseCookie, e.g. proxy "wms" turns
		// cookie "SID" into "wms_SID"; it goes to addRequestHeaders along with the OAuth token
		// from the request attribute.
		String cookiePrefix = proxy+"_";
		ProxyServiceHelper.addRequestHeaders(requestHeaders, proxyRequest, cookiePrefix, isMultipart, (String)request.getAttribute("DoGIS:OAuthToken"));

		URI routeUri;
		try {
        	// URI.create throws IllegalArgumentException on a malformed route, which is reported
        	// as a configuration error (500) rather than a client error.
        	routeUri = URI.create(route);
        } catch (IllegalArgumentException ex) {
            logger.error("{}\n{}", route, ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Configuration error");
        }        
		
        HttpHost httpHost = URIUtils.extractHost(routeUri);
        // setHeader replaces any Host value added by addRequestHeaders with the upstream host
        // name.
        proxyRequest.setHeader(HttpHeaders.HOST, httpHost.getHostName());
        if (modUrl != null) {
        	// marks requests made on behalf of a mod worker thread
			proxyRequest.setHeader("X-D6-ModWork", Thread.currentThread().getName());
        }
        
		HttpClientContext context = HttpClientContext.create();
		
		if (routeUri.getUserInfo() != null) {
			addAuthentication(routeUri, proxyRequest);
		}
		
		if (HttpMethod.POST == method) {
			context.setRequestConfig(postRequestConfig);
		}
		
		logger.info("{}", proxyRequest);
		// try-with-resources closes the upstream response, and with it the pooled connection,
		// after the body is streamed or an exception is thrown.
		try (ClassicHttpResponse proxyResponse = httpClient.executeOpen(httpHost, proxyRequest, context)) {
			int statusCode = proxyResponse.getCode();
			response.setStatus(statusCode);
			// Headers are copied before the body is written, because once the servlet output
			// commits the response, later headers are ignored.
			addResponseHeaders(proxyResponse, response, proxy, cookiePrefix, request.isSecure(), requestUri, session);
			if ( statusCode==HttpStatus.NOT_MODIFIED.value() ) {
				//A 304 response cannot contain a message-body
				response.setIntHeader(HttpHeaders.CONTENT_LENGTH, 0);
	        } else {
	        	writeResponse(method, session, request, response, queryUri, proxyResponse, queryStringPairs);
		    }
	    } catch (HttpHostConnectException ex) {
			logger.warn(ex.getMessage());
			Throwable exx = CommonUtils.getExceptionCause(ex);
			throw new HttpStatusException(HttpStatus.SERVICE_UNAVAILABLE, exx.getMessage());
		} catch (InterruptedIOException ex) {
			logger.warn("Timeout: {}ms {}: {}", Long.toString(System.currentTimeMillis()-start), method, queryUri);
			throw new HttpStatusException(HttpStatus.REQUEST_TIMEOUT, "Proxy timeout");
		} catch (IOException ex) {
			// Other I/O failures are not rethrown; handleIOException logs them and resets the
			// response unless the client simply disconnected.
			handleIOException(method, response, queryUri, ex);
		} catch (Exception ex) {
			logger.error("{} {}\n{}", method, queryUri, ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, CommonUtils.getExceptionCause(ex).getMessage());
	    }		
	}

	protected void addAuthentication(URI routeUri, ClassicHttpRequest proxyRequest) {
 		// computeIfAbsent builds the value once per distinct user info: the raw user:password text
 		// is Base64-encoded from UTF-8 and prefixed with "Basic ".
 		String authValue = credentials.computeIfAbsent(routeUri.getUserInfo(), k -> {
 			byte[] encodedAuth = Base64.getEncoder().encode(routeUri.getUserInfo().getBytes(StandardCharsets.UTF_8));
            return "Basic " + new String(encodedAuth, StandardCharsets.US_ASCII);
		});
		proxyRequest.addHeader(HttpHeaders.AUTHORIZATION, authValue);
	}

	protected void writeResponse(HttpMethod method, HttpSession session, HttpServletRequest request,
			HttpServletResponse response, String queryUri, ClassicHttpResponse proxyResponse, List<NameValuePair> queryStringPairs) throws IOException {
		HttpEntity entity = proxyResponse.getEntity();
		if (entity != null) {			
			String type = entity.getContentType()==null ? "": entity.getContentType();
			try (OutputStream out = getOutputStream(request, response, type)) {
				
				// filter xml response ===========================
				if (type.indexOf("xml", 5)>0) {
					CachedResponse toCache = null;
					try (InputStream in = entity.getContent()) {
						// collect=true lets the filter hand back a CachedResponse, which is
						// stamped with the full content type and stored under the query URI for
						// the next identical request.
						toCache = filterResponse(method, in, out, type, session, true, queryStringPairs);
					}
					if (toCache != null) {
						toCache.setContentType(type);
						cache.cacheResponse(queryUri, toCache);
					}
				} else {	
					try (InputStream in = entity.getContent()) {
						copyResponseEntity(in, out);
					}
				}
			}
		} else {
			// A missing entity, e.g. on a 204, still gets an explicit zero length.
			response.setIntHeader(HttpHeaders.CONTENT_LENGTH, 0);
		}
	}

	protected void responseFromCache(HttpMethod method, HttpSession session, HttpServletRequest request,
			HttpServletResponse response,
			final String queryUri, CachedResponse cached, List<NameValuePair> queryStringPairs) {		
		// Cached replies always carry max-age=0 and the stored ETag, so browsers revalidate each
		// time and get a bodiless 304 when their If-None-Match equals it.
		response.addHeader(HttpHeaders.CACHE_CONTROL, MAX_AGE_0);
		response.addHeader(HttpHeaders.ETAG, cached.getEtag());
		if (Objects.equals(request.getHeader(HttpHeaders.IF_NONE_MATCH), cached.getEtag())) {
			//A 304 response cannot contain a message-body
			response.setStatus(HttpStatus.NOT_MODIFIED.value());
		} else {
			response.setContentType(cached.getContentType());
			try (InputStream in = cached.getInputStream();					
				OutputStream out = getOutputStream(request, response, cached.getContentType())) {
					// The cache holds the raw upstream body, so it is filtered again here with the
					// current session and query pairs; collect=false keeps the replay from being
					// cached again.
					filterResponse(method, in, out, cached.getContentType(), session, false, queryStringPairs);
				} catch (IOException ex) {
					handleIOException(method, response, queryUri, ex);
				}
		}
	}

	/**
	 * @param request
	 * @param response
	 * @param contentType - cached.getContentType() või type
	 */
	protected OutputStream getOutputStream(HttpServletRequest request, HttpServletResponse response, String contentType)
			throws IOException {
		return CommonUtils.isGzipAccepted(request) 
				&& (contentType==null 
					|| contentType.startsWith("text/")
					|| contentType.startsWith("application/json")
					|| contentType.startsWith("application/javascript")
					|| contentType.contains("xml"))
				? CommonUtils.getGzipOutputstream(request, response, response.getOutputStream()) : response.getOutputStream();
	}

	protected void handleIOException(HttpMethod method, HttpServletResponse response, final String queryUri,
			IOException ex) {
		String exmessage = CommonUtils.getExceptionCause(ex).getMessage();
		// Client disconnects ("Connection reset by peer", "Broken pipe") are ignored silently; any
		// other or null message is logged and the response reset. reset throws once the response
		// is committed, which is swallowed, leaving what was already written.
		if ( exmessage==null || (!exmessage.contains("Connection reset by peer")
                    && !exmessage.contains("Broken pipe")) ) {
			logger.warn("{} {}\nIOException: {}", method, queryUri, exmessage);
			try {
				response.reset();
			} catch (Exception e) {
				CommonUtils.doNothing(e);
			}
		}
	}	

	protected CachedResponse filterResponse(HttpMethod method, 
			InputStream in
			, OutputStream out
			, String type
			, HttpSession session
			, boolean collect
			, List<NameValuePair> queryStringPairs)
			throws IOException {
		int idx = type.indexOf(';');
		// Parameters after ';' are cut so that filter selection sees only the media type, e.g.
		// "text/xml; charset=UTF-8" becomes "text/xml".
		final String contentType = idx < 0 ? type : type.substring(0,idx);		
		// The pooled buffer receives the leading bytes via preload; the finally block returns it
		// even when filtering throws or returns early.
		byte[] buffer = ProxyServiceHelper.popByteBuffer();
		try {
			try (InputStream read = ProxyServiceXmlHelper.preload(in, buffer)) {
				// Content labelled xml that fails this byte check is copied as-is and never
				// cached.
				if ( !ProxyServiceXmlHelper.isXml(buffer) ) {
					copyResponseEntity(read, out);
					return null;
				}
				FilterXml filter = ProxyServiceXmlHelper.guessFilter(method, contentType, buffer, out, session, queryStringPairs, hostEncoder);
				if (filter != null) {
					if (collect && filter.getCachedResponse()!=null) {
						ByteArrayOutputStream buff = new ByteArrayOutputStream();
						// The tee copies every byte the filter reads from read into buff, so the
						// cached bytes are the unfiltered upstream body; the true flag closes buff
						// along with the tee.
						try (TeeInputStream tee = new TeeInputStream(read, buff, true)) {
							filter.filter(tee);
						}
						filter.getCachedResponse().setResponse(buff.toByteArray());
						return filter.getCachedResponse();
					} else {
						filter.filter(read);
					}
				} else {
					// A null filter means no rewriting applies: the body is copied through
					// untouched and nothing is cached.
					copyResponseEntity(read, out);
				}
			}			
			return null;
		} finally {
			ProxyServiceHelper.pushByteBuffer(buffer);
		}
	}

	/**
	 * Streams until end of input with a pooled buffer; neither stream is closed here, so callers
	 * own both.
	 */
	public void copyResponseEntity(InputStream in, OutputStream out) throws IOException {
        byte[] tmp = ProxyServiceHelper.popByteBuffer();
        try {
        	int len;
        	while ((len=in.read(tmp)) != -1) {
               	out.write(tmp, 0, len);
        	}
		} finally {
			ProxyServiceHelper.pushByteBuffer(tmp);
		}
	}
	
	protected void addResponseHeaders(HttpResponse proxyResponse, HttpServletResponse response, String proxy, String cookiePrefix, boolean secure, URI queryUri, HttpSession session) {
		Header[] headers = proxyResponse.getHeaders();
		Arrays.stream(headers).forEach(
				he -> addResponseHeader(response, proxy, cookiePrefix, secure, queryUri, session, he));
		String cacheControll = response.getHeader(HttpHeaders.CACHE_CONTROL);
		if(cacheControll == null && response.getHeader(HttpHeaders.EXPIRES) == null && response.getHeader(HttpHeaders.PRAGMA) == null){
			response.addHeader(HttpHeaders.CACHE_CONTROL, MAX_AGE_0);
		}else if(cacheControll!=null && cacheControll.startsWith("max-age=")){
			response.setHeader(HttpHeaders.CACHE_CONTROL, "public, "+cacheControll);
		}
	}

	protected void addResponseHeader(HttpServletResponse response, String proxy, String cookiePrefix, boolean secure, URI queryUri, HttpSession session, Header header) {
		// Names are normalized for lookup only; unrecognized headers are added with their original
		// spelling, and addHeader keeps repeats.
		String name = ProxyServiceHelper.getLowercase(header.getName());
		if (!HOP_HEADERS.contains(name)) {
			if (HEADER_SETCOOKIE.equals(name) || HEADER_SETCOOKIE2.equals(name)) {
				setResponseCookie(header, response, proxy, cookiePrefix, secure);
			} else if (HEADER_LOCATION.equals(name)) {
				setResponseLocation(header.getValue(), response, proxy, queryUri, session);
			} else if (HEADER_EXPIRES.equals(name)) {
				// setHeader keeps a single Expires even if upstream repeats it.
				response.setHeader(HttpHeaders.EXPIRES, header.getValue());
			} else {
				response.addHeader(header.getName(), header.getValue());
			}
		}
	}

	protected void setResponseLocation(String value, HttpServletResponse response, String proxy, URI queryUri, HttpSession session) {
		if (StringUtils.substringBefore(value, "?").indexOf("//") != -1) {
			response.setHeader(HttpHeaders.LOCATION, hostEncoder.getProxyUrl(value, session));
		} else if (value.startsWith("/")) {
			response.setHeader(HttpHeaders.LOCATION, hostEncoder.getProxyPathBase(proxy)+value);
		} else {					
			setResponseLocation(queryUri.resolve(value).toString(), response, proxy, queryUri, session);
		}
	}

	protected void setResponseCookie(Header header, HttpServletResponse response, String proxy, String cookiePrefix, boolean secure) {
		// cookies with a domain are dropped, the rest are renamed and re-pathed under the proxy path
		List<HttpCookie> cookies = HttpCookie.parse(header.getValue().replace("$", "")); // replacing $ dollar sign "$Path" -> "Path"
		cookies.stream().filter(co -> StringUtils.isBlank(co.getDomain())).forEach(co -> {
			// The prefix keeps upstream cookie names apart per proxy key, and the path puts the
			// cookie under that proxy's base path.
			String proxyCookieName = cookiePrefix+co.getName();
			Cookie servletCookie = new Cookie(
					proxyCookieName
					, co.getValue());
			// HttpCookie reports -1 when no max-age was sent, which the servlet Cookie treats as a
			// browser-session cookie. Secure follows whether the incoming request was secure, and
			// HttpOnly is always set.
			servletCookie.setMaxAge((int)co.getMaxAge());
			servletCookie.setPath(hostEncoder.getProxyPathBase(proxy)+(co.getPath() == null ? "" : co.getPath()));
			servletCookie.setSecure(secure);
			servletCookie.setHttpOnly(true);
			
			response.addCookie(servletCookie);
		});
	}

}
