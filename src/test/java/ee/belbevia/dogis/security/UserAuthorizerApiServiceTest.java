/*
 * Tests UserAuthorizerApiService against a JDK HttpServer started on a free local port before each
 * test and stopped after it. The server's handler answers fixed JSON for a user's authority and
 * the secured resources. It records each registration body by path, replies 202 to registrations
 * and 404 to other paths. The service talks to it through a plain RestTemplate with the server's
 * /api base.
 */
package ee.belbevia.dogis.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import ee.belbevia.dogis.exception.StreamBreakerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

/**
 * The authorizer calls the sign-in service makes through this library class, against an in-test
 * authorizer.
 */
class UserAuthorizerApiServiceTest {

  /**
   * The handler writes on the server's threads while the test reads, hence the concurrent map.
   */
  private final Map<String, String> registered = new ConcurrentHashMap<>();
  private HttpServer authorizer;
  private UserAuthorizerApiService service;

  @BeforeEach
  void start() throws IOException {
    // Port 0 asks the system for a free port, which is read back when the service's base URL is
    // built.
    authorizer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    authorizer.createContext("/api/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String body = "";
      int status = 200;
      if (path.equals("/api/authority/u1")) {
        body = "[{\"resource\":\"roads\",\"type\":\"LAYER\",\"data\":true,\"geometry\":false}]";
      } else if (path.equals("/api/secured-resources")) {
        body = "[{\"resource\":\"roads\",\"type\":\"LAYER\"}]";
      } else if (path.startsWith("/api/register/")) {
        registered.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Registration is answered 202, except for paths ending in /late, which get 200 so that a
        // failing registration can be tested.
        status = path.endsWith("/late") ? 200 : 202;
      } else {
        status = 404;
      }
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // A length of -1 sends no body. body.length() counts chars, which matches the byte count
      // only because the fixed bodies are ASCII.
      exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
      exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    authorizer.start();
    service = new UserAuthorizerApiService(new RestTemplate(), "http://localhost:" + authorizer.getAddress().getPort() + "/api");
  }

  @AfterEach
  void stop() {
    // stop(0) closes at once without waiting for open exchanges.
    authorizer.stop(0);
  }

  @Test
  void readsTheRightsOfAUserAndTheSecuredResources() {
    assertEquals(List.of(new UserAuthority("roads", "LAYER", true, false)), service.getUserAuthorities("u1"));
    assertEquals(List.of(new ResourceAuthority("roads", "LAYER")), service.getAuthorizedResources());
  }

  @Test
  void registersASessionAndWantsItAccepted() {
    service.registerSession("u1", "Mari", "Maasik", "S1");
    // The body has three fields in this order: firstName, lastName, sessionId.
    assertEquals("{\"firstName\":\"Mari\",\"lastName\":\"Maasik\",\"sessionId\":\"S1\"}", registered.get("/api/register/u1"));

    // A 200 answer to registration makes registerSession throw StreamBreakerException.
    assertThrows(StreamBreakerException.class, () -> service.registerSession("late", "S2"));
    // The two-argument form sends null names. The body was recorded even though the call failed,
    // so the request goes out before the status is judged.
    assertEquals("{\"firstName\":null,\"lastName\":null,\"sessionId\":\"S2\"}", registered.get("/api/register/late"));
  }
}
