/*
 * Shared support for the proxy services. It builds upstream query URIs, rewrites upstream response
 * headers for the client (cache, cookie and redirect headers) and streams or XML-filters upstream
 * bodies back out, optionally capturing them for the response cache. The services reach the shared
 * collaborators and the single HttpClient through the package getters. Body copying borrows
 * 16384-byte arrays from a static pool and returns them asynchronously, so pumpStream and
 * filterResponse each pop a buffer before use and push it back in a finally block. Header names
 * are compared in lowercase through one memo map, which the static initializer fills and later
 * lookups extend.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.ManagedClientException;
import ee.belbevia.dogis.model.NameValueRecord;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.model.CachedResponse;
import ee.belbevia.dogis.proxy.oauth.OAuthTokenService;
import ee.belbevia.dogis.proxy.utils.FilterXml;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class JdkProxyCommon
{
    /**
     * Cache-Control value used when the amasser property is set; it marks the response stale at
     * once, so clients must revalidate.
     */
    public static final String MAX_AGE_0 = "max-age=0";
    /**
     * 46800 seconds, that is 13 hours, used when the amasser property is blank.
     */
    public static final String MAX_AGE_LONG = "max-age=46800";
    static final String HEADER_CONTENT_TYPE;
    static final String HEADER_COOKIE;
    static final Set<String> HOP_HEADERS;
    /**
     * Only response headers whose lowercased name is in this set are copied to the client
     * unchanged; Set-Cookie, Set-Cookie2 and Location are rewritten, and every other header is
     * dropped.
     */
    static final Set<String> PASS_RESPONSE_HEADERS;
    static final String HEADER_SETCOOKIE;
    static final String HEADER_SETCOOKIE2;
    static final String HEADER_LOCATION;
    private static final Logger LOGGER = LoggerFactory.getLogger(JdkProxyCommon.class);
    /**
     * Maps each original spelling to its lowercase form. It gains one entry per distinct spelling
     * ever passed in, and nothing in this class removes entries.
     */
    private static final Map<String, String> LOWERCASE = new ConcurrentHashMap<>();
    /**
     * Pool of reusable 16384-byte copy buffers shared by all threads; pushByteBuffer only adds to
     * it while it holds fewer than 1000.
     */
    private static final Deque<byte[]> BYTEBUFFER = new ConcurrentLinkedDeque<>();
    protected final ProxyMappingsCache cache;
    protected final String currentMaxAge;
    protected final ProxyHostMapperService hostEncoder;
    protected final OAuthTokenService oauthService;
    protected final String filesStorageUrl; /* url of the file storage */
    protected final Map<String, String> credentials = new ConcurrentHashMap<>();
    protected final HttpClient httpClient;

    static
    {
        String[] headers =
        {
            "Accept-Encoding", "Accept-Ranges", "Access-Control-Allow-Origin", "Access-Control-Allow-Headers",
            "Access-Control-Allow-Methods", "Access-Control-Allow-Credentials",
            "Authorization", "Connection", "Content-Length", "Date", "Content-Disposition", "Host",
            "Proxy-Authenticate", "Proxy-Authorization", "Referer", "Server", "TE", "Trailer", "Transfer-Encoding", "Upgrade", "User-Agent", "Via", "WWW-Authenticate", "X-Frame-Options", "Keep-Alive", "X-XSS-Protection", "X-Content-Type-Options",
            "X-Forwarded-For", "X-Forwarded-Host", "X-Forwarded-Proto", "X-Forwarded-Server", "Forwarded", "X-DNS-Prefetch-Control", "Origin",
            "sec-ch-ua", "sec-ch-ua-mobile", "sec-ch-ua-platform", "Sec-Fetch-Dest", "Sec-Fetch-Mode", "Sec-Fetch-Site", "Sec-Fetch-User", "Sec-WebSocket-Accept", "Upgrade", "HTTP2-Settings",
            ":authority", ":method", ":scheme", ":path", ":status"
        };
        // The sets are built from lowercased names and then made immutable with Set.copyOf, so any
        // lookup must lowercase the name first, as addResponseHeader does.
        HOP_HEADERS = Set.copyOf(Arrays.stream(headers).map(h -> getLowercase(h)).collect(Collectors.toSet()));
        String[] pass =
        {
            "Content-Type", "Cache-Control", "ETag", "Expires", "Last-Modified", "Pragma", "Vary", "Content-Disposition"
        };
        PASS_RESPONSE_HEADERS = Set.copyOf(Arrays.stream(pass).map(h -> getLowercase(h)).collect(Collectors.toSet()));
        HEADER_SETCOOKIE = getLowercase("Set-Cookie");
        HEADER_SETCOOKIE2 = getLowercase("Set-Cookie2");
        HEADER_LOCATION = getLowercase("Location");
        HEADER_CONTENT_TYPE = getLowercase("Content-Type");
        HEADER_COOKIE = getLowercase("Cookie");
    }

    ProxyMappingsCache getCache()
    {
        return cache;
    }

    String getCurrentMaxAge()
    {
        return currentMaxAge;
    }

    ProxyHostMapperService getHostEncoder()
    {
        return hostEncoder;
    }

    OAuthTokenService getOauthService()
    {
        return oauthService;
    }

    String getFilesStorageUrl()
    {
        return filesStorageUrl;
    }

    Map<String, String> getCredentials()
    {
        return credentials;
    }

    HttpClient getHttpClient()
    {
        return httpClient;
    }

    protected JdkProxyCommon(ProxyMappingsCache cache, ProxyHostMapperService hostEncoder, @Value("${application.proxy.storage.url:}") final String filesStorageUrl, OAuthTokenService oauthService, SSLContext naiveSSLContext, @Value("${application.proxy.module.amasser:}") final String amasser)
    {
        this.cache = cache;
        // A non-blank amasser value picks max-age=0; a blank or absent one picks the 13-hour
        // max-age, because the property defaults to empty.
        this.currentMaxAge = StringUtils.isNotBlank(amasser) ? MAX_AGE_0 : MAX_AGE_LONG;
        this.hostEncoder = hostEncoder;
        this.oauthService = oauthService;
        this.filesStorageUrl = filesStorageUrl;
        // One client serves all upstream calls, running on virtual threads with a 5 second connect
        // timeout; destroy closes it.
        this.httpClient = HttpClient.newBuilder().executor(CommonUtils.getVirtualExecutor()).connectTimeout(Duration.ofSeconds(5l)).build();
    }

    void addResponseHeader(HttpServletResponse response, final String proxy, final boolean secure, final URI queryUri, final HttpSession session, final String headerName, final String headerValue)
    {
        // Matching uses the lowercased name, but the header is re-added under its upstream
        // spelling. For example, "ETag" passes through, "Set-Cookie" is rewritten and "Server" is
        // dropped.
        String name = getLowercase(headerName);
        if (PASS_RESPONSE_HEADERS.contains(name))
        {
            response.addHeader(headerName, headerValue);
        }
        else if (HEADER_SETCOOKIE.equals(name) || HEADER_SETCOOKIE2.equals(name))
        {
            // Cookies are renamed with the proxy key and an underscore as a prefix, which keeps
            // each proxy key's cookies apart on the proxy host.
            setResponseCookie(headerValue, response, proxy, proxy + "_", secure);
        }
        else if (HEADER_LOCATION.equals(name))
        {
            setResponseLocation(headerValue, response, proxy, queryUri, session);
        }
    }

    void responseFromCache(HttpMethod method, HttpSession session, HttpServletRequest request, HttpServletResponse response, final String queryUri, CachedResponse cached, List<NameValueRecord> queryStringPairs)
    {
        // Both headers are set before the branch, so a 304 reply also carries them.
        response.addHeader("Cache-Control", currentMaxAge);
        response.addHeader("ETag", cached.etag());
        // A conditional request whose If-None-Match equals the cached ETag gets 304 and no body.
        if (Objects.equals(request.getHeader("If-None-Match"), cached.etag()))
        {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
        else
        {
            response.setContentType(cached.contentType());
            try (InputStream in = cached.getInputStream(); OutputStream out = JdkProxyCommon.getOutputStream(request, response, cached.contentType()))
            {
                // addToCache is false here, so a cached body is never captured again. The stored
                // bytes are the unfiltered upstream body, and they run through the XML filter
                // again for this session and these query pairs.
                filterResponse(method, in, out, cached.contentType(), session, false, queryStringPairs, response);
            }
            catch (IOException ex)
            {
                // The query URI is decoded only for the log line.
                handleIOException(method, response, URLDecoder.decode(queryUri, StandardCharsets.UTF_8), ex);
            }
        }
    }

    Optional<CachedResponse> filterResponse(HttpMethod method, InputStream in, OutputStream out, final String type, HttpSession session, final boolean addToCache, List<NameValueRecord> queryStringPairs, HttpServletResponse response) throws IOException
    {
        // Parameters after ';' are cut off for choosing a filter, so "text/xml; charset=UTF-8"
        // becomes "text/xml"; the cached entry keeps the full type.
        int idx = type.indexOf(';');
        String contentType = idx < 0 ? type : type.substring(0, idx);
        byte[] buffer = popByteBuffer();
        try
        {
            // isXml and guessFilter inspect buffer after preload, and the body is then read from
            // the returned stream, not from in.
            try (InputStream read = JdkProxyXmlFilter.preload(in, buffer))
            {
                if (!JdkProxyXmlFilter.isXml(buffer))
                {
                    // Non-XML bodies are copied through unchanged and are never offered to the
                    // cache.
                    JdkProxyCommon.pumpStream(read, out);
                    return Optional.empty();
                }
                Optional<FilterXml> filterxml = JdkProxyXmlFilter.guessFilter(method, contentType, buffer, out, session, queryStringPairs, hostEncoder);
                if (filterxml.isPresent())
                {
                    FilterXml filter = filterxml.get();
                    if (addToCache && filter.addToCache())
                    {
                        // The tee copies the raw upstream bytes into buff as the filter reads
                        // them, so the cache keeps the unfiltered body while the filter writes its
                        // own output.
                        ByteArrayOutputStream buff = new ByteArrayOutputStream();
                        response.addHeader("Cache-Control", getCurrentMaxAge());
                        try (TeeInputStream tee = new TeeInputStream(read, buff, false))
                        {
                            filter.filter(tee);
                        }
                        filter.setCachedResponse(new CachedResponse(buff.toByteArray(), type));
                        // Only this path returns a value; every other path returns empty.
                        return Optional.of(filter.getCachedResponse());
                    }
                    filter.filter(read);
                }
                else
                {
                    JdkProxyCommon.pumpStream(read, out);
                }
            }
        }
        finally
        {
            // The buffer goes back to the pool even when reading or filtering throws.
            pushByteBuffer(buffer);
        }
        return Optional.empty();
    }

    /**
     * Absolute URLs (with "//" before any query) are mapped through the host encoder, root-relative
     * paths are prefixed with the proxy base, and relative values are resolved against the query
     * URI and then handled again as absolute.
     */
    protected void setResponseLocation(String value, HttpServletResponse response, final String proxy, final URI queryUri, HttpSession session)
    {
        if (StringUtils.substringBefore(value, "?").indexOf("//") != -1)
        {
            response.setHeader("Location", hostEncoder.getProxyUrl(value, session));
        }
        else if (value.startsWith("/"))
        {
            response.setHeader("Location", hostEncoder.getProxyPathBase(proxy) + value);
        }
        else
        {
            setResponseLocation(queryUri.resolve(value).toString(), response, proxy, queryUri, session);
        }
    }

    protected void setResponseCookie(String headerValue, HttpServletResponse response, final String proxy, final String cookiePrefix, final boolean secure)
    {
        // Every '$' is removed before parsing, and HttpCookie.parse returns one entry per cookie
        // in the header.
        List<HttpCookie> cookies = HttpCookie.parse(headerValue.replace("$", ""));
        // Cookies carrying a Domain attribute are dropped. For example, "JSESSIONID" with path
        // "/app" under proxy "gis" becomes "gis_JSESSIONID", scoped to the proxy base of "gis"
        // plus "/app".
        cookies.stream().filter(co -> StringUtils.isBlank(co.getDomain())).forEach(co ->
        {
            String proxyCookieName = cookiePrefix + co.getName();
            Cookie servletCookie = new Cookie(proxyCookieName, co.getValue());
            // HttpCookie reports -1 when no max age was given, and the servlet cookie treats a
            // negative value as a browser-session cookie.
            servletCookie.setMaxAge((int) co.getMaxAge());
            servletCookie.setPath(hostEncoder.getProxyPathBase(proxy) + (co.getPath() == null ? "" : co.getPath()));
            // Secure follows the flag passed in, and HttpOnly is set on every forwarded cookie.
            servletCookie.setSecure(secure);
            servletCookie.setHttpOnly(true);
            response.addCookie(servletCookie);
        });
    }

    static OutputStream getOutputStream(HttpServletRequest request, HttpServletResponse response, final String contentType) throws IOException
    {
        // Gzip is used only when the client accepts it and the type looks textual:
        // "application/json" and "text/html" are compressed, while "image/png" is not. contentType
        // must not be null.
        return CommonUtils.isGzipAccepted(request) && (contentType.contains("charset") || contentType.startsWith("text/") || contentType.startsWith("application/javascript") || contentType.contains("json") || contentType.contains("xml")) ? CommonUtils.getGzipOutputstream(request, response, response.getOutputStream()) : response.getOutputStream();
    }

    static void handleIOException(HttpMethod method, HttpServletResponse response, final String queryUri, IOException ex)
    {
        String exmessage = CommonUtils.getExceptionCause(ex).getMessage();
        // A client that hung up (connection reset or broken pipe) is ignored, with no log line and
        // no change to the response.
        if ((exmessage != null) && (exmessage.contains("Connection reset by peer") || exmessage.contains("Broken pipe")))
        {
            return;
        }
        LOGGER.warn("{} {}\nIOException: {}", method, queryUri, exmessage);
        try
        {
            // reset clears the status, the headers and the buffered body; on a response that is
            // already committed it throws, and that exception is swallowed.
            response.reset();
        }
        catch (Exception e)
        {
            CommonUtils.doNothing(e);
        }
    }

    static String getQuery(String route, String pathString, List<NameValueRecord> pairs) throws ManagedClientException
    {
        // The builder comes from a shared pool and goes back to it in finally, so it must not
        // escape this method.
        StringBuilder uri = CommonUtils.popBuffer();
        try
        {
            uri.append(route);
            if (StringUtils.isNotBlank(pathString))
            {
                uri.append(pathString);
            }
            if (!pairs.isEmpty())
            {
                uri.append('?');
                // Pairs whose value is @MAPSESSION@ are left out of the encoded list. One such
                // pair is appended last, with its name encoded and the current map session as a
                // raw value, or an empty value when there is no session.
                uri.append(pairs.stream().filter(p -> !"@MAPSESSION@".equals(p.value())).map(p -> "%s=%s".formatted(URLEncoder.encode(p.name(), StandardCharsets.UTF_8), URLEncoder.encode(p.value(), StandardCharsets.UTF_8))).collect(Collectors.joining("&")));
                // The '&' is skipped when '?' is the last character, which happens when every pair
                // was a placeholder.
                pairs.stream().filter(p -> "@MAPSESSION@".equals(p.value())).findAny().ifPresent(p -> uri.append(uri.charAt(uri.length() - 1) == '?' ? "" : "&").append(URLEncoder.encode(p.name(), StandardCharsets.UTF_8)).append('=').append(ProxyAuthentication.getMapsession() == null ? "" : ProxyAuthentication.getMapsession()));
            }
            return URI.create(uri.toString()).normalize().toString().replace(":80/", "/");
        }
        catch (IllegalArgumentException ex)
        {
            LOGGER.error(ex.getMessage(), ex);
            throw new ManagedClientException(ex.getMessage());
        }
        finally
        {
            CommonUtils.push(uri);
        }
    }

    static InputStream getHttpResponseInputStream(HttpResponse<InputStream> httpResponse)
    {
        // Only an absent encoding and gzip are decoded; any other value, such as "br", throws
        // UnsupportedOperationException.
        final String encoding = determineHttpResponseContentEncoding(httpResponse);
        try
        {
            return switch (encoding)
            {
                case "" ->
                    httpResponse.body();
                case "gzip" ->
                    new GZIPInputStream(httpResponse.body());
                default ->
                    throw new UnsupportedOperationException("Unexpected Content-Encoding: " + encoding);
            };
        }
        catch (IOException ioe) /* throws UncheckedIOException */
        {
            // GZIPInputStream reads the gzip header when it is constructed, so a bad header fails
            // here as an unchecked exception.
            throw new UncheckedIOException(ioe);
        }
    }

    protected static String determineHttpResponseContentEncoding(HttpResponse<?> httpResponse)
    {
        // Only the first Content-Encoding value counts, and a missing header gives "".
        return httpResponse.headers().firstValue("Content-Encoding").orElse("");
    }

    public static long pumpStream(final InputStream in, final OutputStream out) throws IOException
    {
        // Neither stream is closed here, and a null input copies nothing and returns 0.
        if (in == null)
        {
            return 0;
        }
        byte[] tmp = popByteBuffer();
        try
        {
            long length = 0;
            int len;
            while ((len = in.read(tmp, 0, tmp.length)) != -1)
            {
                out.write(tmp, 0, len);
                length += len;
            }
            // The count of copied bytes is a long, so bodies over 2 GiB do not overflow it.
            return length;
        }
        finally
        {
            pushByteBuffer(tmp);
        }
    }

    public static String getLowercase(final String word)
    {
        // Repeated inputs get back the same cached String instance, and null stays null.
        return word == null ? null : LOWERCASE.computeIfAbsent(word, w -> w.toLowerCase());
    }

    private static byte[] popByteBuffer()
    {
        byte[] bff = BYTEBUFFER.poll();
        // An empty pool allocates a fresh array, which the caller owns until it pushes it back.
        return bff == null ? new byte[16384] : bff;
    }

    private static void pushByteBuffer(final byte[] buff)
    {
        // Recycling runs on the task executor, so the caller does not wait. Pooled arrays are
        // zeroed so no earlier body bytes remain, and arrays arriving while the pool holds 1000
        // are left to the garbage collector.
        CompletableFuture.runAsync(() ->
        {
            if (BYTEBUFFER.size() < 1000)
            {
                Arrays.fill(buff, (byte) 0);
                BYTEBUFFER.push(buff);
            }
        }, CommonUtils.getTaskExecutor());
    }

    @PreDestroy
    void destroy()
    {
        httpClient.close();
    }
}
