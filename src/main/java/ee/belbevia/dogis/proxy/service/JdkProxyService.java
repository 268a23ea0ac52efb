/*
 * Base for services that send a servlet request upstream through the JDK HttpClient and stream the
 * answer back. A subclass such as JdkProxyPostPutService builds the target with getQueryUri and a
 * request builder whose body comes from getBodyPublisher, then calls processRequest.
 * processRequest adds forwarded and authentication headers, sends, and copies status and headers.
 * It then streams the body or passes XML through proxyCommon's filter, and maps failures to
 * HttpStatusException. Two concurrent maps, shared by all requests on the instance, cache parsed
 * route URIs and Basic authorization values.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.model.NameValueRecord;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;

public abstract class JdkProxyService {

    private static final String ERROR_COMMENT_FORMAT = "{} {}\n{}";
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Basic authorization values keyed by the user-info part of a route URI, so each credential is
     * encoded once.
     */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final Map<String, URI> routeURIs = new ConcurrentHashMap<>();

    protected final JdkProxyCommon proxyCommon;

    protected JdkProxyService(JdkProxyCommon proxyCommon) {
        this.proxyCommon = proxyCommon;
    }

    protected String getQueryUri(String pathString, HttpServletRequest request, String modUrl, String route) {
        final StringBuilder sb = CommonUtils.popBuffer();
        try {
            sb.append(modUrl != null ? modUrl : route);
            if (!Objects.equals("/", pathString)) {
                sb.append(pathString);
            }
            if (StringUtils.isNotBlank(request.getQueryString())) {
                sb.append("?").append(request.getQueryString());
            }
            return sb.toString();
        } finally {
            CommonUtils.push(sb);
        }
    }

    /**
     * Each time HttpClient calls the supplier, it gets the reader end of a fresh pipe. A task on
     * CommonUtils' executor pumps inputStream into the writer end, so the body is streamed through
     * the pipe's buffer rather than held in full. close decides whether inputStream is closed once
     * pumping ends, whatever the outcome.
     */
    protected HttpRequest.BodyPublisher getBodyPublisher(InputStream inputStream, boolean close) {
        return HttpRequest.BodyPublishers.ofInputStream(() -> {
            final PipedInputStream in = new PipedInputStream();
            final PipedOutputStream out = new PipedOutputStream();
            try {
                out.connect(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommonUtils.getVirtualExecutor().execute(() -> {
                // Closing the writer end signals end of body to the reader; without it the
                // upstream send would wait until the timeout. A body cut short closes the reader
                // end instead, so the upstream send fails rather than take it as complete.
                try {
                    JdkProxyCommon.pumpStream(inputStream, out);
                    out.close();
                } catch (IOException e1) {
                    IOUtils.closeQuietly(in);
                    throw new UncheckedIOException(e1);
                } finally {
                    if (close) {
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            logger.info(e1.getMessage());
                        }
                    }
                }
            });
            return in;
        });
    }

    protected void processRequest(HttpMethod method, String proxy, HttpSession session, HttpServletRequest request,
                                  HttpHeaders requestHeaders,
                                  List<NameValueRecord> queryStringPairs,
                                  HttpServletResponse response, String queryUri, String route, boolean isModUrl,
                                  URI requestUri, HttpRequest.Builder proxyRequestBuilder) throws HttpStatusException {

        // Accept-Encoding is set after the copied client headers, so it replaces whatever the
        // client offered and upstream is offered only gzip.
        addRequestHeaders(proxy, requestHeaders, request, route, isModUrl, proxyRequestBuilder);
        proxyRequestBuilder.setHeader("Accept-Encoding", "gzip");

        HttpRequest proxyRequest = proxyRequestBuilder.build();
        long start = System.currentTimeMillis();

        logger.info("{}", proxyRequest.uri());
        try {
            HttpResponse<InputStream> proxyResponse = proxyCommon.getHttpClient()
                    .send(proxyRequest, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream inputStream = proxyResponse.body()) {
                response.setStatus(proxyResponse.statusCode());
                addResponseHeaders(proxyResponse, response, proxy, request.isSecure(), requestUri, session);

                if (proxyResponse.statusCode() >= 400) {
                    // For 401, 402, 403, 404 and 503, only the status and URI are logged. For any
                    // other status of 400 or more, the whole body is read and logged as UTF-8. In
                    // every case the client gets 502, e.g. "Upstream status: 500
                    // INTERNAL_SERVER_ERROR".
                    switch (proxyResponse.statusCode()) {
                        case 401, 402, 403, 404, 503 ->
                                logger.warn("{} {}", proxyResponse.statusCode(), proxyRequest.uri());
                        default -> {
                            final String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                            logger.warn(ERROR_COMMENT_FORMAT, proxyResponse.statusCode(), proxyRequest.uri(), text);
                        }
                    }

                    throw new HttpStatusException(HttpStatus.BAD_GATEWAY,
                            "Upstream status: " + HttpStatusCode.valueOf(proxyResponse.statusCode()));
                }

                // 304 (Not Modified) carries no body, so only the status and headers are passed on
                if (proxyResponse.statusCode() != HttpStatus.NOT_MODIFIED.value()) {
                    writeResponse(method, session, request, response, queryUri, proxyResponse, queryStringPairs);
                }
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag; the caller gets 503.
            Thread.currentThread().interrupt();
            throw new HttpStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Interrupted");
        } catch (InterruptedIOException | HttpTimeoutException e) {
            // A POST timing out within 10 seconds of the send is answered as 410 Target Not Found.
            // For example, a POST failing at 3000 ms gives 410, while a GET at 3000 ms or a POST
            // at 15000 ms gives 502 with "408 REQUEST_TIMEOUT".
            long millis = System.currentTimeMillis() - start;
            if (Objects.equals(HttpMethod.POST.name(), proxyRequest.method()) && millis < 10000) {
                logger.warn("Target Not Found: {}ms {}: {}",
                        millis, proxyRequest.method(), proxyRequest.uri());
                throw new HttpStatusException(HttpStatus.GONE, "Target Not Found");
            } else {
                logger.warn("Timeout: {}ms {}: {}", millis, proxyRequest.method(), proxyRequest.uri());
                throw new HttpStatusException(HttpStatus.BAD_GATEWAY, HttpStatus.REQUEST_TIMEOUT.toString());
            }
        } catch (HttpStatusException e) {
            // Rethrown unchanged, so the 502 raised for an upstream error status keeps its status
            // instead of falling into the handlers below.
            throw e;
        } catch (IOException e) {
            // The root cause sets the log level. An unresolved host, an EOF or an HTTP/2 stream
            // reset gives a one-line warning, and anything else an error with stack trace; each
            // gives 502 with the cause's message.
            Throwable ex = CommonUtils.getExceptionCause(e);
            if (ex instanceof UnresolvedAddressException) {
                logger.warn("UnresolvedAddressException: {} {}", proxyRequest.method(), proxyRequest.uri());
            } else if (ex instanceof EOFException ||
                    (ex.getMessage() != null && ex.getMessage().startsWith("Received RST_STREAM"))) {
                logger.warn("{}: {} {}", ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(),
                        proxyRequest.method(), proxyRequest.uri());
            } else {
                logger.error(ERROR_COMMENT_FORMAT, proxyRequest.method(), proxyRequest.uri(), ex.getMessage(), e);
            }
            throw new HttpStatusException(HttpStatus.BAD_GATEWAY, ex.getMessage());
        } catch (Exception e) {
            // Any other exception, unchecked ones included, gives 500 with the root cause's
            // message.
            logger.error(ERROR_COMMENT_FORMAT, proxyRequest.method(), proxyRequest.uri(), e.getMessage(), e);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    CommonUtils.getExceptionCause(e).getMessage());
        }
    }

    private void writeResponse(HttpMethod method, HttpSession session,
                               HttpServletRequest request, HttpServletResponse response, String queryUri,
                               HttpResponse<InputStream> proxyResponse, List<NameValueRecord> queryStringPairs)
            throws IOException {
        // Without an upstream Content-Type, no body is written and the client gets only the status
        // and headers.
        final String contentType = proxyResponse.headers().firstValue("Content-Type").orElse(null);
        if (contentType != null) {

            try (InputStream in = JdkProxyCommon.getHttpResponseInputStream(proxyResponse);
                 OutputStream out = JdkProxyCommon.getOutputStream(request, response, contentType)) {
                // Searching from index 5 finds "xml" past the first five characters. So "text/xml"
                // and "application/vnd.ogc.se_xml" go through filterResponse, whose optional
                // result is cached under the full query URI, while "application/json" is copied
                // unchanged.
                if (contentType.indexOf("xml", 5) > 0) {
                    proxyCommon.filterResponse(method, in,
                            out, contentType, session, true, queryStringPairs, response)
                            .ifPresent(toCache -> proxyCommon.getCache().cacheResponse(queryUri, toCache));
                } else {
                    JdkProxyCommon.pumpStream(in, out);
                }
            }
        }
    }

    private void addResponseHeaders(HttpResponse<InputStream> proxyResponse,
                                    HttpServletResponse response, String proxy, boolean secure,
                                    URI queryUri, HttpSession session) {
        final Map<String, List<String>> headers = proxyResponse.headers().map();
        // Each value of each upstream header is passed on separately with the proxy key, secure
        // flag, request URI and session.
        headers.entrySet().stream().forEach(he -> he.getValue().stream()
                .forEach(hv -> proxyCommon.addResponseHeader(response, proxy, secure, queryUri,
                        session, he.getKey(), hv)));

        // This reads the servlet response after the copy, so it sees what was actually passed on.
        // ETag and Last-Modified without Cache-Control get proxyCommon's current max-age value.
        if (response.getHeader("Cache-Control") == null && response.getHeader("ETag") != null
                && response.getHeader("Last-Modified") != null) {
            response.addHeader("Cache-Control", proxyCommon.getCurrentMaxAge());
        }

    }

    protected void addRequestHeaders(String proxy, HttpHeaders requestHeaders,
                                     HttpServletRequest request, String route,
                                     boolean isModUrl,
                                     HttpRequest.Builder proxyRequestBuilder) throws HttpStatusException {

        String oauth;

        // Only the files storage route gets a token from the OAuth service. Every other route uses
        // the request attribute "DoGIS:OAuthToken", which may be absent.
        if (Objects.equals(proxyCommon.getFilesStorageUrl(), route)) {
            oauth = proxyCommon.getOauthService().getToken();
        } else {
            oauth = (String) request.getAttribute("DoGIS:OAuthToken");
        }

        addRequestHeaders(request, requestHeaders, proxyRequestBuilder, proxy + "_",
                oauth);
        URI routeUri;
        try {
            // computeIfAbsent stores nothing when URI.create throws, so a bad route gives 500
            // "Configuration error" again on each request.
            routeUri = routeURIs.computeIfAbsent(route, k -> URI.create(route));
        } catch (IllegalArgumentException ex) {
            logger.error("{}\n{}", route, ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Configuration error");
        }
        if (isModUrl) {
            proxyRequestBuilder.setHeader("X-D6-ModWork", Thread.currentThread().getName());
        }

        // This runs after the Bearer header, and setHeader replaces it, so a route with user info
        // in its URI is sent with Basic credentials.
        if (routeUri.getUserInfo() != null) {
            addAuthentication(routeUri, proxyRequestBuilder);
        }
    }

    private void addRequestHeaders(HttpServletRequest request, HttpHeaders requestHeaders,
                                   HttpRequest.Builder proxyRequestBuilder,
                                   String cookiePrefix, String oauth) {
        // Client headers are copied first. The Authorization, X-D6-ProxyUrl, X-D6-Authorization
        // and MAPSESSION headers set below with setHeader therefore replace any client values of
        // those names.
        for (var headers : requestHeaders.entrySet()) {
            addRequestHeaders(proxyRequestBuilder, cookiePrefix, headers);
        }

        if (StringUtils.isNotBlank(oauth)) {
            proxyRequestBuilder.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + oauth);
        }
        if (!StringUtils.isBlank((String) request.getAttribute("X-D6-ProxyUrl"))) {
            proxyRequestBuilder.setHeader("X-D6-ProxyUrl", (String) request.getAttribute("X-D6-ProxyUrl"));
        }
        // The client's own X-D6-Authorization is dropped per header, so this header reaches
        // upstream only for an authenticated user.
        if (ProxyAuthentication.isAuthenticated()) {
            addAuthenticatedRequestHeaders(proxyRequestBuilder);
        }

    }

    private void addRequestHeaders(HttpRequest.Builder proxyRequestBuilder, String cookiePrefix,
                                   Map.Entry<String, List<String>> headers) {
        // Names are lowercased for comparison, but the original spelling is sent. A single value
        // replaces any earlier header of that name; several values are each appended.
        String name = JdkProxyCommon.getLowercase(headers.getKey());
        if (!JdkProxyCommon.HOP_HEADERS.contains(name) && !"x-d6-authorization".equals(name)) {
            if (JdkProxyCommon.HEADER_COOKIE.equals(name)) {
                setRequestCookies(headers, proxyRequestBuilder, cookiePrefix);
            } else if (headers.getValue().size() == 1) {
                proxyRequestBuilder.setHeader(headers.getKey(), headers.getValue().get(0));
            } else {
                headers.getValue().stream().forEach(v -> proxyRequestBuilder.header(headers.getKey(), v));
            }
        }
    }

    private void setRequestCookies(Map.Entry<String, List<String>> cookies, HttpRequest.Builder proxyRequestBuilder,
                                   String cookiePrefix) {
        // Only cookies named with "proxy_" prefix are forwarded, with the prefix removed; e.g.
        // with proxy "map", "map_sid=1" goes upstream as "sid=1". Each pair of each Cookie header
        // value is tested, and the forwarded ones go in one Cookie header.
        String forwarded = cookies.getValue().stream().flatMap(v -> Arrays.stream(v.split(";")))
                .map(String::trim).filter(v -> v.startsWith(cookiePrefix))
                .map(v -> v.substring(cookiePrefix.length())).collect(Collectors.joining("; "));
        // When no cookie has the prefix, no Cookie header is sent. With proxy "map", a client
        // Cookie of "sid=1; theme=dark" is dropped entirely.
        if (!forwarded.isEmpty()) {
            proxyRequestBuilder.header("Cookie", forwarded);
        }
    }

    private void addAuthenticatedRequestHeaders(HttpRequest.Builder proxyRequestBuilder) {

        // The value is the Base64 of the UTF-8 bytes of the user ID code, ":" and the map session,
        // joined by CommonUtils.concatenate. MAPSESSION carries the session in clear, and only
        // when it is not blank.
        byte[] bytes = CommonUtils.concatenate(
                ProxyAuthentication.getUserIdCode(), ":", ProxyAuthentication.getMapsession()
        ).getBytes(StandardCharsets.UTF_8);
        proxyRequestBuilder.setHeader("X-D6-Authorization",
                Base64.getEncoder().encodeToString(bytes));

        if (StringUtils.isNotBlank(ProxyAuthentication.getMapsession())) {
            proxyRequestBuilder.setHeader("MAPSESSION", ProxyAuthentication.getMapsession());
        }
    }

    private void addAuthentication(URI routeUri, HttpRequest.Builder proxyRequestBuilder) {
        var authValue = credentials.computeIfAbsent(routeUri.getUserInfo(), k -> {
            byte[] encodedAuth = Base64.getEncoder().encode(routeUri.getUserInfo().getBytes(StandardCharsets.UTF_8));
            return "Basic " + new String(encodedAuth, StandardCharsets.US_ASCII);
        });
        proxyRequestBuilder.setHeader(HttpHeaders.AUTHORIZATION, authValue);
    }

}
