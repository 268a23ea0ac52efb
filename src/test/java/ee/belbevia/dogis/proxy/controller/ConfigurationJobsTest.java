/*
 * Runs against the program on a copy of the sample file store and checks the configuration,
 * dictionary, manual, resource and deploy endpoints. Setup starts the program with a known group
 * key and adds two layer files to the store. Under OrderAnnotation, the deploy test carries the
 * only @Order, so it runs before the rest. Its helpers build a zip in memory, take its CRC32, and
 * encrypt the date, the checksum and the application id with the group key into the X-D6-Deploy
 * header. The cache test edits a store file and needs the reset endpoint before the change is
 * served.
 */
package ee.belbevia.dogis.proxy.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.RunningProgram;
import ee.belbevia.dogis.utils.DeployCrypterService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The configuration, dictionary and deploy jobs on the file store (a copy of the sample store) and
 * the json dictionary.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigurationJobsTest {

  /**
   * Passed to the program at start and used again to build deploy tokens, so both sides share the
   * same key.
   */
  private static final String KEY = "group-key-of-the-test";

  @BeforeAll
  static void start() throws IOException {
    RunningProgram.start("application.group.key=" + KEY);
    // a hidden layer and one without a map, which only the full layer list shows
    Path layers = RunningProgram.workFolder().resolve("store/layers");
    Files.writeString(layers.resolve("secret.json"), "{\"hidden\":true,\"map\":{\"type\":\"WMS\"}}");
    Files.writeString(layers.resolve("notes.json"), "{\"tags\":\"notes\"}");
  }

  /** Runs first: the scheduled deploy first looks for uploads 20 s after the start. */
  @Test
  @Order(1)
  void deployedApplicationIsServedAfterTheScheduledDeploy() throws Exception {
    // The archive holds an application built on base and a new parks layer, under the application/
    // and layers/ folders.
    byte[] zip = zip("application/application.json", "{\"coreAppId\":\"base\",\"layers\":[{\"fatLayerId\":\"parks\"}]}",
        "layers/parks.json", "{\"tags\":\"pargid,parks\",\"map\":{\"type\":\"WMS\",\"href\":\"http://localhost:8099/wms\"}}");

    // The token carries today's UTC date, the archive's CRC32 and the application id parks.
    HttpResponse<String> sent = deploy(zip, token(KEY, LocalDate.now(ZoneOffset.UTC), crc(zip), "parks"));
    assertEquals(200, sent.statusCode(), sent.body());

    HttpResponse<String> app = RunningProgram.get("/config/app/parks");
    // Polls once a second for up to 100 tries, which covers the scheduled deploy's first look for
    // uploads.
    for (int i = 0; i < 100 && app.statusCode() != 200; i++) {
      Thread.sleep(1000);
      app = RunningProgram.get("/config/app/parks");
    }
    assertEquals(200, app.statusCode(), app.body());
    // The deployed layer shows up in the application with its tags, and the core application is
    // embedded.
    assertTrue(app.body().contains("\"parks\":{\"tags\":\"pargid,parks\""), app.body());
    assertTrue(app.body().contains("\"_coreApp\":{"), app.body());
  }

  @Test
  void deployWithWrongKeyDateOrChecksumIsForbidden() throws Exception {
    // Any archive will do, since each request below breaks exactly one part of the token.
    byte[] zip = zip("application/application.json", "{}");
    LocalDate today = LocalDate.now(ZoneOffset.UTC);

    // A wrong key, yesterday's date and a checksum off by one each give 403.
    assertEquals(403, deploy(zip, token("another-key", today, crc(zip), "other")).statusCode());
    assertEquals(403, deploy(zip, token(KEY, today.minusDays(1), crc(zip), "other")).statusCode());
    assertEquals(403, deploy(zip, token(KEY, today, crc(zip) + 1, "other")).statusCode());
  }

  @Test
  void applicationConfigurationHasEtagAnswers304AndIsGzipped() throws Exception {
    HttpResponse<String> first = RunningProgram.get("/config/app/demo");
    assertEquals(200, first.statusCode());
    assertTrue(first.body().contains("\"_coreApp\":{\"layers\":[{\"fatLayerId\":\"basemap\""), first.body());
    assertTrue(first.body().contains("\"roads\":{\"tags\":\"teed,transport,roads\""), first.body());
    // The ETag of the first answer is reused below for a conditional request.
    String etag = first.headers().firstValue("ETag").orElseThrow();

    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(RunningProgram.url("/config/app/demo")));
    // copy() leaves the base builder without If-None-Match, so the gzip request below is
    // unconditional.
    assertEquals(304, RunningProgram.send(request.copy().header("If-None-Match", etag).build()).statusCode());
    HttpResponse<byte[]> zipped = RunningProgram.send(request.header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(""));
    // Unzipping the gzip answer gives the same bytes as the plain body.
    assertArrayEquals(first.body().getBytes(StandardCharsets.UTF_8), new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes());

    assertEquals(404, RunningProgram.get("/config/app/nope").statusCode());
  }

  @Test
  void applicationListIsTranslated() {
    String apps = RunningProgram.get("/config/apps/en").body();
    // In English, base comes before demo, each with its label and title.
    assertTrue(apps.startsWith("{\"base\":{\"label\":\"Base map\",\"title\":\"Estonian base map\"},"
        + "\"demo\":{\"label\":\"Demo map\",\"title\":\"Roads and buildings demo application\"}"), apps);
  }

  @Test
  void layerConfigurationHasProxiedAddresses() {
    HttpResponse<String> layer = RunningProgram.get("/config/layer/roads");
    assertEquals(200, layer.statusCode());
    // Layer hrefs point at the proxy's /dogis/service/ paths rather than at the map server.
    assertTrue(layer.body().contains("\"href\":\"/dogis/service/"), layer.body());
    assertEquals(404, RunningProgram.get("/config/layer/nope").statusCode());
  }

  @Test
  void layerListsShowVisualLayersOrAllAndFilterBySearchText() {
    String visual = layers(0, "et", "");
    // In mode 0 the visual list starts with basemap and has buildings before roads, with labels in
    // Estonian, and it leaves out the hidden layer and the map-less layer added in setup.
    assertTrue(visual.startsWith("{\"basemap\":{"), visual);
    assertTrue(visual.indexOf("\"buildings\":{") < visual.indexOf("\"roads\":{"), visual);
    assertTrue(visual.contains("\"label\":\"Teed\""), visual);
    assertFalse(visual.contains("secret") || visual.contains("notes"), visual);

    // Mode 1 lists every layer, including both of those.
    String all = layers(1, "et", "");
    assertTrue(all.contains("\"secret\":{") && all.contains("\"notes\":{"), all);

    // The percent signs around the text are ignored and matching ignores case; of the three sample
    // layers, only roads matches.
    String found = layers(0, "en", "%TRANSPORT%");
    assertTrue(found.startsWith("{\"roads\":{") && !found.contains("basemap") && !found.contains("buildings"), found);
  }

  @Test
  void dictionaryTranslatesWithApplicationMessages() {
    String english = dictionary("demo", "en");
    assertTrue(english.contains("{\"application.demo.name.label\":\"Demo map\"}"), english);
    assertTrue(english.contains("{\"toolbar.search\":\"Search for a road or a building\"}"), english);
    // an unsupported language falls back to the default one
    assertTrue(dictionary("demo", "xx").contains("{\"toolbar.search\":\"Otsi teed või hoonet\"}"));
  }

  @Test
  void manualsAreServedAsHtmlOrPdf() {
    HttpResponse<String> html = RunningProgram.get("/config/manual/demo/en");
    assertEquals(200, html.statusCode());
    assertTrue(html.body().contains("<h1>Demo application manual</h1>"), html.body());

    // base has only an Estonian PDF, which serves English too
    HttpResponse<String> pdf = RunningProgram.get("/config/manual/base/en");
    assertEquals(200, pdf.statusCode());
    assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
    // The file name in the disposition uses the requested language.
    assertEquals("inline; filename=\"base_en.pdf\"", pdf.headers().firstValue("Content-Disposition").orElse(""));
    assertTrue(pdf.body().startsWith("%PDF-"));

    // A page under a manual is served as HTML in the requested language.
    HttpResponse<String> page = RunningProgram.get("/config/manual/base/legend/en");
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("<h1>Legend</h1>"), page.body());

    assertEquals(404, RunningProgram.get("/config/manual/base/nopage/et").statusCode());
    // Unlike the dictionary, the demo manual in an unknown language answers 404.
    assertEquals(404, RunningProgram.get("/config/manual/demo/xx").statusCode());
  }

  @Test
  void resourcesListApplicationsLayersAndLabels() {
    String apps = RunningProgram.get("/resources/applications").body();
    assertTrue(apps.contains("\"base\"") && apps.contains("\"demo\""), apps);
    String layers = RunningProgram.get("/resources/layers").body();
    assertTrue(layers.contains("\"roads\"") && layers.contains("\"basemap\""), layers);
    String labels = RunningProgram.get("/resources/labels").body();
    // The labels resource returns book entries in category, entity, property and telos form, each
    // with a translate map by language.
    assertTrue(labels.contains("{\"category\":\"layer\",\"entity\":\"roads\",\"property\":\"layer-name\",\"telos\":\"label\","
        + "\"translate\":{"), labels);
    assertTrue(labels.contains("\"et\":\"Teed\"") && labels.contains("\"en\":\"Roads\""), labels);
  }

  @Test
  void editedFileIsServedAfterCacheReset() throws Exception {
    // Checks that base does not use EPSG:4326 before the edit.
    assertFalse(RunningProgram.get("/config/app/base").body().contains("EPSG:4326"));
    Path file = RunningProgram.workFolder().resolve("store/applications/base/application.json");
    // Edits the application file in the store in place.
    Files.writeString(file, Files.readString(file).replace("EPSG:3301", "EPSG:4326"));
    // past the five seconds of the filtered configuration, the composed answer is still cached
    Thread.sleep(6000);
    assertFalse(RunningProgram.get("/config/app/base").body().contains("EPSG:4326"));

    // The reset endpoint must answer 200; the loop then polls up to 50 times, 100 ms apart, until
    // the edited projection shows.
    HttpRequest reset = HttpRequest.newBuilder(URI.create(RunningProgram.url("/service/reset-caches"))).DELETE().build();
    assertEquals(200, RunningProgram.send(reset).statusCode());
    String body = RunningProgram.get("/config/app/base").body();
    for (int i = 0; i < 50 && !body.contains("EPSG:4326"); i++) {
      Thread.sleep(100);
      body = RunningProgram.get("/config/app/base").body();
    }
    assertTrue(body.contains("\"projection\":\"EPSG:4326\""), body);
  }

  /**
   * Posts the search text in a JSON body; mode 0 gives the visual layers and mode 1 every layer.
   * The text is spliced into the JSON unescaped, so callers here pass no quotes or backslashes.
   */
  private static String layers(int mode, String language, String search) {
    return RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/config/layers/" + mode + "/" + language)))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("{\"search\":\"" + search + "\"}")).build()).body();
  }

  /**
   * Always asks for the same two keys, whatever the application.
   */
  private static String dictionary(String appid, String language) {
    return RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/config/dictionary/" + appid + "/" + language)))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("[\"application.demo.name.label\",\"toolbar.search\"]")).build()).body();
  }

  /**
   * Posts the raw archive to /deploy/ with the token in X-D6-Deploy.
   */
  private static HttpResponse<String> deploy(byte[] zip, String token) {
    return RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/deploy/")))
        .header("Content-Type", "application/octet-stream").header("X-D6-Deploy", token)
        .POST(HttpRequest.BodyPublishers.ofByteArray(zip)).build());
  }

  private static String token(String key, LocalDate date, long crc, String appid) throws Exception {
    // The plain text is the ISO date from LocalDate.toString, then #, the checksum in decimal,
    // another # and the application id.
    return new DeployCrypterService(key) { }.encrypt(date + "#" + crc + "#" + appid);
  }

  /**
   * The unsigned 32-bit CRC value is held in a long, so adding 1 in the forbidden test gives a
   * different valid number.
   */
  private static long crc(byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data);
    return crc.getValue();
  }

  /**
   * Arguments alternate between entry name and text, each text stored as UTF-8. Closing the zip
   * stream before toByteArray writes the central directory, so the bytes form a complete archive.
   */
  private static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return out.toByteArray();
  }
}
