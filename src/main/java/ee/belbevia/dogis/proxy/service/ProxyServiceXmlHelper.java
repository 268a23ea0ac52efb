/*
 * Looks at the first bytes of an upstream response to decide whether it needs rewriting, and with
 * which filter. preload fills a caller buffer but keeps the whole stream readable, and isXml
 * checks for an early '<'. guessFilter then routes on the HTTP method and the service and request
 * query parameters. It picks a FilterXml subtype by finding root tags, namespace text or version
 * text in that buffer. All detection uses raw bytes from the preloaded prefix only, so a marker
 * beyond it is never seen. Search strings become UTF-8 bytes once and are cached in SEEKS.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.proxy.model.CachedResponse;
import ee.belbevia.dogis.proxy.utils.FilterDescribeFeatureType;
import ee.belbevia.dogis.proxy.utils.FilterSchemaLocation;
import ee.belbevia.dogis.proxy.utils.FilterWfs;
import ee.belbevia.dogis.proxy.utils.FilterWfs100;
import ee.belbevia.dogis.proxy.utils.FilterWms100;
import ee.belbevia.dogis.proxy.utils.FilterWms11x;
import ee.belbevia.dogis.proxy.utils.FilterWms130;
import ee.belbevia.dogis.proxy.utils.FilterXml;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.hc.core5.http.NameValuePair;
import org.springframework.http.HttpMethod;

/**
 * Xml response filter selection helper.
 */
class ProxyServiceXmlHelper {

    protected static final String GETFEATURE = "getfeature";
    protected static final String DESCRIBEFEATURETYPE = "describefeaturetype";
    protected static final String GETCAPABILITIES = "getcapabilities";
    protected static final String PARAM_SERVICE = "service";
    protected static final String PARAM_REQUEST = "request";
    protected static final String PARAM_FEATURECOLLECTION = "FeatureCollection";
    protected static final String WFS = "WFS";
    protected static final String WMS = "WMS";
    /**
     * Keyed by search string and never cleared; values are shared arrays.
     */
    private static final Map<String, byte[]> SEEKS = new ConcurrentHashMap<>();

    private ProxyServiceXmlHelper() {
    }

    static boolean isXml(final byte[] buffer) {
        // Only the first six bytes are examined, so up to five leading bytes such as whitespace
        // are tolerated; the buffer must hold at least six bytes.
        for (int i = 0; i < 6; i++) {
            if (buffer[i] == '<') {
                return true;
            }
        }
        return false;
    }

    static InputStream preload(InputStream in, final byte[] tmp) throws IOException {
        // BOMInputStream strips a byte-order mark, so detection sees the document's first real
        // bytes.
        final BOMInputStream bom = BOMInputStream.builder().setInputStream(in).get();
        int len = 0;
        int pos = 0;
        // Reads until tmp is full or the stream ends. A zero-byte read adds nothing and the loop
        // tries again.
        while ((len = bom.read(tmp, pos, tmp.length - pos)) != -1) {
            if (len <= 0) {
                continue;
            }
            pos += len;
            if (pos == tmp.length) {
                break;
            }
        }
        // The ByteArrayInputStream reads from tmp itself, so the caller must not reuse tmp until
        // the returned stream is consumed.
        ByteArrayInputStream buff = new ByteArrayInputStream(tmp, 0, pos);
        // At end of stream only the buffered bytes remain and the source is closed. Otherwise the
        // prefix is chained before the rest: a 20000-byte body with an 8192-byte tmp yields 8192
        // buffered bytes followed by 11808 read from bom.
        if (len == -1) {
            bom.close();
            return buff;
        } else {
            return new SequenceInputStream(buff, bom);
        }
    }

    /**
     * Guess exact response type and return a pertinent FilterXml instance
     *
     * @param method           request method
     * @param type             content type
     * @param buffer           FilterXml instance input
     * @param out              FilterXml output
     * @param session          session
     * @param queryStringPairs query string parameters
     * @param hostEncoder      host encoder
     * @return FilterXml instance or null for unsupported content type
     */
    static FilterXml guessFilter(final HttpMethod method, final String type, final byte[] buffer, final OutputStream out, final HttpSession session, final List<NameValuePair> queryStringPairs, final ProxyHostMapperService hostEncoder) {
        // A GET with no query parameters is never filtered. A POST is filtered only when a
        // FeatureCollection element appears, and then by FilterSchemaLocation. Other methods get
        // null.
        switch (method.name()) {
            case "GET":
                return queryStringPairs.isEmpty() ? null : guessGet(type, buffer, out, session, queryStringPairs, hostEncoder);
            case "POST":
                return seekTag(buffer, PARAM_FEATURECOLLECTION, 0) > 0 ? new FilterSchemaLocation(out) : null;
            default:
                return null;
        }
    }

    // GET request
    protected static FilterXml guessGet(final String type, final byte[] buffer, final OutputStream out, final HttpSession session, final List<NameValuePair> queryStringPairs, final ProxyHostMapperService hostEncoder) {
        // Parameter names match case-insensitively and the request value is lowercased, but the
        // service value is compared exactly, so "wms" does not select the WMS branch. For WMS,
        // only GetCapabilities is filtered.
        final Optional<NameValuePair> query = getRequestParameterValue(PARAM_REQUEST, queryStringPairs);
        if (query.isPresent()) {
            final Optional<NameValuePair> service = getRequestParameterValue(PARAM_SERVICE, queryStringPairs);
            if (service.isPresent()) {
                switch (service.get().getValue()) {
                    case WMS:
                        return GETCAPABILITIES.equals(ProxyServiceHelper.getLowercase(query.get().getValue())) ? getWmsCapabilities(type, buffer, out, session, new CachedResponse(), hostEncoder) : null;
                    case WFS:
                        return guessGetWfs(buffer, out, session, query, hostEncoder);
                    default:
                        break;
                }
            }
        }
        return null;
    }

    // WFS request
    protected static FilterXml guessGetWfs(final byte[] buffer, final OutputStream out, final HttpSession session, final Optional<NameValuePair> query, final ProxyHostMapperService hostEncoder) {
        // Lowercasing lets "GetFeature" or "GETFEATURE" reach the same case. Each branch also
        // checks the buffer's root element, and an unknown request returns null.
        final String queryname = query.isPresent() ? ProxyServiceHelper.getLowercase(query.get().getValue()) : null;
        if (queryname != null) {
            switch (queryname) {
                case GETCAPABILITIES:
                    return getWfsCapabilities(buffer, out, session, new CachedResponse(), hostEncoder);
                case DESCRIBEFEATURETYPE:
                    return getDescribeFeatureType(buffer, out, new CachedResponse());
                case GETFEATURE:
                    return seekTag(buffer, PARAM_FEATURECOLLECTION, 0) > 0 ? new FilterSchemaLocation(out) : null;
                default:
                    return null;
            }
        }

        return null;
    }

    // Check for the query parameter
    protected static Optional<NameValuePair> getRequestParameterValue(@Nonnull final String name, final List<NameValuePair> queryStringPairs) {
        final String lowerCaseName = ProxyServiceHelper.getLowercase(name);
        // Returns the first pair with a matching name, so REQUEST=a&request=b yields a.
        return queryStringPairs.stream().filter(pr -> lowerCaseName.equals(ProxyServiceHelper.getLowercase(pr.getName()))).findFirst();
    }

    // DescribeFeatureType response
    protected static FilterXml getDescribeFeatureType(final byte[] buffer, final OutputStream out, final CachedResponse cache) {
        // The ':' rule in seekTag lets a prefixed root such as xsd:schema match.
        return seekTag(buffer, "schema", 0) > 0 ? new FilterDescribeFeatureType(out, null, null, cache) : null;
    }

    protected static FilterXml getWfsCapabilities(final byte[] buffer, final OutputStream out, final HttpSession session, final CachedResponse cache, final ProxyHostMapperService hostEncoder) {
        FilterXml filter = null;
        final int pos = seekTag(buffer, "WFS_Capabilities", 0);
        if (pos > 0) {
            // Searching starts after the root tag: if the OWS namespace text appears there,
            // FilterWfs is chosen; otherwise FilterWfs100.
            if (seekFragment(buffer, "http://www.opengis.net/ows", pos)) {
                filter = new FilterWfs(out, session, hostEncoder, cache);
            } else {
                filter = new FilterWfs100(out, session, hostEncoder, cache);
            }
        }
        return filter;
    }

    protected static FilterXml getWmsCapabilities(final String type, final byte[] buffer, final OutputStream out, final HttpSession session, final CachedResponse cache, final ProxyHostMapperService hostEncoder) {
        FilterXml filter = null;
        // Parameters are dropped before comparing, so "text/xml; charset=UTF-8" becomes
        // "text/xml". The comparison is case-sensitive and type must be non-null, since switching
        // on null throws.
        final String contentType = extractContentType(type);
        switch (contentType) {
            case "application/vnd.ogc.wms_xml":
                if (seekTag(buffer, "WMT_MS_Capabilities", 0) > 0) {
                    filter = new FilterWms11x(out, session, hostEncoder, cache);
                }
                break;
            case "text/xml": {
                // A WMS_Capabilities root is checked first. Otherwise WMT_MS_Capabilities is split
                // by the version text after it, with '?' standing for the quote, so
                // version="1.1.1" selects FilterWms11x. Neither version leaves the filter null.
                if (ProxyServiceXmlHelper.seekTag(buffer, "WMS_Capabilities", 0) > 0) {
                    filter = new FilterWms130(out, session, hostEncoder, cache);
                    break;
                }
                int pos = ProxyServiceXmlHelper.seekTag(buffer, "WMT_MS_Capabilities", 0);
                if (pos > 0) {
                    if (ProxyServiceXmlHelper.seekFragment(buffer, "version=?1.0", pos)) {
                        filter = new FilterWms100(out, session, hostEncoder, cache);
                    } else if (ProxyServiceXmlHelper.seekFragment(buffer, "version=?1.1", pos)) {
                        filter = new FilterWms11x(out, session, hostEncoder, cache);
                    }
                }
                break;
            }
            default:
                break;
        }
        return filter;
    }

    protected static String extractContentType(final String type) {
        int idx = type.indexOf(';');
        // Without ';' the type is returned as is, untrimmed.
        return idx < 0 ? type : type.substring(0, idx).trim();
    }

    // '?' in the fragment matches any single byte
    protected static boolean seekFragment(final byte[] buffer, final String fragment, final int pos) {
        int n;
        // Plain byte-by-byte search from pos: "version=?1.0" matches both version="1.0" and
        // version='1.0'.
        final byte[] seek = getSeek(fragment);
        final int max = buffer.length - seek.length + 1;
        for (int i = pos; i < max; i++) {
            n = 0;
            for (int k = i; seek[n] == '?' || buffer[k] == seek[n]; k++) {
                n++;
                if (n == seek.length) {
                    return true;
                }
            }
        }
        return false;
    }

    // Finds a tag name preceded by '<' or a namespace ':' and followed by '>' or whitespace
    protected static int seekTag(final byte[] buffer, final String tagName, final int pos) {
        // Returns the index just after the name, or -1. For "<a>" and tag "a", i=0 is '<', byte 1
        // matches, and byte 2 is '>', so 2 is returned; a match is always at least 2, which is why
        // callers test > 0. "<schemaX" does not match "schema" because the next byte must be '>'
        // or whitespace.
        final byte[] seek = getSeek(tagName);
        final int max = buffer.length - seek.length + 1;
        final int nmax = buffer.length - 1;
        for (int i = pos; i < max; i++) {
            if (buffer[i] == '<' || buffer[i] == ':') {
                int n = 0;
                while (++i < nmax && n < seek.length && buffer[i] == seek[n++]) {
                    if (n == seek.length) {
                        i++;
                        if (buffer[i] == '>' || buffer[i] <= ' ') {
                            return i;
                        }
                    }
                }
                // The failed inner loop leaves i on the mismatching byte; stepping back lets the
                // outer loop check that byte, which may itself start a tag.
                i--;
            }
        }
        return -1;
    }

    protected static byte[] getSeek(final String value) {
        // Each distinct string is encoded once; callers share the returned array and must not
        // modify it.
        return SEEKS.computeIfAbsent(value, k -> {
            try {
                return k.getBytes(StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException ex) {
                CommonUtils.doNothing(ex);
                return new byte[1];
            }
        });
    }
}
