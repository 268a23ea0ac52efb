package ee.belbevia.dogis.proxy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.RunningProgram;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration and dictionary jobs on the content store and the dictionary store, both
 * served from the sample store by the stand-in stubs/content-store.
 */
class ContentStoreJobsTest {

  private static Process store;

  @BeforeAll
  static void start() throws Exception {
    int port = RunningProgram.freePort();
    // The script gets the port and the argument sample; inheritIO sends its output to this
    // console, and startStandIn is handed the same port.
    store = RunningProgram.startStandIn(new ProcessBuilder("python3", "stubs/content-store/content_store.py",
        Integer.toString(port), "sample").inheritIO(), port);
    // Both settings use the same base URL, so one process serves both configuration and
    // dictionary.
    RunningProgram.start("application.proxy.configuration.store.url=http://localhost:" + port,
        "application.dictionary.repository=http://localhost:" + port);
  }

  @AfterAll
  static void stop() {
    store.destroy();
  }

  @Test
  void applicationAndLayerConfigurationsComeFromTheStore() {
    HttpResponse<String> app = RunningProgram.get("/config/app/demo");
    assertEquals(200, app.statusCode(), app.body());
    // The composed demo configuration embeds its core application's layer list and the layer
    // entries with their tags.
    assertTrue(app.body().contains("\"_coreApp\":{\"layers\":[{\"fatLayerId\":\"basemap\""), app.body());
    assertTrue(app.body().contains("\"buildings\":{\"tags\":\"hooned,ehitised,buildings\""), app.body());

    HttpResponse<String> layer = RunningProgram.get("/config/layer/roads");
    assertEquals(200, layer.statusCode(), layer.body());
    // The layer's typeName comes from the layer file in the store.
    assertTrue(layer.body().contains("\"typeName\":\"demo:roads\""), layer.body());
  }

  @Test
  void listsAreBuiltFromTheStoreMetadataAndTheDictionaryStore() {
    String apps = RunningProgram.get("/config/apps/et").body();
    // Application labels and titles in Estonian come from the dictionary store.
    assertTrue(apps.contains("\"demo\":{\"label\":\"Demokaart\",\"title\":\"Teede ja hoonete demorakendus\"}"), apps);
    // Mode 0 with the search text build returns only buildings, with its English label, and no
    // roads.
    String layers = RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/config/layers/0/en")))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"search\":\"build\"}")).build()).body();
    assertTrue(layers.startsWith("{\"buildings\":{") && layers.contains("\"label\":\"Buildings\"") && !layers.contains("roads"), layers);
    // The applications resource lists the ids in exactly this order.
    assertEquals("[\"base\",\"demo\"]", RunningProgram.get("/resources/applications").body());
    String layerIds = RunningProgram.get("/resources/layers").body();
    assertTrue(layerIds.contains("\"basemap\"") && layerIds.contains("\"roads\""), layerIds);
    String labels = RunningProgram.get("/resources/labels").body();
    assertTrue(labels.contains("\"et\":\"Hooned\"") && labels.contains("\"en\":\"Buildings\""), labels);
  }

  @Test
  void dictionaryMergesApplicationMessages() {
    String english = RunningProgram.send(HttpRequest.newBuilder(URI.create(RunningProgram.url("/config/dictionary/demo/en")))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("[\"application.demo.name.label\",\"toolbar.search\"]")).build()).body();
    // Both the application's name and a general toolbar message are answered in English, each as
    // an object with one entry.
    assertTrue(english.contains("{\"application.demo.name.label\":\"Demo map\"}"), english);
    assertTrue(english.contains("{\"toolbar.search\":\"Search for a road or a building\"}"), english);
  }

  @Test
  void manualsAndPagesComeFromTheStore() {
    HttpResponse<String> pdf = RunningProgram.get("/config/manual/base/en");
    assertEquals(200, pdf.statusCode(), pdf.body());
    // The English manual of base is served as a PDF.
    assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
    HttpResponse<String> page = RunningProgram.get("/config/manual/base/legend/et");
    assertEquals(200, page.statusCode(), page.body());
    // A page under a manual is served as HTML in the requested language, and an unknown page
    // answers 404.
    assertTrue(page.body().contains("<h1>Leppemärgid</h1>"), page.body());
    assertEquals(404, RunningProgram.get("/config/manual/base/nopage/et").statusCode());
  }
}
