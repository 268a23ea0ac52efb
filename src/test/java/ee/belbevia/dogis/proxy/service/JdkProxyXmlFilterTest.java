/*
 * Tests that the proxy picks a filter for each map server document and rewrites it so that links
 * lead back through the proxy. Each case turns a query string into name/value pairs and preloads
 * the head of the document into a buffer. JdkProxyXmlFilter.guessFilter then chooses a filter from
 * the method, content type, buffered bytes and pairs, and the rest is streamed through it into a
 * byte array. The filter field holds the filter chosen by the latest call that found one, so a
 * test must ask addToCache before its next filter call.
 */
package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.model.NameValueRecord;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCacheLocal;
import ee.belbevia.dogis.proxy.utils.FilterXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Each kind of map server document through the filter the proxy picks for it; the documents are
 * the map server stand-in's, served from http://maps.test.
 */
class JdkProxyXmlFilterTest {

  /**
   * The mapper is built with an empty first string. With "/gw" there, ProxyHostMapperServiceTest
   * gets proxy URLs of the form "/gw/dogis/service/<key>".
   */
  private final ProxyHostMapperService hostEncoder = new ProxyHostMapperService(new ProxyMappingsCacheLocal() {
  }, "", "dogis");
  /**
   * The keys are asked for without a session, so they are anonymous keys. The filter gives the
   * same remote URL the same key, so these are the exact values the rewritten documents must
   * contain.
   */
  private final String key = hostEncoder.getProxyUrl("http://maps.test/wms", null);
  private final String wfsKey = hostEncoder.getProxyUrl("http://maps.test/wfs", null);
  private FilterXml filter;

  private static String sample(String name) throws IOException {
    return Files.readString(Path.of("stubs/mapserver/data", name)).replace("@BASE@", "http://maps.test");
  }

  /** @return what the client gets, or null when the document is passed on unfiltered */
  private String filter(HttpMethod method, String type, String xml, String query) throws IOException {
    // "SERVICE=WMS&REQUEST=GetCapabilities" becomes (SERVICE, WMS) and (REQUEST, GetCapabilities),
    // with no URL decoding. An empty query, as in the POST case, gives no pairs, while a pair
    // without '=' makes substring throw.
    List<NameValueRecord> pairs = query.isEmpty() ? List.of() : Arrays.stream(query.split("&"))
        .map(p -> new NameValueRecord(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1))).toList();
    // guessFilter decides from this buffer alone, so only the first 16384 bytes of the document
    // can affect the choice.
    byte[] buffer = new byte[16384];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The filter reads the stream that preload returns, not the original input.
    InputStream read = JdkProxyXmlFilter.preload(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), buffer);
    // out is handed to guessFilter, so the chosen filter writes the client's copy into it.
    Optional<FilterXml> chosen = JdkProxyXmlFilter.guessFilter(method, type, buffer, out, null, pairs, hostEncoder);
    // An empty Optional means the proxy passes the document on unchanged. Returning null lets
    // tests compare with assertEquals(null, ...).
    if (chosen.isEmpty()) {
      return null;
    }
    filter = chosen.get();
    filter.filter(read);
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void wmsCapabilitiesOfBothVersionsPointBackThroughTheProxy() throws IOException {
    for (String version : List.of("1.1.1", "1.3.0")) {
      String xml = filter(HttpMethod.GET, "text/xml; charset=UTF-8", sample("wms/capabilities-" + version + ".xml"),
          "SERVICE=WMS&REQUEST=GetCapabilities&VERSION=" + version);

      // Whatever prolog the sample has, the output starts with a UTF-8 declaration and a newline.
      assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<"), xml);
      // The href is the key plus the original query "SERVICE=WMS&", with the ampersand written
      // escaped as &amp;.
      assertTrue(xml.contains("<OnlineResource xlink:type=\"simple\" xlink:href=\"" + key + "?SERVICE=WMS&amp;\"/>"), xml);
      assertFalse(xml.contains("maps.test") || xml.contains("DOCTYPE") || xml.contains("schemaLocation"), xml);
      // Capabilities documents are marked as cacheable.
      assertTrue(filter.addToCache());
    }
    // The same document gives no filter for a GetFeatureInfo request or a JSON content type. Both
    // the request name and the content type take part in the choice.
    assertEquals(null, filter(HttpMethod.GET, "text/xml", sample("wms/capabilities-1.3.0.xml"), "SERVICE=WMS&REQUEST=GetFeatureInfo"));
    assertEquals(null, filter(HttpMethod.GET, "application/json", sample("wms/capabilities-1.3.0.xml"), "SERVICE=WMS&REQUEST=GetCapabilities"));
  }

  @Test
  void wfsCapabilitiesPointBackThroughTheProxy() throws IOException {
    // The lower-case parameter names here must select the same filter that upper-case names do on
    // the next call.
    String xml = filter(HttpMethod.GET, "text/xml", sample("wfs/capabilities-1.1.0.xml"), "service=WFS&request=GetCapabilities");
    String old = filter(HttpMethod.GET, "text/xml", """
        <WFS_Capabilities version="1.0.0" xmlns="http://www.opengis.net/wfs"><Service><OnlineResource>http://maps.test/wfs</OnlineResource></Service>
        <Capability><Request><GetFeature><DCPType><HTTP><Get onlineResource="http://maps.test/wfs?"/></HTTP></DCPType></GetFeature></Request></Capability>
        </WFS_Capabilities>""", "SERVICE=WFS&REQUEST=GetCapabilities");

    assertTrue(xml.contains("<ows:Get xlink:href=\"" + wfsKey + "?\"/><ows:Post xlink:href=\"" + wfsKey + "\"/>"), xml);
    assertFalse(xml.contains("maps.test"), xml);
    // In the WFS 1.0.0 document the URL sits in an onlineResource attribute. The filter writes
    // this empty element with a space before "/>".
    assertTrue(old.contains("<Get onlineResource=\"" + wfsKey + "?\" />"), old);
  }

  @Test
  void cdataFollowedByAChildAndTextIsClosedFirst() throws IOException {
    String xml = filter(HttpMethod.GET, "text/xml", """
        <WFS_Capabilities version="1.0.0" xmlns="http://www.opengis.net/wfs"><Service><Abstract><![CDATA[a < b]]><b>x</b> c</Abstract>
        </Service></WFS_Capabilities>""", "SERVICE=WFS&REQUEST=GetCapabilities");

    // The CDATA section keeps its raw "<" and is closed before the <b> child and the trailing
    // text.
    assertTrue(xml.contains("<Abstract><![CDATA[a < b]]><b>x</b> c</Abstract>"), xml);
  }

  @Test
  void describeFeatureTypeAndGetFeatureLoseTheirSchemaLocations() throws IOException {
    String schema = filter(HttpMethod.GET, "text/xml", sample("wfs/roads.xsd"), "SERVICE=WFS&REQUEST=DescribeFeatureType&TYPENAME=demo:roads");
    // This is read now because the next call replaces filter.
    boolean schemaCached = filter.addToCache();
    String features = filter(HttpMethod.GET, "text/xml; subtype=gml/3.1.1", sample("wfs/places.gml"), "SERVICE=WFS&REQUEST=GetFeature&TYPENAME=demo:places");
    // The POST has an empty query, yet it must produce the same output as the GET. The choice can
    // therefore rest on the content alone.
    String posted = filter(HttpMethod.POST, "text/xml", sample("wfs/places.gml"), "");

    // The import keeps its namespace but loses its schemaLocation attribute.
    assertTrue(schema.contains("<xsd:import namespace=\"http://www.opengis.net/gml\"/>"), schema);
    assertTrue(schemaCached);
    assertTrue(features.contains("<gml:featureMember><demo:places gml:id=\"places.1\">"), features);
    assertFalse(features.contains("schemaLocation") || features.contains("maps.test"), features);
    // filter here is the one from the POST call. Feature results are not marked cacheable.
    assertFalse(filter.addToCache());
    assertEquals(features, posted);
    // An exception report that answers a GetFeature is passed on unfiltered.
    assertEquals(null, filter(HttpMethod.GET, "text/xml", "<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\"/>",
        "SERVICE=WFS&REQUEST=GetFeature"));
  }
}
