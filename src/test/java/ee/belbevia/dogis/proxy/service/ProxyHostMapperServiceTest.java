/*
 * Checks the round trip between remote URLs and proxy keys. ProxyHostMapperService writes keys
 * into a cache that the test reads directly. Keys made without a session have the AUTHORIZED bit
 * clear and decode for any caller. Keys made with a session have the bit set and decode only in
 * that session.
 */
package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCacheLocal;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Remote URLs become proxy keys and keys decode to remote URLs again: anonymous keys for everyone,
 * keys with bit 256 only in the session that made them.
 */
class ProxyHostMapperServiceTest {

  private final ProxyMappingsCache cache = new ProxyMappingsCacheLocal() {
  };
  /**
   * "/gw" and "dogis" become the first two path segments of every proxy URL, followed by
   * "service/".
   */
  private final ProxyHostMapperService mapper = new ProxyHostMapperService(cache, "/gw", "dogis");

  private static String key(String proxyUrl) {
    // The key is captured from the proxy URL and any path or query after it is dropped. The class
    // [0-9a-u] accepts the digits of any radix up to 31.
    return proxyUrl.replaceAll("^/gw/dogis/service/([0-9a-u]+).*$", "$1");
  }

  @Test
  void anonymousKeysKeepPathAndQueryAndDecodeForEveryone() {
    String proxyUrl = mapper.getProxyUrl("http://maps.test:80/wms?SERVICE=WMS", null);
    String key = key(proxyUrl);

    // The query stays after the key, and the key itself parses in KEYRADIX.
    assertEquals("/gw/dogis/service/" + key + "?SERVICE=WMS", proxyUrl);
    assertEquals(0L, Long.parseLong(key, ProxyHostMapperService.KEYRADIX) & ProxyHostMapperService.AUTHORIZED);
    assertEquals("/gw/dogis/service/" + key + "/", mapper.getProxyUrl("http://maps.test/wms/", null));
    assertEquals("http://maps.test/wms", cache.getRemoteUrlFromKey(key, null));
    assertEquals("http://maps.test/wms", cache.getRemoteUrlFromKey(key, new MockHttpSession()));
    // A relative URL is returned unchanged.
    assertEquals("/relative/path", mapper.getProxyUrl("/relative/path", null));
  }

  @Test
  void sessionKeysDecodeOnlyInTheirSession() {
    MockHttpSession session = new MockHttpSession();
    String anonymous = key(mapper.getProxyUrl("http://maps.test/wfs", null));
    String key = key(mapper.getProxyUrl("http://private.test/wfs?a=1", session));

    assertEquals(ProxyHostMapperService.AUTHORIZED, Long.parseLong(key, ProxyHostMapperService.KEYRADIX) & ProxyHostMapperService.AUTHORIZED);
    assertEquals("http://private.test/wfs", cache.getRemoteUrlFromKey(key, session));
    assertNull(cache.getRemoteUrlFromKey(key, new MockHttpSession()));
    assertNull(cache.getRemoteUrlFromKey(key, null));
    // A URL that was first mapped without a session keeps that anonymous key even when a session
    // asks for it.
    assertEquals(anonymous, key(mapper.getProxyUrl("http://maps.test/wfs", session)));
    // Another session asking for the same private URL gets a new key.
    assertNotEquals(key, key(mapper.getProxyUrl("http://private.test/wfs", new MockHttpSession())));
    // A malformed key decodes to null.
    assertNull(cache.getRemoteUrlFromKey("not-a-key", session));
  }
}
