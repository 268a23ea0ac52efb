/*
 * In the cloud build, checks the program against a Redis server on localhost:6379. Setup starts
 * one local server that stands for both the WMS and the file storage, starts the program with its
 * storage URL pointed there, and writes a layer and an application named after the port. One test
 * checks that a capabilities answer is rewritten and then cached, that file requests carry a
 * bearer token, and that the program's introspection endpoint accepts that token. The other test
 * signs in with the external sign-in script and checks that a user right changes the application
 * configuration.
 */
package ee.belbevia.dogis.proxy.cluster;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cloud flavour (mvn -Pcloud) against the Redis server on localhost:6379: the proxy's key
 * mappings, cached answers and token in Redis, and a session that the sign-in stand-in wrote into
 * Redis. An in-test server stands for the map server and the file storage.
 */
class ProxyMappingsRedisCloudTest {

  /**
   * Every request that reaches the local server is logged as its URI plus its Authorization
   * header; the copy-on-write list lets server threads add entries while the test reads them.
   */
  private static final List<String> SEEN = new CopyOnWriteArrayList<>();
  private static HttpServer server;
  /** Named after this run's port: Redis keeps the configuration served by an earlier run for hours. */
  private static String appid;

  @BeforeAll
  static void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ProxyMappingsRedisCloudTest::answer);
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort();
    // The storage URL is set at start so that file requests go to /files on the local server.
    RunningProgram.start("application.proxy.storage.url=" + base + "/files");
    Path store = RunningProgram.workFolder().resolve("store");
    // The layer's WMS href points at the local server, so capabilities requests are answered by
    // answer below.
    Files.writeString(store.resolve("layers/cloudmap.json"),
        "{\"map\": {\"type\": \"WMS\", \"href\": \"" + base + "/wms\", \"params\": {\"LAYERS\": \"a\"}}}");
    appid = "cloud" + server.getAddress().getPort();
    Files.createDirectories(store.resolve("applications/" + appid));
    // The application allows editing of both attributes and geometry for cloudmap; the sign-in
    // test checks that a user right can switch one of them off.
    Files.writeString(store.resolve("applications/" + appid + "/application.json"),
        "{\"layers\": [{\"fatLayerId\": \"cloudmap\", \"attributeRedig\": true, \"geomRedig\": true}]}");
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  /**
   * /wms answers with capabilities XML whose OnlineResource points back at this server, which the
   * proxy has to rewrite to its own address; any other path answers with plain text that stands
   * for a stored file.
   */
  private static void answer(HttpExchange exchange) throws IOException {
    SEEN.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
    boolean xml = exchange.getRequestURI().getPath().equals("/wms");
    byte[] body = (xml ? "<WMS_Capabilities><OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"http://localhost:"
        + server.getAddress().getPort() + "/wms?\"/></WMS_Capabilities>" : "stored file").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", xml ? "text/xml" : "text/plain");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Fails the test unless the answer is 200, then parses its body.
   */
  private static JsonNode json(HttpResponse<String> response) throws IOException {
    assertEquals(200, response.statusCode(), response.body());
    return new ObjectMapper().readTree(response.body());
  }

  /**
   * Runs the sign-in stand-in as a user would and returns the cookie it prints.
   */
  private static String signIn(String... args) throws IOException, InterruptedException {
    // Runs the sign-in script with the same java executable as this JVM, as a single source file;
    // the script path is relative to the working directory.
    List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
        "stubs/signin/SignIn.java"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // All standard output is read before waitFor, so the child cannot block on a full pipe; its
    // error output goes to this process's own.
    String cookie = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    // A nonzero exit fails the test and shows whatever the script printed.
    assertEquals(0, process.waitFor(), cookie);
    return cookie;
  }

  @Test
  void proxiedAnswersAreCachedAndTheHandedOutTokenIsKnown() throws IOException, InterruptedException {
    JsonNode app = json(RunningProgram.get("/config/app/" + appid));
    // The href is taken from the composed configuration, and the /dogis prefix is removed for
    // RunningProgram.get.
    String map = app.path("_fatLayer").path("cloudmap").path("map").path("href").asText().substring("/dogis".length());
    String capabilities = map + "?SERVICE=WMS&REQUEST=GetCapabilities";

    HttpResponse<String> first = RunningProgram.get(capabilities);
    // The proxy stores the answer in Redis only after it has finished writing it out.
    Thread.sleep(1000);
    HttpResponse<String> cached = RunningProgram.get(capabilities);
    // _storageUrl is the proxied path to the file storage, so asking for a.txt should reach
    // /files/a.txt on the local server.
    HttpResponse<String> file = RunningProgram.get(app.path("_storageUrl").asText().substring("/dogis".length()) + "/a.txt");
    // The storage request is logged as "/files/a.txt Bearer " followed by the token; that prefix
    // is 12 + 1 + 6 + 1 = 20 characters, so substring(20) leaves the token alone.
    String token = SEEN.stream().filter(s -> s.startsWith("/files/a.txt Bearer ")).findFirst().orElseThrow().substring(20);
    // Asks the program's introspection endpoint about that token in a form-encoded POST.
    HttpResponse<String> introspect = RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/oauth/introspect")))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("token=" + token)).build());

    assertEquals(200, first.statusCode(), first.body());
    assertTrue(first.body().contains("xlink:href=\"/dogis/service/"), first.body());
    // No local address is left in the body, because the proxy rewrote the OnlineResource.
    assertFalse(first.body().contains("localhost"), first.body());
    assertEquals(first.body(), cached.body());
    // Only one capabilities request reached the map server, so the second answer came from the
    // cache.
    assertEquals(1, SEEN.stream().filter(s -> s.startsWith("/wms?")).count(), SEEN.toString());
    assertEquals("stored file", file.body());
    assertEquals("{\"active\": true}", introspect.body());
  }

  @Test
  void signedInUserOfTheSharedSessionGetsTheRightsInTheConfiguration() throws Exception {
    // The right cloudmap:data=false is meant to clear the attribute-edit flag of the cloudmap
    // layer for this user.
    String cookie = signIn("--user", "38001010000", "--name", "Mari Maasikas", "--org", "ORG-A", "--right", "cloudmap:data=false");

    // The same application is fetched once without the session cookie and once with it.
    JsonNode anonymous = json(RunningProgram.get("/config/app/" + appid));
    JsonNode signedIn = json(RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/config/app/" + appid)))
        .header("Cookie", cookie).build()));

    assertFalse(anonymous.has("_username"));
    assertEquals("Mari Maasikas", signedIn.path("_username").asText());
    // For the signed-in user attributeRedig turns false, while geomRedig stays true as in the
    // file.
    assertEquals(false, signedIn.path("layers").get(0).path("attributeRedig").asBoolean());
    assertEquals(true, signedIn.path("layers").get(0).path("geomRedig").asBoolean());
  }
}
