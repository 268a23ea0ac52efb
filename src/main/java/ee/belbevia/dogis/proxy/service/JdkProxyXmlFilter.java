/*
 * Picks an XML rewriting filter for a proxied response by looking at the HTTP method, the content
 * type, the query parameters and the first bytes of the response body. preload fills a
 * caller-supplied buffer from the stream, with any byte order mark removed, and returns a stream
 * that replays those bytes before the rest of the body. That buffer must be filled before
 * guessFilter is called, because every later choice scans it. GET requests are routed by the
 * service and request parameters to WMS or WFS helpers, which use the byte-level seekTag and
 * seekFragment to confirm the root element and version before building a filter. The byte forms of
 * search strings are cached in the shared SEEKS map.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.model.NameValueRecord;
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
import org.springframework.http.HttpMethod;

/**
 * Holds only static helpers, and the private constructor blocks instances.
 */
@SuppressWarnings("EmptyLineSeparatorCheck")
class JdkProxyXmlFilter {

  /**
   * The lowercase constants are compared against parameter values after lowercasing them, while
   * PARAM_FEATURECOLLECTION is an XML tag name and is matched byte for byte, so its case matters.
   */
  static final String GETFEATURE = "getfeature";
  static final String DESCRIBEFEATURETYPE = "describefeaturetype";
  static final String GETCAPABILITIES = "getcapabilities";
  static final String PARAM_SERVICE = "service";
  static final String PARAM_REQUEST = "request";
  static final String PARAM_FEATURECOLLECTION = "FeatureCollection";
  static final String WFS = "wfs";
  static final String WMS = "wms";
  
  /**
   * Maps each search string to its UTF-8 bytes, filled lazily by getSeek; a concurrent map because
   * all requests share it.
   */
  static final Map<String, byte[]> SEEKS = new ConcurrentHashMap<>();
  
  private JdkProxyXmlFilter() {
    // Utility class
  }
  
  /**
   * Treats the body as XML when a '<' appears within the first six bytes, so a short prolog of
   * whitespace is allowed; the buffer must hold at least six bytes or indexing fails.
   */
  static boolean isXml(final byte[] buffer) {
    for (int i = 0; i < 6; i++) {
      if (buffer[i] == '<') {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Create new preloaded input stream with the BOM removed.
   * @param in the input stream
   * @param tmp the temporary buffer
   * @return the preloaded input stream for later use
   * @throws IOException on read error
   */
  static InputStream preload(final InputStream in, final byte[] tmp) throws IOException {
    // The default builder drops a leading UTF-8 byte order mark, so the scans below see '<' at the
    // true start of the document.
    var bom = BOMInputStream.builder().setInputStream(in).get();
    int len = 0;
    int pos = 0;
    // Keeps reading until tmp is full or the stream ends; pos counts the bytes filled so far, and
    // zero-length reads are skipped and retried.
    while ((len = bom.read(tmp, pos, tmp.length - pos)) != -1) {
      if (len <= 0) {
        continue;
      }
      pos += len;
      // When the buffer is full, the loop leaves with len holding the last positive count rather
      // than -1, which tells the code below that more data may follow.
      if (pos == tmp.length) {
        break;
      }
    }
    // Wraps only the filled prefix, tmp[0..pos), and leaves the same bytes in tmp for the seek
    // methods.
    final var buff = new ByteArrayInputStream(tmp, 0, pos);
    // The whole body fitted in the buffer, so the underlying stream is closed and only the
    // in-memory copy is returned.
    if (len == -1) {
      bom.close();
      return buff;
    }
    // The body is longer than the buffer, so the caller reads the replayed prefix first and then
    // carries on from where preload stopped.
    return new SequenceInputStream(buff, bom);
  }

  /**
   * Guess filter class by parameters.
   * @param method the HTTP method
   * @param type the content type
   * @param buffer the temporary buffer
   * @param out the output stream
   * @param session the HTTP session to store WFS service prefixes
   * @param queryStringPairs the parsed query string
   * @param hostEncoder the hostname encoder
   * @return the filter or null
   */
  static Optional<FilterXml> guessFilter(
      final HttpMethod method, final String type, final byte[] buffer,
      final OutputStream out, final HttpSession session,
      final List<NameValueRecord> queryStringPairs,
      final ProxyHostMapperService hostEncoder) {
    FilterXml filter = null;
    // Only GET and POST can get a filter; any other method yields an empty Optional.
    switch (method.name()) {
      case "GET":
        // A GET without query parameters cannot name a service or request, so no filter is chosen.
        filter = queryStringPairs.isEmpty() ? null : guessGet(
            type, buffer, out, session, queryStringPairs, hostEncoder);
        break;
      case "POST":
        // seekTag returns the index after a match, which is always positive, so "> 0" means the
        // FeatureCollection root was found in the prefix.
        filter = seekTag(buffer, PARAM_FEATURECOLLECTION, 0) > 0
            ? new FilterSchemaLocation(out) : null;
        break;
      default:
        break;
    }
    return Optional.ofNullable(filter);
  }
  
  /**
   * Guess filter class for HTTP GET method by parameters.
   * @param type the content type
   * @param buffer the temporary buffer
   * @param out the output stream
   * @param session the HTTP session to store WFS service prefixes
   * @param queryStringPairs the parsed query string
   * @param hostEncoder the hostname encoder
   * @return the filter or null
   */
  protected static FilterXml guessGet(
      final String type, final byte[] buffer, final OutputStream out,
      final HttpSession session, final List<NameValueRecord> queryStringPairs,
      final ProxyHostMapperService hostEncoder) {
    // Both the request and service parameters must be present; if either is missing the result is
    // null.
    final Optional<NameValueRecord> query = getRequestParameterValue(PARAM_REQUEST, queryStringPairs);
    if (query.isPresent()) {
      final Optional<NameValueRecord> service = getRequestParameterValue(PARAM_SERVICE, queryStringPairs);
      if (service.isPresent()) {
        switch(JdkProxyCommon.getLowercase(service.get().value())) {
          case WMS:
            // For WMS, only GetCapabilities responses are filtered; every other WMS request passes
            // through unchanged.
            return GETCAPABILITIES.equals(JdkProxyCommon.getLowercase(query.get().value()))
              ? getWmsCapabilities(type, buffer, out, session, hostEncoder) : null;
          case WFS:
            return guessGetWfs(buffer, out, session, query, hostEncoder);
          default:
            break;
        }
      }
    }
    return null;
  }

  /**
   * Guess filter class for HTTP GET method for WFS service.
   * @param buffer the temporary buffer
   * @param out the output stream
   * @param session the HTTP session to store WFS service prefixes
   * @param query the request parameter
   * @param hostEncoder the hostname encoder
   * @return the filter or null
   */
  protected static FilterXml guessGetWfs(
      final byte[] buffer, final OutputStream out, final HttpSession session,
      final Optional<NameValueRecord> query, final ProxyHostMapperService hostEncoder) {
    // An absent request parameter yields a null name, which falls through to a null result.
    final String queryname = query.isPresent() ? JdkProxyCommon.getLowercase(query.get().value()) : null;
    if (queryname != null) {
      switch (queryname) {
      case GETCAPABILITIES:
        return getWfsCapabilities(buffer, out, session, hostEncoder);
      case DESCRIBEFEATURETYPE:
        return getDescribeFeatureType(buffer, out);
      case GETFEATURE:
        // A GetFeature response is filtered only when its prefix shows a FeatureCollection
        // element, so error documents and non-XML formats are left alone.
        return seekTag(buffer, PARAM_FEATURECOLLECTION, 0) > 0
            ? new FilterSchemaLocation(out) : null;
      default:
        break;
      }
    }
    return null;
  }
  
  /**
   * Get query string parameter value (case-insensitive).
   * @param name the query string parameter
   * @param queryStringPairs the parsed query string
   * @return the parameter value
   */
  protected static Optional<NameValueRecord> getRequestParameterValue(
      final @Nonnull String name, final List<NameValueRecord> queryStringPairs) {
    // Both sides are lowercased, so "REQUEST" and "request" match; with duplicate names, the first
    // pair in query order wins.
    final String lowerCaseName = JdkProxyCommon.getLowercase(name);
    return queryStringPairs.stream()
        .filter(pr -> lowerCaseName.equals(JdkProxyCommon.getLowercase(pr.name())))
        .findFirst();
  }
  
  /**
   * Get filter for parsing describeFeatureType.
   * @param buffer the temporary buffer of the preloaded XML
   * @param out the output stream
   * @return the filter
   */
  protected static FilterXml getDescribeFeatureType(final byte[] buffer, final OutputStream out) {
    // check for xsd:schema
    return seekTag(buffer, "schema", 0) > 0 ? new FilterDescribeFeatureType(out, null, null) : null;
  }
  
  /**
   * Get whether WFS capabilities is found in the XML fragment.
   * @param buffer the temporary buffer of the preloaded XML
   * @param out the output stream
   * @param session the HTTP session to store WFS service prefixes
   * @param hostEncoder the hostname encoder
   * @return the filter
   */
  protected static FilterXml getWfsCapabilities(
      final byte[] buffer, final OutputStream out,
      final HttpSession session,
      final ProxyHostMapperService hostEncoder) {
    FilterXml filter = null;
    // WFS_Capabilities
    final int pos = seekTag(buffer, "WFS_Capabilities", 0);
    // The search for the OWS namespace starts after the root tag; if the namespace is found,
    // FilterWfs is used, and if not, FilterWfs100.
    if (pos > 0) {
      filter = seekFragment(buffer, "http://www.opengis.net/ows", pos)
          ? new FilterWfs(out, session, hostEncoder)
          : new FilterWfs100(out, session, hostEncoder);
    }
    return filter;
  }
  
  /**
   * Get whether WMS capabilities is found in the XML fragment.
   * @param type the content type
   * @param buffer the temporary buffer of the preloaded XML
   * @param out the output stream
   * @param session the HTTP session to store WFS service prefixes
   * @param hostEncoder the hostname encoder
   * @return the filter or null
   */
  protected static FilterXml getWmsCapabilities(
      final String type, final byte[] buffer, final OutputStream out,
      final HttpSession session, final ProxyHostMapperService hostEncoder) {
    FilterXml filter = null;
    // Drops content type parameters first, so "text/xml; charset=UTF-8" is matched as "text/xml".
    final String contentType = extractContentType(type);
    switch (contentType) {
      case "text/xml":
        // WMS_Capabilities
        if (seekTag(buffer, "WMS_Capabilities", 0) > 0) {
          filter = new FilterWms130(out, session, hostEncoder);
          break;
        }
        // WMT_MS_Capabilities
        final int pos = seekTag(buffer, "WMT_MS_Capabilities", 0);
        if (pos > 0) {
          // The '?' wildcard matches the quote character, so both version="1.0" and version='1.0'
          // select FilterWms100.
          if (seekFragment(buffer, "version=?1.0", pos)) {
            filter = new FilterWms100(out, session, hostEncoder);
            break;
          }
          // "1.1" matches both 1.1.0 and 1.1.1; a WMT_MS_Capabilities root with any other version
          // leaves the filter null.
          if (seekFragment(buffer, "version=?1.1", pos)) {
            filter = new FilterWms11x(out, session, hostEncoder);
          }
        }
        break;
      // This content type goes straight to FilterWms11x once the root tag is found, with no
      // version check; any other content type gets no filter.
      case "application/vnd.ogc.wms_xml":
        // WMT_MS_Capabilities
        if (seekTag(buffer, "WMT_MS_Capabilities", 0) > 0) {
          filter = new FilterWms11x(out, session, hostEncoder);
        }
      default:
        break;
    }
    return filter;
  }
  
  /** get only first part of content type before semicolon. */
  protected static String extractContentType(final String type) {
    // Without a semicolon the type is returned as given, untrimmed; with one, the part before it
    // is trimmed.
    final int idx = type.indexOf(';');
    return idx < 0 ? type : type.substring(0, idx).trim();
  }
  
  /**
   * Seek fragment in buffer. The {@code ?} symbol in the fragment matches any byte.
   * @param buffer the temporary buffer of the preloaded XML
   * @param fragment the fragment string
   * @param pos the start position in buffer
   * @return the sought {@code fragment} is found in {@code buffer}
   */
  protected static boolean seekFragment(final byte[] buffer, final String fragment, final int pos) {
    // Scans naively from pos; max stops the last start index where the whole fragment still fits,
    // e.g. a 12-byte "version=?1.0" in a 100-byte buffer is tried at starts up to 88, so k never
    // passes the end.
    final byte[] seek = getSeek(fragment);
    final int max = buffer.length - seek.length + 1;
    for (int i = pos; i < max; i++) {
      int n = 0, k = i;
      // A '?' in the pattern matches any byte, and the first full match returns true.
      while (seek[n] == '?' || buffer[k] == seek[n]) {
        n++;
        if (n == seek.length) {
          return true;
        }
        k++;
      }
    }
    return false;
  }
  
  /**
   * Seek XML tag name in buffer. The method is
   * namespace-aware, but prefix is discarded and ignored.
   * @param buffer the temporary buffer of the preloaded XML
   * @param tagName the XML tag name to seek.
   * @param pos the start position in buffer
   * @return the position of the next symbol after the tag is found, or -1 if tag is not found.
   */
  protected static int seekTag(final byte[] buffer, final String tagName, final int pos) {
    // nmax keeps i at or below length-2 while matching, so reading the delimiter byte after the
    // name stays in bounds.
    final byte[] seek = getSeek(tagName);
    final int max = buffer.length - seek.length + 1, nmax = buffer.length - 1;
    for(int i = pos, n; i < max; i++) {
      // A match may start after '<' or after a namespace ':', so both "<WFS_Capabilities" and
      // "<wfs:WFS_Capabilities" are found.
      if (buffer[i] == '<' || buffer[i] == ':') { // < or skip namespace
        n = 0;
        while (++i < nmax && n < seek.length && buffer[i] == seek[n++]) { // i=pos+1
          if (n == seek.length) {
            i++;
            // The name must be followed by '>' or a byte at or below space, so "schema" does not
            // match "schemaLocation"; for "<a:WFS_Capabilities version", the match starts at the
            // ':' at index 2 and returns 19, the space.
            if (buffer[i] == '>' || buffer[i] <= 0x20) {
              return i;
            }
          }
        }
        // Steps back so the for loop's increment looks again at the byte that ended the match,
        // which may itself be a '<' starting a real tag.
        i--;
      }
    }
    return -1;
  }

  protected static byte[] getSeek(final String value) {
    // computeIfAbsent encodes each distinct string once and then reuses the cached array; callers
    // must not modify the returned bytes.
    return SEEKS.computeIfAbsent(
        value, k -> {
          try {
            // The charset-name overload declares a checked exception, hence the catch; every JVM
            // supports UTF-8.
            return k.getBytes(StandardCharsets.UTF_8.name());
          } catch (final UnsupportedEncodingException ex) {
            CommonUtils.doNothing(ex);
            return new byte[1];
          }
        }
    );
  }
  
}
