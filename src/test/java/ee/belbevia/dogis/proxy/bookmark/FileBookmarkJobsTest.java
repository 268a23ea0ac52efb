/*
 * Runs against the shared program started by RunningProgram: posts an anonymous bookmark, checks
 * how the file store keeps it, and reads it back through the configuration endpoint. A local
 * server on a free port answers /wms with the query string it received, so a proxied address in
 * the bookmark can be followed end to end. A second FileBookmarkProvider, opened on the program's
 * bookmarks folder, reads the stored record the way a restarted program would.
 */
package ee.belbevia.dogis.proxy.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.sun.net.httpserver.HttpServer;

import ee.belbevia.dogis.RunningProgram;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

/**
 * Anonymous bookmarks in the file store of the local flavour.
 */
class FileBookmarkJobsTest {

  /**
   * One Jackson mapper reads every JSON answer in the test.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  @Test
  void anonymousBookmarkIsStoredWithRemoteUrlsAndServedThroughTheProxyAgain() throws IOException {
    HttpServer mapServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    mapServer.createContext("/wms", exchange -> {
      // Echoes the query string so the test can tell which parameters reached the map server.
      byte[] body = ("map of " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    mapServer.start();
    try {
      // Takes the proxied address of the roads layer from the demo application's configuration, so
      // the bookmark holds an address the proxy issued rather than the real one.
      String roads = JSON.readTree(RunningProgram.get("/config/app/demo").body()).at("/_fatLayer/roads/map/href").asText();
      // One layer's href is the proxy address plus a query, and the other points straight at the
      // local map server; _fatLayer and main.appId are sent so that the test can check they are
      // not stored.
      String mark = "{\"title\":\"Roads\",\"comment\":\"at noon\",\"main\":{\"appId\":\"demo\",\"zoom\":5},\"_fatLayer\":{},"
          + "\"layers\":[{\"fatLayerId\":\"roads\",\"map\":{\"href\":\"" + roads + "?LAYERS=roads\"}},"
          + "{\"map\":{\"href\":\"http://localhost:" + mapServer.getAddress().getPort() + "/wms\"}}]}";
      HttpResponse<String> saved = RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/config/bookmark-anon/demo")))
          .POST(HttpRequest.BodyPublishers.ofString(mark)).header("Content-Type", "application/json").build());
      assertEquals(200, saved.statusCode(), saved.body());
      // The bookmark field of the answer is the key used both by the file store and by the read
      // endpoint.
      String key = JSON.readTree(saved.body()).get("bookmark").asText();

      // a new store on the same folder, as after a restart, finds the remote URLs saved
      FileBookmarkProvider restarted = new FileBookmarkProvider("", RunningProgram.workFolder().resolve("bookmarks").toString(),
          new MockEnvironment(), "");
      BookmarkData stored = restarted.getBookmark(key).orElseThrow();
      assertEquals("Roads", stored.title());
      assertEquals("at noon", stored.comment());
      // The proxy address of roads is stored as a real map server URL, and the ?LAYERS=roads query
      // is kept.
      assertTrue(stored.bookmark().contains("\"href\":\"http://localhost:8099/wms?LAYERS=roads\""), stored.bookmark());
      // Neither the _fatLayer table nor the application id is kept in the stored text.
      assertFalse(stored.bookmark().contains("_fatLayer") || stored.bookmark().contains("appId"), stored.bookmark());

      JsonNode read = JSON.readTree(RunningProgram.get("/config/bookmark/" + key).body());
      assertEquals("Roads", read.at("/_bookmark/title").asText());
      assertEquals("at noon", read.at("/_bookmark/comment").asText());
      assertEquals(5, read.at("/_bookmark/main/zoom").asInt());
      String again = read.at("/_bookmark/layers/0/map/href").asText();
      // On reading, stored URLs are turned back into proxy addresses, and the query survives the
      // round trip.
      assertTrue(again.startsWith("/dogis/service/") && again.endsWith("?LAYERS=roads"), again);
      // The answer also names the core application and the application the bookmark came from.
      assertEquals("base", read.at("/_coreApp/coreAppId").asText());
      assertEquals("demo", read.at("/_sourceAppId").asText());

      String proxied = read.at("/_bookmark/layers/1/map/href").asText();
      assertTrue(proxied.startsWith("/dogis/service/"), proxied);
      // The direct URL of the second layer was also given a proxy address; following it with a
      // query reaches the local server, which echoes that query. The /dogis prefix is cut off
      // because RunningProgram.get takes paths without it, as the other calls here show.
      assertEquals("map of LAYERS=roads", RunningProgram.get(proxied.substring("/dogis".length()) + "?LAYERS=roads").body());

      // An unknown key answers 404.
      assertEquals(404, RunningProgram.get("/config/bookmark/nokey12").statusCode());
    } finally {
      mapServer.stop(0);
    }
  }
}
