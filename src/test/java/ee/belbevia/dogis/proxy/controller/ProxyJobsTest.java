/*
 * Checks proxying, module calls, token introspection, health and version reports, error pages and
 * CORS through the running program. One in-test HTTP server answers module requests and serves WMS
 * GetCapabilities from a sample file. It echoes any other request as its method and URI, its
 * Authorization header and its body, so the tests can compare exactly what reached it. Setup
 * points the roads layer at that server and clears the program's caches. It then reads the proxied
 * map and WFS hrefs of roads from the demo application's configuration, and the tests reach the
 * map server only through those hrefs.
 */
package ee.belbevia.dogis.proxy.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ee.belbevia.dogis.RunningProgram;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The proxy, module, OAuth, health, version and error jobs through the running program; an
 * in-test server stands for the map server (capabilities of the stand-in's data, an echo of
 * everything else) and for module "demo".
 */
class ProxyJobsTest {

  private static HttpServer server;
  /**
   * The roads layer's proxied hrefs as the demo configuration gives them; each begins with /dogis.
   */
  private static String mapHref;
  private static String featureHref;

  @BeforeAll
  static void startServers() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ProxyJobsTest::answer);
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort();
    // Module demo is routed to /module on the in-test server. The version and CORS origin set here
    // are the values the health and error tests expect.
    RunningProgram.start("application.proxy.modules=demo", "application.proxy.module.demo=" + base + "/module",
        "dogis6.version=6.0-test", "application.cors.origins=http://app.test");
    Path roads = RunningProgram.workFolder().resolve("store/layers/roads.json");
    // The layer file is edited after start, so the caches are reset before the demo configuration
    // is read on the next lines.
    Files.writeString(roads, Files.readString(roads).replace("http://localhost:8099", base));
    RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/service/reset-caches"))).DELETE().build());
    // path yields a missing node instead of null, so an absent layer gives empty hrefs rather than
    // an exception.
    JsonNode roadsLayer = new ObjectMapper().readTree(RunningProgram.get("/config/app/demo").body()).path("_fatLayer").path("roads");
    mapHref = roadsLayer.path("map").path("href").asText();
    featureHref = roadsLayer.path("WFS").path("href").asText();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    // String.valueOf turns a missing query into the text "null", so contains can be called without
    // a null check.
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    byte[] body;
    // Module GETs answer module-info.json with a version, and any other path with status UP, which
    // the health test expects.
    if (path.startsWith("/module/") && "GET".equals(exchange.getRequestMethod())) {
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      body = (path.endsWith("/module-info.json") ? "{\"version\":\"1\"}" : "{\"status\":\"UP\"}").getBytes(StandardCharsets.UTF_8);
    } else if (query.contains("GetCapabilities")) {
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      // @BASE@ becomes this server's own address, so the capabilities hold localhost links. The
      // capabilities test checks that none of them survive the proxy.
      body = Files.readString(Path.of("stubs/mapserver/data/wms/capabilities-1.3.0.xml"))
          .replace("@BASE@", "http://localhost:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8);
    } else {
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      // The echo has three lines: method and URI with query, the Authorization header or "null",
      // and the raw body. For example: POST /wfs/sub?x=1, then null, then a=1&b=two+words.
      body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
          + exchange.getRequestHeaders().getFirst("Authorization") + "\n"
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(RunningProgram.url(path)))
        .method(method, HttpRequest.BodyPublishers.ofString(body));
    if (contentType != null) {
      builder.header("Content-Type", contentType);
    }
    // Extra headers come as name and value in turn, such as "If-None-Match" followed by the etag.
    return RunningProgram.send(headers.length == 0 ? builder.build() : builder.headers(headers).build());
  }

  /**
   * The hrefs begin with /dogis, and only the rest is handed to RunningProgram, so
   * /dogis/service/... becomes /service/....
   */
  private static String proxied(String href) {
    return href.substring("/dogis".length());
  }

  @Test
  void capabilitiesComeBackThroughTheProxyAndAreCachedWithAnEtag() throws InterruptedException {
    String capabilities = proxied(mapHref) + "?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0";

    HttpResponse<String> first = RunningProgram.get(capabilities);
    // The proxy caches the answer only after it has finished writing it out.
    Thread.sleep(1000);
    HttpResponse<String> cached = RunningProgram.get(capabilities);
    // The ETag is taken from the second, cached answer and sent back as If-None-Match, which must
    // give 304.
    String etag = cached.headers().firstValue("ETag").orElseThrow();
    HttpResponse<String> notModified = send("GET", capabilities, null, "", "If-None-Match", etag);

    assertEquals(200, first.statusCode());
    assertTrue(mapHref.startsWith("/dogis/service/"), mapHref);
    // Links in the capabilities point back through the proxy href, and no localhost address of the
    // map server may remain in the body.
    assertTrue(first.body().contains("xlink:href=\"" + mapHref + "?SERVICE=WMS&amp;\""), first.body());
    assertFalse(first.body().contains("localhost:"), first.body());
    assertEquals(first.body(), cached.body());
    assertEquals(304, notModified.statusCode());
  }

  @Test
  void bodiesReachTheMapServerAndRefusedRequestsGetTheirStatus() {
    HttpResponse<String> form = send("POST", proxied(featureHref) + "/sub?x=1", "application/x-www-form-urlencoded", "a=1&b=two+words");
    HttpResponse<String> put = send("PUT", proxied(featureHref), "application/json", "{\"a\":1}");
    // A document that declares an external entity is refused with 418.
    HttpResponse<String> xxe = send("POST", proxied(featureHref), "text/xml",
        "<?xml version=\"1.0\"?><!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a>");

    // The "null" second line shows that no Authorization header reached the map server for this
    // layer. The form body arrives unchanged, plus signs included.
    assertEquals("POST /wfs/sub?x=1\nnull\na=1&b=two+words", form.body());
    assertEquals("PUT /wfs\nnull\n{\"a\":1}", put.body());
    assertEquals(418, xxe.statusCode());
    // A WFS GetCapabilities through the layer's href is forbidden, while the WMS one in the first
    // test passes. An unknown service key gives 404, and the path /service/8g/x gives 401.
    assertEquals(403, RunningProgram.get(proxied(featureHref) + "?service=WFS&request=GetCapabilities").statusCode());
    assertEquals(404, RunningProgram.get("/service/not-a-key/x").statusCode());
    assertEquals(401, RunningProgram.get("/service/8g/x").statusCode());
  }

  @Test
  void multipartFieldsKeepEachValueAndTheBoundaryAfterOtherParameters() {
    // Two parts share the name a. The echo must show both values and the body byte for byte, even
    // though charset comes before the boundary parameter.
    String field = "\r\n--XB\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n";
    String body = field + "1" + field + "2\r\n--XB--\r\n";

    HttpResponse<String> echo = send("POST", proxied(featureHref), "multipart/form-data; charset=UTF-8; boundary=XB", body);

    assertEquals("POST /wfs\nnull\n" + body, echo.body());
  }

  @Test
  void moduleGetsTheTokenThatIntrospectionAccepts() {
    HttpResponse<String> echo = send("POST", "/mod/1/demo/api/echo", "text/plain", "hello");
    // The second echo line holds the Authorization header the program added for the module:
    // "Bearer " followed by the token.
    String token = echo.body().split("\n")[1].substring("Bearer ".length());

    assertEquals("POST /module/api/echo", echo.body().split("\n")[0]);
    // The token the module received is active at introspection, while an arbitrary token is not.
    assertEquals("{\"active\": true}", send("POST", "/oauth/introspect", "application/x-www-form-urlencoded", "token=" + token).body());
    assertEquals("{\"active\": false}", send("POST", "/oauth/introspect", "application/x-www-form-urlencoded", "token=other").body());
    assertEquals("{\"active\": true}", RunningProgram.get("/oauth").body());
    // A module not listed in application.proxy.modules is answered 404.
    assertEquals(404, RunningProgram.get("/mod/1/unknown/api/echo").statusCode());
  }

  @Test
  void healthInfoMonitoringAndVersionReport() {
    String health = RunningProgram.get("/actuator/health").body();
    String monitoring = RunningProgram.get("/monitooring").body();

    // The demo module's health entry reflects the status UP answer of the in-test server.
    assertTrue(health.contains("\"demo.api\":{\"status\":\"UP\"}"), health);
    assertTrue(RunningProgram.get("/actuator/info").body().contains("\"dogis6\":\"6.0-test\""));
    assertTrue(monitoring.contains("\"MODULES\":[{\"name\":\"demo\",\"status\":\"OK\"}]"), monitoring);
    // The version text is 6.0.0, a blank line, then a version line and a build line, where build
    // may be any text. The 6.0-test setting shows up in /actuator/info instead.
    assertTrue(RunningProgram.get("/version/info").body().matches("(?s)6\\.0\\.0\n\nversion: 6\\.0\\.0\nbuild: .+"));
    assertEquals("{\"message\":\"OK\"}", RunningProgram.get("/legacy/mapsession").body());
  }

  @Test
  void errorsAnswerBrowsersWithPagesAndOthersWithJson() {
    HttpResponse<String> page = send("GET", "/no/such/page", null, "", "Accept", "text/html");
    HttpResponse<String> json = send("GET", "/no/such/page", null, "", "Accept", "application/json");
    HttpResponse<String> preflight = send("OPTIONS", "/version", null, "", "Origin", "http://app.test",
        "Access-Control-Request-Method", "POST");

    assertEquals(404, page.statusCode());
    assertTrue(page.body().contains("<h1><span>404</span> <span>Not Found</span></h1>"), page.body());
    assertEquals(404, json.statusCode());
    assertTrue(json.body().contains("\"status\":\"fail\""), json.body());
    assertTrue(send("GET", "/support", null, "", "Accept", "text/html").body().contains("<html>"));
    assertEquals("http://app.test", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    // The allowed methods come back as one exact comma-separated list.
    assertEquals("GET, POST, OPTIONS, PUT, DELETE", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
  }
}
