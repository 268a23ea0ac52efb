/*
 * Drives XxeKillerFilter with mock requests and reports what the rest of the chain would read.
 * pass() builds a request from a method, a content type and a body, runs the filter, and returns
 * the body seen by the next element, or null when the chain was never reached. The tests cover XML
 * bodies refused for a DOCTYPE or ENTITY declaration, bodies that must come through unchanged, and
 * requests whose bodies the filter does not inspect.
 */
package ee.belbevia.dogis.proxy.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class XxeKillerFilterTest {

  private final XxeKillerFilter filter = new XxeKillerFilter();

  /** @return the body the rest of the chain reads, or null when the filter answered itself */
  private String pass(String method, String contentType, String body, MockHttpServletResponse response)
      throws ServletException, IOException {
    MockHttpServletRequest request = new MockHttpServletRequest(method, "/service/k");
    request.setContentType(contentType);
    request.setContent(body.getBytes(StandardCharsets.UTF_8));
    MockFilterChain chain = new MockFilterChain();
    filter.doFilter(request, response, chain);
    // MockFilterChain keeps a request only once doFilter reaches it, so null means the filter
    // answered on its own.
    ServletRequest passed = chain.getRequest();
    // Reads from the request the chain received, which may be a wrapper. An unchanged result shows
    // the body is still readable whole after the filter looked at it.
    return passed == null ? null : new String(passed.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void bodiesWithDoctypeOrEntityAreRefusedOthersPassUnchanged() throws ServletException, IOException {
    MockHttpServletResponse refused = new MockHttpServletResponse();
    // A body over 5000 characters with only a comment and no declaration must pass in full.
    String large = "<a>" + "x".repeat(5000) + "<!-- note --></a>";

    // A DOCTYPE after the XML declaration is refused, and the response carries status 418.
    assertNull(pass("POST", "text/xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE a SYSTEM \"http://evil.test/a.dtd\"><a/>", refused));
    assertEquals(418, refused.getStatus());
    assertNull(pass("PUT", "application/xml", "<a><!ENTITY e \"x\"></a>", new MockHttpServletResponse()));
    assertEquals(large, pass("POST", "text/xml", large, new MockHttpServletResponse()));
    // The DOCTYPE text sits inside a JSON string after 70 spaces. The body must pass because it is
    // JSON, not XML.
    String json = " ".repeat(70) + "{\"text\":\"<!DOCTYPE\"}";
    assertEquals(json, pass("POST", "application/json", json, new MockHttpServletResponse()));
    // An empty XML body passes through as empty.
    assertEquals("", pass("POST", "text/xml", "", new MockHttpServletResponse()));
  }

  @Test
  void doctypeAfterALongPrologIsRefused() throws ServletException, IOException {
    // The DOCTYPE comes only after a comment of over 1100 characters, so the filter has to look
    // past the long prolog to find it.
    String xml = "<?xml version=\"1.0\"?>\n<!-- " + "x".repeat(1100) + " -->\n<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>";

    assertNull(pass("POST", "text/xml", xml, new MockHttpServletResponse()));
  }

  @Test
  void formsAndBodilessMethodsAreNotLookedAt() throws ServletException, IOException {
    String doctype = "<!DOCTYPE a>";

    // Form bodies and a DELETE keep their DOCTYPE text, since the filter does not inspect those
    // requests.
    assertEquals(doctype, pass("POST", "multipart/form-data; boundary=b", doctype, new MockHttpServletResponse()));
    assertEquals(doctype, pass("POST", "application/x-www-form-urlencoded", doctype, new MockHttpServletResponse()));
    assertEquals(doctype, pass("DELETE", "text/xml", doctype, new MockHttpServletResponse()));
  }
}
