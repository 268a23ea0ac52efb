/*
 * Exercises the two servlet filters with Spring's mock request, response and chain.
 * ModuleAuthorizationFilter takes a thread name from X-D6-ModWork, applies it to the current
 * thread while the chain runs, and turns X-D6-Authorization into id-code and map-session request
 * attributes. BasicAuthenticationRemoverFilter hides the Authorization header from the rest of the
 * chain and keeps its value as a request attribute. Because the first filter renames the running
 * thread, the test puts the original name back in finally.
 */
package ee.belbevia.dogis.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The two filters a module registers to read what the proxy sends it.
 */
class ModuleFiltersTest {

  @Test
  void moduleWorkNamesTheThreadAndCarriesTheUser() throws ServletException, IOException {
    // Saved so that the rename done by the filter cannot leak into later tests that run on the
    // same thread.
    String thread = Thread.currentThread().getName();
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("X-D6-ModWork", "http-nio-8080-exec-7");
    request.addHeader("X-D6-Authorization", "MzgwMDEwMTAwMDA6bXM6MQ==");
    // The second request carries an authorization value that yields no id-code attribute; the
    // third has authorization but no work header, and it must get no attribute either.
    MockHttpServletRequest broken = new MockHttpServletRequest();
    broken.addHeader("X-D6-ModWork", "w");
    broken.addHeader("X-D6-Authorization", "bm8tY29sb24=");
    MockHttpServletRequest direct = new MockHttpServletRequest();
    direct.addHeader("X-D6-Authorization", "MzgwMDEwMTAwMDA6bXM6MQ==");
    try {
      // A one-element array lets the anonymous servlet report the thread name it ran under.
      String[] named = new String[1];
      new ModuleAuthorizationFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain(new HttpServlet() {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) {
          named[0] = Thread.currentThread().getName();
        }
      }));

      // The servlet saw the name taken from the header, which shows the rename is in force while
      // the chain runs.
      assertEquals("http-nio-8080-exec-7", named[0]);
      assertEquals("38001010000", request.getAttribute("X-D6-IDCode"));
      assertEquals("ms:1", request.getAttribute("X-D6-Mapsession"));
      // setAuthorizationInfo is called directly, without a chain, to check the two requests that
      // must be left without an id-code attribute.
      new ModuleAuthorizationFilter().setAuthorizationInfo(broken);
      assertNull(broken.getAttribute("X-D6-IDCode"));
      new ModuleAuthorizationFilter().setAuthorizationInfo(direct);
      assertNull(direct.getAttribute("X-D6-IDCode"));
    } finally {
      Thread.currentThread().setName(thread);
    }
  }

  @Test
  void authorizationHeaderIsHiddenAndKeptAsAttribute() throws ServletException, IOException {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("Authorization", "Bearer tok");
    request.addHeader("Accept", "text/xml");
    MockFilterChain chain = new MockFilterChain();

    // The mock chain records the request it was handed, which is the wrapped one, while the
    // original request keeps the removed value as an attribute.
    new BasicAuthenticationRemoverFilter().doFilter(request, new MockHttpServletResponse(), chain);
    HttpServletRequest passed = (HttpServletRequest) chain.getRequest();

    assertEquals("Bearer tok", request.getAttribute("REMOVED:Authorization"));
    // Lookups by any letter case of the name find nothing, and the list of header names keeps only
    // Accept.
    assertNull(passed.getHeader("AUTHORIZATION"));
    assertFalse(passed.getHeaders("authorization").hasMoreElements());
    assertEquals(Collections.list(passed.getHeaderNames()), List.of("Accept"));
    assertEquals("text/xml", passed.getHeader("Accept"));
  }
}
