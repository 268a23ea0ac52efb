/*
 * Builds the outgoing Apache HttpClient request that forwards an incoming servlet request. It
 * picks a form-encoded, raw-stream or rebuilt multipart body, and puts the current map session
 * into the target query. It copies client headers, dropping hop-by-hop ones and keeping only
 * cookies with a given prefix. addRequestHeaders adds the bearer, proxy-URL and identity headers
 * first, then passes each client header through the per-entry overload. Two static caches are
 * shared across threads: a lowercase-string memo used for case-insensitive matching, and a pool of
 * 8192-byte copy buffers taken with popByteBuffer and returned with pushByteBuffer.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.DogisContextHolder;
import ee.belbevia.dogis.exception.ManagedClientException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.StreamBreakerException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

class ProxyServiceHelper {

    /**
     * Each distinct string is lowered once and then reused; entries are never removed, so the memo
     * grows with every new header or parameter name seen.
     */
    private static final Map<String, String> LOWERCASE = new ConcurrentHashMap<>();
    /**
     * Pool of reusable copy buffers; pushByteBuffer stops adding once it holds 1000.
     */
    private static final Deque<byte[]> BYTEBUFFER = new ConcurrentLinkedDeque<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyServiceHelper.class);
    /**
     * LOWERCASE is declared above these constants, so it already exists when getLowercase runs
     * during static initialization; moving these lines above it would throw during class loading.
     */
    private static final String HEADER_CONTENT_TYPE = getLowercase(HttpHeaders.CONTENT_TYPE);
    private static final String HEADER_COOKIE = getLowercase(HttpHeaders.COOKIE);

    private ProxyServiceHelper() {
    }

    /**
     * Headers are appended in a fixed order: bearer token when oauth is non-blank, X-D6-ProxyUrl
     * when the context value is non-blank, identity headers for an authenticated user, then every
     * client header.
     */
    static void addRequestHeaders(final HttpHeaders requestHeaders, final HttpRequest proxyRequest, final String cookiePrefix, final boolean isMultipart, final String oauth) {
        if (StringUtils.isNotBlank(oauth)) {
            proxyRequest.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + oauth);
        }
        if (!StringUtils.isBlank((String) DogisContextHolder.getNamedValue("X-D6-ProxyUrl"))) {
            proxyRequest.addHeader("X-D6-ProxyUrl", DogisContextHolder.getNamedValue("X-D6-ProxyUrl"));
        }

        if (ProxyAuthentication.isAuthenticated()) {
            addAuthenticatedRequestHeaders(proxyRequest);
        }

        for (final Map.Entry<String, List<String>> headers : requestHeaders.entrySet()) {
            ProxyServiceHelper.addRequestHeaders(proxyRequest, cookiePrefix, isMultipart, headers);
        }

    }

    /**
     * The body is always sent as POST with a newly built multipart entity. The lambda cannot throw
     * IOException, so addMultipartPart wraps it in StreamBreakerException, which is caught here
     * and rethrown as ManagedClientException.
     */
    static ClassicHttpRequest getMultipartProxyRequest(final URI queryUri, final HttpServletRequest request) throws ManagedException {
        try {
            final MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.EXTENDED);
            request.getParts().stream().forEach(p -> addMultipartPart(request, builder, p));
            return ClassicRequestBuilder.create("POST").setUri(queryUri).setEntity(builder.build()).build();
        } catch (StreamBreakerException | IOException | ServletException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ManagedClientException(ex.getMessage());
        }
    }


    /**
     * Only non-GET methods get a body: every value of every parameter becomes a UTF-8 form field,
     * so a=1&a=2 gives two pairs, a=1 and a=2. A GET request carries only what is already in
     * queryUri.
     */
    static ClassicHttpRequest getProxyRequest(final HttpMethod method, final URI queryUri, final MultiValueMap<String, String> queryParams) {
        final ClassicRequestBuilder builder = ClassicRequestBuilder.create(method.toString()).setUri(queryUri);
        if (queryParams != null && !queryParams.isEmpty() && !"GET".equals(method.toString())) {
            final List<NameValuePair> nvps = new ArrayList<>();
            queryParams.entrySet().stream().forEach(p -> p.getValue().stream().forEach(v -> nvps.add(new BasicNameValuePair(p.getKey(), v))));
            builder.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        }
        return builder.build();
    }

    /**
     * Streams the client body straight from the servlet input stream without buffering it. The
     * length comes from the headers (-1 when unknown), and a missing Content-Type falls back to
     * application/octet-stream.
     */
    static ClassicHttpRequest getProxyRequest(final HttpMethod method, final URI queryUri, final HttpHeaders requestHeaders, final HttpServletRequest request) throws ManagedException {
        try {
            return ClassicRequestBuilder.create(method.toString())
                    .setUri(queryUri)
                    .setEntity(new InputStreamEntity(request.getInputStream(), requestHeaders.getContentLength(), requestHeaders.getContentType() == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.parse(requestHeaders.getContentType().toString()))).build();
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ManagedClientException(ex.getMessage());
        }
    }

    static String getQuery(final String route, final String pathString, final List<NameValuePair> pairs) throws ManagedClientException {
        try {
            final URIBuilder uri = new URIBuilder(route);
            uri.appendPath(pathString);
            if (!pairs.isEmpty()) {
                uri.addParameters(pairs.stream().filter(p -> !"@MAPSESSION@".equals(p.getValue())).toList());
                pairs.stream().filter(p -> "@MAPSESSION@".equals(p.getValue())).forEach(p -> uri.addParameter(p.getName(), ProxyAuthentication.getMapsession() == null ? StringUtils.EMPTY : ProxyAuthentication.getMapsession()));
            }
            return uri.toString();
        } catch (final URISyntaxException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ManagedClientException(ex.getMessage());
        }
    }

    /**
     * null is returned directly because ConcurrentHashMap rejects null keys.
     */
    static String getLowercase(final String word) {
        return word == null ? null : LOWERCASE.computeIfAbsent(word, String::toLowerCase);
    }

    static List<NameValuePair> getQueryStringPairs(final String queryString) {
        try {
            // The leading "?" makes URIBuilder parse the raw string as a query; malformed input
            // yields an empty list instead of an error.
            return StringUtils.isBlank(queryString) ? List.of() : new URIBuilder("?" + queryString).getQueryParams();
        } catch (URISyntaxException e) {
            return List.of();
        }
    }

    /**
     * The caller owns the returned buffer until it hands it to pushByteBuffer; an empty pool means
     * a fresh 8192-byte array.
     */
    static byte[] popByteBuffer() {
        final byte[] bff = BYTEBUFFER.poll();
        return bff == null ? new byte[8192] : bff;
    }

    static void pushByteBuffer(final byte[] buff) {
        // The buffer is zeroed and pooled later on the shared executor, so the caller must not
        // touch it after this call; once the pool holds 1000 it is discarded.
        CompletableFuture.runAsync(() -> {
            if (BYTEBUFFER.size() < 1000) {
                Arrays.fill(buff, (byte) 0);
                BYTEBUFFER.push(buff);
            }
        }, CommonUtils.getExecutor());
    }


    protected static void addRequestHeaders(final HttpRequest proxyRequest, final String cookiePrefix, final boolean isMultipart, final Map.Entry<String, List<String>> headers) {
        final String name = getLowercase(headers.getKey());
        // MultipartEntityBuilder writes its own Content-Type with a new boundary, so the client's
        // header would describe a different body.
        if (isMultipart && HEADER_CONTENT_TYPE.equals(name)) {
            return;
        }
        if (!ProxyService.HOP_HEADERS.contains(name)) {
            if (HEADER_COOKIE.equals(name)) {
                setRequestCookies(headers, proxyRequest, cookiePrefix);
            } else {
                if (headers.getValue().size() == 1) {
                    proxyRequest.addHeader(headers.getKey(), headers.getValue().get(0));
                } else {
                    // Each value is added under the header's original-case name; the lowercase
                    // form is used only for matching.
                    headers.getValue().stream().forEach(v -> proxyRequest.addHeader(headers.getKey(), v));
                }
            }
        }
    }

    protected static void addAuthenticatedRequestHeaders(final HttpRequest proxyRequest) {
        // X-D6-Authorization carries Base64 of "userIdCode:mapsession" encoded as UTF-8;
        // MAPSESSION is added only when the session is non-blank.
        final byte[] bytes = CommonUtils.concatenate(ProxyAuthentication.getUserIdCode(), ":", ProxyAuthentication.getMapsession()).getBytes(StandardCharsets.UTF_8);
        proxyRequest.addHeader("X-D6-Authorization", Base64.encodeBase64String(bytes));
        if (StringUtils.isNotBlank(ProxyAuthentication.getMapsession())) {
            proxyRequest.addHeader("MAPSESSION", ProxyAuthentication.getMapsession());
        }
    }

    protected static void setRequestCookies(final Map.Entry<String, List<String>> cookies, final HttpRequest proxyRequest, final String cookiePrefix) {
        // Each pair of a Cookie header value passes if it starts with cookiePrefix, and the
        // prefix is cut off: with prefix "p_", "p_a=1" is sent as "a=1". The passing pairs go in
        // one Cookie header.
        final String forwarded = cookies.getValue().stream().flatMap(v -> Arrays.stream(v.split(";"))).map(String::trim).filter(v -> v.startsWith(cookiePrefix)).map(v -> v.substring(cookiePrefix.length())).collect(Collectors.joining("; "));
        if (!forwarded.isEmpty()) {
            proxyRequest.addHeader("Cookie", forwarded);
        }
    }

    protected static void addMultipartPart(final HttpServletRequest request, final MultipartEntityBuilder builder, final Part part) {
        final String name = part.getName();
        final String fileName = part.getSubmittedFileName();
        // A part with a submitted file name is streamed as a binary body with its own content
        // type. Any other part becomes a text body of its own bytes, sent as the default binary
        // content type with charset UTF-8.
        if (fileName != null) {
            final String contentType = part.getContentType();
            try {
                builder.addBinaryBody(name, part.getInputStream(), ContentType.parse(contentType), fileName);
            } catch (IOException ex) {
                throw new StreamBreakerException(ex);
            }
        } else {
            try {
                builder.addTextBody(name, new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8), ContentType.DEFAULT_BINARY.withCharset(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new StreamBreakerException(ex);
            }
        }
    }

    protected static boolean whetherVersion100(final List<NameValuePair> pairs) {
        for (final NameValuePair nv : pairs) {
            // Matches only a pair named exactly "version" (case-sensitive) with value "1.0.0".
            if ("version".equals(nv.getName()) && "1.0.0".equals(nv.getValue())) {
                return true;
            }
        }
        return false;
    }
}
