package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCacheLocal;

import jakarta.servlet.http.Cookie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The header rules of the proxy in both directions, and the form body written out again.
 */
class JdkProxyServiceTest {

  private final ProxyHostMapperService hostEncoder = new ProxyHostMapperService(new ProxyMappingsCacheLocal() {
  }, "", "dogis");
  private final JdkProxyCommon common = new JdkProxyCommon(null, hostEncoder, "", null, null, "");
  private final JdkProxyGetDeleteService service = new JdkProxyGetDeleteService(common);

  private Map<String, List<String>> forwarded(String route, boolean isModUrl, MockHttpServletRequest request) throws HttpStatusException {
    HttpHeaders headers = new HttpHeaders();
    headers.add("Host", "proxy.test");
    headers.add("Authorization", "Basic Y2xpZW50OnNlY3JldA==");
    headers.add("X-D6-Authorization", "forged");
    headers.add("Accept", "text/xml");
    headers.addAll("X-Many", List.of("1", "2"));
    headers.addAll("Cookie", List.of("k_sid=abc", "other=1"));
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://maps.test/"));
    service.addRequestHeaders("k", headers, request, route, isModUrl, builder);
    return builder.build().headers().map();
  }

  @Test
  void requestHeadersGoUpstreamLessHopAndAuthorizationHeadersWithTheProxysCookiesAndToken() throws HttpStatusException {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setAttribute("DoGIS:OAuthToken", "tok");
    request.setAttribute("X-D6-ProxyUrl", "/dogis/mod/demo");

    Map<String, List<String>> module = forwarded("http://modules.test/demo", true, request);
    Map<String, List<String>> withUser = forwarded("http://user:pw@maps.test/wfs", false, new MockHttpServletRequest());

    assertEquals(List.of("Bearer tok"), module.get("Authorization"));
    assertEquals(List.of("/dogis/mod/demo"), module.get("X-D6-ProxyUrl"));
    assertEquals(List.of(Thread.currentThread().getName()), module.get("X-D6-ModWork"));
    assertEquals(List.of("text/xml"), module.get("Accept"));
    assertEquals(List.of("1", "2"), module.get("X-Many"));
    assertEquals(List.of("sid=abc"), module.get("Cookie"));
    assertNull(module.get("Host"));
    assertNull(module.get("X-D6-Authorization"));
    assertEquals(List.of("Basic dXNlcjpwdw=="), withUser.get("Authorization"));
    assertNull(withUser.get("X-D6-ModWork"));
  }

  @Test
  void eachCookieOfOneCookieHeaderIsTested() throws HttpStatusException {
    HttpHeaders headers = new HttpHeaders();
    headers.add("Cookie", "other=1; k_sid=abc; k_lang=et");
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://maps.test/"));
    service.addRequestHeaders("k", headers, new MockHttpServletRequest(), "http://maps.test/wfs", false, builder);

    assertEquals(List.of("sid=abc; lang=et"), builder.build().headers().map().get("Cookie"));
  }

  @Test
  void aRequestBodyCutShortFailsInsteadOfEndingTheUpstreamBody() throws Exception {
    InputStream cut = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("client gone");
      }
    });
    CompletableFuture<Throwable> end = new CompletableFuture<>();
    service.getBodyPublisher(cut, false).subscribe(new Flow.Subscriber<ByteBuffer>() {
      @Override
      public void onSubscribe(Flow.Subscription subscription) {
        subscription.request(Long.MAX_VALUE);
      }

      @Override
      public void onNext(ByteBuffer item) {
      }

      @Override
      public void onError(Throwable throwable) {
        end.complete(throwable);
      }

      @Override
      public void onComplete() {
        end.complete(null);
      }
    });

    assertNotNull(end.get(20, TimeUnit.SECONDS));
  }

  @Test
  void responseHeadersPassRenamedRewrittenOrNotAtAll() {
    MockHttpServletResponse response = new MockHttpServletResponse();
    URI query = URI.create("http://maps.test/wfs/a/b?x=1");
    Map.of("Content-Type", "text/xml", "ETag", "\"1\"", "Server", "maps", "X-Other", "1")
        .forEach((name, value) -> common.addResponseHeader(response, "k", true, query, null, name, value));
    common.addResponseHeader(response, "k", true, query, null, "Set-Cookie", "sid=abc; Path=/x; Max-Age=60");
    common.addResponseHeader(response, "k", true, query, null, "Set-Cookie", "wide=1; Domain=maps.test");

    assertEquals("text/xml", response.getHeader("Content-Type"));
    assertEquals("\"1\"", response.getHeader("ETag"));
    assertNull(response.getHeader("Server"));
    assertNull(response.getHeader("X-Other"));
    Cookie[] cookies = response.getCookies();
    assertEquals(1, cookies.length);
    assertEquals("k_sid", cookies[0].getName());
    assertEquals("/dogis/service/k/x", cookies[0].getPath());
    assertEquals(60, cookies[0].getMaxAge());
    assertTrue(cookies[0].isHttpOnly() && cookies[0].getSecure());

    String wfs = hostEncoder.getProxyUrl("http://maps.test/wfs", null);
    common.addResponseHeader(response, "k", false, query, null, "Location", "http://maps.test/wfs?x=2");
    assertEquals(wfs + "?x=2", response.getHeader("Location"));
    common.addResponseHeader(response, "k", false, query, null, "Location", "/next");
    assertEquals("/dogis/service/k/next", response.getHeader("Location"));
    common.addResponseHeader(response, "k", false, query, null, "Location", "c");
    assertEquals(hostEncoder.getProxyUrl("http://maps.test/wfs/a/c", null), response.getHeader("Location"));
  }

  @Test
  void formPostBodyIsWrittenFromItsParametersLessTheQuerys() throws IOException {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service/k");
    request.setQueryString("x=1&y");
    request.setParameter("x", "1", "9");
    request.setParameter("y", "");
    request.setParameter("b", "two words");

    assertArrayEquals("x=9&b=two+words".getBytes(StandardCharsets.UTF_8), JdkProxyPostPutService.getFormBody(request).readAllBytes());
  }
}
