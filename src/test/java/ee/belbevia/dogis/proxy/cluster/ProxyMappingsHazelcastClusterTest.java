/*
 * In the cluster build, checks that the proxy's mapping from key to URL is held in the program's
 * Hazelcast member. Setup starts a local server that answers every path with a short
 * image/png-typed body, and rewrites the basemap layer file in the program's work folder to point
 * at that server. The test takes a proxy key from the base application's configuration, checks
 * that the member's map holds the real URL for it, and fetches a map through the proxy.
 */
package ee.belbevia.dogis.proxy.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.sun.net.httpserver.HttpServer;

import ee.belbevia.dogis.RunningProgram;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cluster flavour (mvn -Pcluster): the proxy's key mapping lives in the program's Hazelcast
 * member. An in-test server stands for the map server.
 */
class ProxyMappingsHazelcastClusterTest {

  private static HttpServer server;

  @BeforeAll
  static void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "map image".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "image/png");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    Path basemap = RunningProgram.workFolder().resolve("store/layers/basemap.json");
    // Swaps the host and port in the layer file so that the proxy forwards to the in-test server.
    Files.writeString(basemap, Files.readString(basemap).replace("localhost:8099", "localhost:" + server.getAddress().getPort()));
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  @Test
  void proxiedRequestFindsItsMappingInHazelcast() throws IOException {
    // The regex keeps only the key of a /dogis/service/ href made of lower-case letters and
    // digits; because the leading .* is greedy, the last such href wins, and with no match the
    // whole body is returned unchanged.
    String href = RunningProgram.get("/config/app/base").body().replaceAll("(?s).*\"href\":\"/dogis/service/([a-z0-9]+)\".*", "$1");
    // Takes the first Hazelcast instance running in this JVM, which in this build is the program's
    // member.
    HazelcastInstance member = Hazelcast.getAllHazelcastInstances().iterator().next();

    HttpResponse<String> map = RunningProgram.get("/service/" + href + "?SERVICE=WMS&REQUEST=GetMap");

    // The map named ProxyMapper@KEYS holds the key as entry key and the real /wms URL as its
    // value.
    assertEquals("http://localhost:" + server.getAddress().getPort() + "/wms", member.getMap("ProxyMapper@KEYS").get(href));
    assertEquals(200, map.statusCode(), map.body());
    assertEquals("map image", map.body());
  }
}
