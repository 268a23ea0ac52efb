/*
 * Runs the whole program against a Python script that serves the bookmark, authorizer and
 * statistics endpoints, and checks the bookmark rules over HTTP. start() launches the script on a
 * free port and waits until it listens. It then starts the program through RunningProgram with the
 * three service URLs pointed at the script. A SpringApplication hook captures the program's
 * context once it is ready, and signIn uses that context to create Tomcat sessions directly. Each
 * call passes a session as its JSESSIONID cookie, and a null cookie makes an anonymous call.
 */
package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.RunningProgram;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The bookmark jobs with the bookmark service, the authorizer API and the statistics collector of
 * stubs/bookmarks. Signed-in users are sessions made in the program's session store with the
 * attributes the sign-in service writes; the program's context is handed over by a run listener
 * hooked to its start.
 */
class BookmarkServiceJobsTest {

  /**
   * Parses the response bodies and each line of the events file.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Set by the run listener's ready callback, and null until then. signIn therefore works only
   * after RunningProgram.start has returned.
   */
  private static ServletWebServerApplicationContext context;
  private static Process stub;
  /**
   * The temporary folder handed to the script; its log goes here, and the tests read events.jsonl
   * from here.
   */
  private static Path folder;
  /**
   * Cookie of a user who manages LAND and is a plain member of ROADS.
   */
  private static String mari;
  /**
   * Cookie of a user who manages ROADS and does not belong to LAND.
   */
  private static String jaan;

  @BeforeAll
  static void start() throws Exception {
    folder = Files.createTempDirectory("dogis-stub");
    int port = RunningProgram.freePort();
    // Output and errors go to a file, so nothing has to read the process pipes; a pipe that is
    // never read can stall the process once it fills. The call returns once the port accepts a
    // connection, and gives up after about 100 tries.
    stub = RunningProgram.startStandIn(new ProcessBuilder("python3", "stubs/bookmarks/server.py", "--port",
        Integer.toString(port), "--folder", folder.toString()).redirectErrorStream(true)
        .redirectOutput(folder.resolve("log").toFile()), port);
    String base = "http://localhost:" + port;
    // The hook covers only applications run inside the given action. If RunningProgram had already
    // started the program in this JVM, start would launch nothing and context would stay null.
    SpringApplication.withHook(application -> new SpringApplicationRunListener() {
      @Override
      public void ready(ConfigurableApplicationContext ready, Duration timeTaken) {
        context = (ServletWebServerApplicationContext) ready;
      }
    }, () -> RunningProgram.start("application.proxy.bookmark.url=" + base + "/bookmarks",
        "application.authorizer.service.url=" + base + "/authorizer",
        "application.collect.statistics.url=" + base + "/statistics/events"));
    // In the matrix, true marks an organization whose bookmarks the user manages, and false marks
    // a plain member.
    mari = signIn("38001010001", "Mari Maasik", Map.of("LAND", true, "ROADS", false));
    jaan = signIn("49002020002", "Jaan Tamm", Map.of("ROADS", true));
  }

  @AfterAll
  static void stop() {
    stub.destroy();
  }

  /**
   * A session as the sign-in service leaves it; the matrix tells the organizations and whether the
   * user manages their bookmarks.
   */
  private static String signIn(String idcode, String name, Map<String, Boolean> organizations) {
    // Takes the host's first child as the program's web context. Sessions made through its manager
    // are the ones the program finds by cookie.
    Context web = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
    // A null id lets the manager pick one.
    Session session = web.getManager().createSession(null);
    HttpSession http = session.getSession();
    http.setAttribute("X-D6-IDCode", idcode);
    http.setAttribute("X-D6-User-Name", name);
    http.setAttribute("X-D6-Mapsession", "map-" + idcode);
    http.setAttribute("my#matrix", Map.of("#ORGANIZATION#", organizations));
    // Returned in the form of a Cookie header value.
    return "JSESSIONID=" + session.getId();
  }

  private static HttpResponse<String> call(String method, String path, String cookie, String body) {
    // Every call declares JSON, even one that sends no body.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(RunningProgram.url(path)))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .header("Content-Type", "application/json");
    // Without a cookie the call has no session.
    if (cookie != null) {
      request.header("Cookie", cookie);
    }
    return RunningProgram.send(request.build());
  }

  /**
   * The body serves as the failure message when the status is not 200.
   */
  private static JsonNode ok(HttpResponse<String> response) throws IOException {
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  /**
   * Sends a fixed comment and zoom 3, and returns the "bookmark" field of the answer, which is the
   * new key.
   */
  private static String save(String path, String cookie, String title) throws IOException {
    return ok(call("POST", path, cookie, "{\"title\":\"" + title + "\",\"comment\":\"c\",\"main\":{\"zoom\":3}}"))
        .get("bookmark").asText();
  }

  @Test
  void personalBookmarkIsUpdatedRenamedAndDeletedByItsOwnerOnly() throws IOException {
    // Saving a personal bookmark needs a session, and the list shows it only to its owner.
    String key = save("/config/bookmark/demo", mari, "Mari's");
    assertEquals(403, call("POST", "/config/bookmark/demo", null, "{}").statusCode());
    assertTrue(ok(call("GET", "/config/bookmarks", mari, null)).findValuesAsText("key").contains(key));
    assertTrue(ok(call("GET", "/config/bookmarks", jaan, null)).findValuesAsText("key").isEmpty());

    // Only the owner may update: the other user and an anonymous call get 403, and an unknown key
    // gets 404.
    String update = "/config/bookmark/demo/" + key;
    assertEquals(403, call("PUT", update, jaan, "{\"main\":{\"zoom\":4}}").statusCode());
    assertEquals(403, call("PUT", update, null, "{\"main\":{\"zoom\":4}}").statusCode());
    ok(call("PUT", update, mari, "{\"main\":{\"zoom\":4}}"));
    assertEquals(404, call("PUT", "/config/bookmark/demo/nokey12", mari, "{}").statusCode());

    // The rename path also names the application; giving another application id is refused even
    // for the owner.
    String title = "/bookmark/demo/" + key + "/title";
    assertEquals(403, call("PUT", title, jaan, "{\"title\":\"T\"}").statusCode());
    assertEquals(403, call("PUT", "/bookmark/base/" + key + "/title", mari, "{\"title\":\"T\"}").statusCode());
    ok(call("PUT", title, mari, "{\"title\":\"Renamed\",\"comment\":\"new\"}"));

    // Reading it back shows the new title and comment merged with the updated zoom.
    JsonNode mark = ok(call("GET", "/config/bookmark/" + key, mari, null));
    assertEquals("Renamed", mark.at("/_bookmark/title").asText());
    assertEquals("new", mark.at("/_bookmark/comment").asText());
    assertEquals(4, mark.at("/_bookmark/main/zoom").asInt());

    // Deleting follows the same rules, and afterwards the key reads as 404.
    assertEquals(403, call("DELETE", update, jaan, null).statusCode());
    assertEquals(403, call("DELETE", "/config/bookmark/base/" + key, mari, null).statusCode());
    ok(call("DELETE", update, mari, null));
    assertEquals(404, call("GET", "/config/bookmark/" + key, mari, null).statusCode());
  }

  @Test
  void groupBookmarksAreKeptByTheManagersOfTheGroup() throws IOException {
    // Saving into a group needs its manager. Membership alone is refused, so the first user cannot
    // post to ROADS.
    String land = save("/config/bookmark/demo/LAND", mari, "Land");
    assertEquals(403, call("POST", "/config/bookmark/demo/ROADS", mari, "{}").statusCode());
    String roads = save("/config/bookmark/demo/ROADS", jaan, "Roads");

    // members see the bookmarks of all their groups
    assertTrue(ok(call("GET", "/config/bookmarks", mari, null)).findValuesAsText("key").containsAll(List.of(land, roads)));
    // The second user is not in LAND, so only the ROADS bookmark is listed.
    assertEquals(List.of(roads), ok(call("GET", "/config/bookmarks", jaan, null)).findValuesAsText("key"));

    String body = "{\"main\":{\"zoom\":7}}";
    // Refused in turn: a member of ROADS, the ROADS manager on a LAND bookmark given under ROADS,
    // and the wrong application id. An unknown key gets 404.
    assertEquals(403, call("PUT", "/config/bookmark/demo/" + roads + "/ROADS", mari, body).statusCode());
    assertEquals(403, call("PUT", "/config/bookmark/demo/" + land + "/ROADS", jaan, body).statusCode());
    assertEquals(403, call("PUT", "/config/bookmark/base/" + roads + "/ROADS", jaan, body).statusCode());
    assertEquals(404, call("PUT", "/config/bookmark/demo/nokey12/ROADS", jaan, body).statusCode());
    ok(call("PUT", "/config/bookmark/demo/" + roads + "/ROADS", jaan, body));

    assertEquals(403, call("PUT", "/bookmark/demo/" + roads + "/title", mari, "{\"title\":\"T\"}").statusCode());
    ok(call("PUT", "/bookmark/demo/" + roads + "/title", jaan, "{\"title\":\"Main roads\"}"));
    // A group bookmark can be read without a session.
    JsonNode mark = ok(call("GET", "/config/bookmark/" + roads, null, null));
    assertEquals("Main roads", mark.at("/_bookmark/title").asText());
    assertEquals(7, mark.at("/_bookmark/main/zoom").asInt());

    assertEquals(403, call("DELETE", "/config/bookmark/demo/" + roads + "/ROADS", mari, null).statusCode());
    ok(call("DELETE", "/config/bookmark/demo/" + roads + "/ROADS", jaan, null));
    ok(call("DELETE", "/config/bookmark/demo/" + land + "/LAND", mari, null));
    // Once both group bookmarks are deleted, the first user's list is empty.
    assertTrue(ok(call("GET", "/config/bookmarks", mari, null)).findValuesAsText("key").isEmpty());
  }

  @Test
  void groupsAreTheUsersOrganizationsNamedByTheAuthorizer() throws IOException {
    // The first user belongs to two organizations. Each is named by the authorizer, and editable
    // follows the manager flag of the matrix. An anonymous call gets an empty list.
    JsonNode groups = ok(call("GET", "/config/bookmark/groups", mari, null));
    assertEquals(2, groups.size());
    for (JsonNode group : groups) {
      String code = group.get("code").asText();
      assertEquals(code.equals("LAND") ? "Land Board" : "Road Administration", group.get("name").asText());
      assertEquals(code.equals("LAND"), group.get("editable").asBoolean());
    }
    assertEquals(0, ok(call("GET", "/config/bookmark/groups", null, null)).size());
  }

  @Test
  void anonymousBookmarkIsSavedReadAndCountedByTheCollector() throws IOException {
    // Opening the app first is what the APP event checked at the end relies on.
    ok(call("GET", "/config/app/demo", null, null));
    String key = save("/config/bookmark-anon/demo", null, "Anonymous");
    JsonNode mark = ok(call("GET", "/config/bookmark/" + key, null, null));
    assertEquals("Anonymous", mark.at("/_bookmark/title").asText());
    // The read answer adds the core app id and the source app id around the saved bookmark.
    assertEquals("base", mark.at("/_coreApp/coreAppId").asText());
    assertEquals("demo", mark.at("/_sourceAppId").asText());
    assertEquals(404, call("GET", "/config/bookmark/nokey12", null, null).statusCode());

    // Sends the collected events to the statistics endpoint now; the script writes them to
    // events.jsonl, one JSON object per line.
    context.getBean(StatisticsCollectorService.class).sendEvents();
    List<String> events = new ArrayList<>();
    for (String line : Files.readAllLines(folder.resolve("events.jsonl"))) {
      JsonNode event = JSON.readTree(line);
      // Each event is reduced to mode, appid and referer. A missing referer becomes empty, which
      // leaves the APP entry with a trailing space.
      events.add(event.path("mode").asText() + " " + event.path("appid").asText() + " " + event.path("referer").asText(""));
    }
    assertTrue(events.contains("MARK demo " + key), events::toString);
    assertTrue(events.contains("APP demo "), events::toString);
  }
}
