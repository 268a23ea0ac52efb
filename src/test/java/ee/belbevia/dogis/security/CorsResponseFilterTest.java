/*
 * Tests CorsResponseFilter against an allow-list of two origins. Each test sends one request
 * through a fresh filter and then reads the shared response and chain. A non-null chain request
 * shows that the filter passed the request on.
 */
package ee.belbevia.dogis.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CorsResponseFilterTest {

  private final MockHttpServletResponse response = new MockHttpServletResponse();
  private final MockFilterChain chain = new MockFilterChain();

  private void filter(String method, String origin) throws ServletException, IOException {
    MockHttpServletRequest request = new MockHttpServletRequest(method, "/version");
    if (origin != null) {
      request.addHeader("Origin", origin);
      // The header is set only together with Origin, so preflight echoing is tested only for
      // listed origins.
      request.addHeader("Access-Control-Request-Headers", "X-A");
    }
    // The listed origin with "<x>" checks how the filter escapes the origin it echoes.
    new CorsResponseFilter(Set.of("http://app.test", "http://app.test/<x>")).doFilter(request, response, chain);
  }

  @Test
  void requestsFromAnOriginAreAllowedWithCredentials() throws ServletException, IOException {
    filter("GET", "http://app.test/<x>");

    // The origin comes back HTML-escaped: "<x>" becomes "&lt;x&gt;".
    assertEquals("http://app.test/&lt;x&gt;", response.getHeader("Access-Control-Allow-Origin"));
    assertEquals("true", response.getHeader("Access-Control-Allow-Credentials"));
    // A plain GET does not echo the requested headers.
    assertNull(response.getHeader("Access-Control-Allow-Headers"));
    assertNotNull(chain.getRequest());
  }

  @Test
  void preflightIsAnsweredHereAndUnsupportedMethodsRefused() throws ServletException, IOException {
    filter("OPTIONS", "http://app.test");

    assertEquals("X-A", response.getHeader("Access-Control-Allow-Headers"));
    // A preflight may be cached for 86400 seconds, which is one day.
    assertEquals("86400", response.getHeader("Access-Control-Max-Age"));
    // The filter answers OPTIONS itself and does not call the chain.
    assertNull(chain.getRequest());

    MockHttpServletResponse patch = new MockHttpServletResponse();
    new CorsResponseFilter(Set.of()).doFilter(new MockHttpServletRequest("PATCH", "/version"), patch, new MockFilterChain());
    // PATCH is refused with 405 even with no Origin and an empty allow-list.
    assertEquals(405, patch.getStatus());
  }

  @Test
  void otherOriginsGetNoCorsHeaders() throws ServletException, IOException {
    filter("GET", "http://other.test");

    // An unlisted origin gets no CORS headers, but its request still passes down the chain.
    assertNull(response.getHeader("Access-Control-Allow-Origin"));
    assertNull(response.getHeader("Access-Control-Allow-Credentials"));
    assertNotNull(chain.getRequest());
  }
}
