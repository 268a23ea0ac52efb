/*
 * Checks that ConfigurationClientFilter swaps hrefs between proxy URLs and remote URLs. A local
 * mappings cache, a ProxyHostMapperService that writes URLs under /dogis and the filter all share
 * one cache. getProxyUrl records each mapping either in the anonymous maps or in the session's
 * maps. unfilterBookmark later turns the keys back into remote URLs through the same cache and
 * session, and filterBookmark turns them into proxy URLs again. A key from a session map resolves
 * only with that same session.
 */
package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.exception.ManagedClientException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.model.UnfilteredBookmark;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCacheLocal;
import ee.belbevia.dogis.utils.JsonParserService;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Bookmarks going out with proxy keys in their hrefs and coming back with the remote URLs.
 */
class ConfigurationClientFilterTest {

  /**
   * An empty subclass is enough to get a concrete local cache. JUnit makes a new test instance for
   * each method, so every test starts with empty maps.
   */
  private final ProxyMappingsCache cache = new ProxyMappingsCacheLocal() { };
  private final ProxyHostMapperService mapper = new ProxyHostMapperService(cache, "", "dogis");
  private final ConfigurationClientFilter filter = new ConfigurationClientFilter(mapper, cache, new JsonParserService());
  private final MockHttpSession session = new MockHttpSession();

  @Test
  void savedBookmarkHasRemoteUrlsAndNoKeysTheProgramAdds() throws ManagedException, IOException {
    // Called without a session, so the mapping goes to the anonymous maps.
    String shared = mapper.getProxyUrl("http://maps.example/wms", null);
    // not known anonymously, so it is mapped in the session, with a key of its own kind
    String own = mapper.getProxyUrl("http://private.example/wfs", session);
    assertTrue(own.startsWith("/dogis/service/") && !own.equals(shared), own);

    // The body mixes a mapped href with a query, a nested WFS href with a path after the key, an
    // href that was never mapped, and fields starting with an underscore.
    UnfilteredBookmark mark = filter.unfilterBookmark("{\"title\":\"T\",\"comment\":\"C\",\"_coreApp\":{},\"_username\":\"x\","
        + "\"main\":{\"appId\":\"demo\",\"zoom\":2},\"layers\":[{\"href\":\"" + shared + "?LAYERS=roads\",\"_authorized\":true,"
        + "\"WFS\":{\"href\":\"" + own + "/typeName\"}},{\"href\":\"http://other.example/x\"}]}", session);

    assertEquals("T", mark.title());
    assertEquals("C", mark.comment());
    JsonNode json = new ObjectMapper().readTree(mark.json());
    // Of main only zoom is kept; appId is dropped.
    assertEquals("{\"zoom\":2}", json.get("main").toString());
    assertFalse(mark.json().contains("_coreApp") || mark.json().contains("_username") || mark.json().contains("_authorized"), mark.json());
    // The proxy part is replaced and what follows it is kept. An href the mapper never produced is
    // left as it is.
    assertEquals("http://maps.example/wms?LAYERS=roads", json.at("/layers/0/href").asText());
    assertEquals("http://private.example/wfs/typeName", json.at("/layers/0/WFS/href").asText());
    assertEquals("http://other.example/x", json.at("/layers/1/href").asText());

    // and out again with the same keys
    Map<String, Object> out = filter.filterBookmark(mark.json(), session);
    // Going out again, the remote URL gets back the same anonymous proxy URL it had before, query
    // included.
    assertTrue(out.toString().contains("href=" + shared + "?LAYERS=roads"), out::toString);
  }

  @Test
  void sessionKeysComeBackOnlyInTheirSession() {
    String own = mapper.getProxyUrl("http://private.example/wfs", session);
    String mark = "{\"layers\":[{\"href\":\"" + own + "\"}]}";

    // Refused in three cases: a session key without a session, the same key in another session,
    // and a key no map holds.
    assertThrows(ManagedClientException.class, () -> filter.unfilterBookmark(mark, null));
    assertThrows(ManagedClientException.class, () -> filter.unfilterBookmark(mark, new MockHttpSession()));
    assertThrows(ManagedClientException.class, () -> filter.unfilterBookmark("{\"href\":\"/dogis/service/zz9\"}", session));
  }
}
