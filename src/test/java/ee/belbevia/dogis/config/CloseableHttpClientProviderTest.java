/*
 * Checks the HTTP client settings that CloseableHttpClientProvider makes: the keep-alive time read
 * from a response's Keep-Alive header, the per-request configuration, and that destroy shuts a
 * client the provider built. The keep-alive helper feeds a bare 200 response straight into the
 * provider's strategy field. The last test runs a throwaway local server so that one real request
 * can be made before destroy and one after it.
 */
package ee.belbevia.dogis.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.message.BasicHttpResponse;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.junit.jupiter.api.Test;

class CloseableHttpClientProviderTest {

  private final CloseableHttpClientProvider provider = new CloseableHttpClientProvider();

  /**
   * Builds a 200 response that carries the given Keep-Alive value, or no such header when header
   * is null, and asks the provider's strategy for the duration with a null context.
   */
  private TimeValue keepAlive(String header) {
    BasicHttpResponse response = new BasicHttpResponse(200);
    if (header != null) {
      response.addHeader("Keep-Alive", header);
    }
    return provider.keepAliveStrategy.getKeepAliveDuration(response, null);
  }

  @Test
  void keepAliveIsTenTimesTheServersTimeoutOrAMinute() {
    // Worked cases: timeout 5 gives 50 seconds even with an upper-case T and after a max
    // parameter; no header gives the 60-second default; a non-numeric first timeout also gives the
    // default, and the later timeout=5 is not picked up.
    assertEquals(TimeValue.ofSeconds(50), keepAlive("max=100, Timeout=5"));
    assertEquals(TimeValue.ofSeconds(60), keepAlive(null));
    assertEquals(TimeValue.ofSeconds(60), keepAlive("timeout=soon, timeout=5"));
  }

  @Test
  void requestsFollowNoRedirectsAndWaitAtMostTheReadTimeout() {
    // The read timeout is 3000 ms, and the same value must show up as both the response timeout
    // and the connection-request timeout.
    RequestConfig config = provider.getRequestConfig(3000, false);

    assertFalse(config.isRedirectsEnabled());
    assertFalse(config.isContentCompressionEnabled());
    assertEquals(Timeout.ofMilliseconds(3000), config.getResponseTimeout());
    assertEquals(Timeout.ofMilliseconds(3000), config.getConnectionRequestTimeout());
  }

  @Test
  void clientsItMadeAreClosedWithIt() throws IOException {
    // Port 0 lets the system choose a free port, and the handler answers every path with a 302 and
    // no body (length -1).
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.start();
    try {
      CloseableHttpClient client = provider.getCloseableHttpClient(4, 2, 1000, 1000, true);
      String url = "http://localhost:" + server.getAddress().getPort() + "/";

      assertEquals(302, (int) client.execute(new HttpGet(url), response -> response.getCode()));
      // destroy on the provider must close the client built above, so the second execute fails
      // with IllegalStateException.
      provider.destroy();
      assertThrows(IllegalStateException.class, () -> client.execute(new HttpGet(url), response -> response.getCode()));
    } finally {
      // stop(0) shuts the server down without waiting for open exchanges.
      server.stop(0);
    }
  }
}
