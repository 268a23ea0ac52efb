/*
 * Runs the export endpoints through an external OGR service instead of local tools. A Python
 * script under stubs/ogrservice is launched on a free port before ExportWfs starts the program
 * with the service URL and with only SHP and GEOJSON offered. The tests cover the format list, a
 * layer export, the export of a bookmark with one file per layer, and the shapefile upload. The
 * script's process is destroyed after all tests.
 */
package ee.belbevia.dogis.proxy.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.RunningProgram;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The export jobs through the OGR service (its stand-in in stubs/ogrservice). */
class OGRServiceControllerTest {

  private static Process service;

  @BeforeAll
  static void start() throws IOException, InterruptedException {
    // The same port is given to the script as its argument and to the program as the OGR URL.
    int port = RunningProgram.freePort();
    service = RunningProgram.startStandIn(new ProcessBuilder("python3", "stubs/ogrservice/ogrservice.py",
        Integer.toString(port)).inheritIO(), port);
    ExportWfs.start("application.proxy.ogr.url=http://localhost:" + port, "application.export.formats=SHP,GEOJSON");
  }

  @AfterAll
  static void stop() {
    service.destroy();
  }

  @Test
  void listsTheConfiguredFormatsOfTheServiceWithTheirLabels() {
    HttpResponse<String> response = RunningProgram.get("/export/en");

    assertEquals(200, response.statusCode());
    // The list follows the order of application.export.formats, SHP before GEOJSON. The local GDAL
    // list, by contrast, begins with GEOJSON.
    assertEquals("[{\"SHP\":\"Shapefile\"},{\"GEOJSON\":\"GeoJSON\"}]", response.body());
  }

  @Test
  void exportsTheFeaturesOfTheLayerAndRefusesAFormatNotOffered() throws IOException {
    HttpResponse<byte[]> response = ExportWfs.export("SHP", "demo:buildings");

    assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
    assertTrue(response.headers().firstValue("Content-Disposition").orElseThrow().endsWith("-buildings_shp.zip"));
    List<String> entries = ExportWfs.zipEntries(response.body());
    assertTrue(entries.containsAll(List.of("buildings-points.shp", "buildings-polygons.shp")), entries.toString());
    // KML is not among the configured formats. Here it is answered 400, not 404 as in the local
    // GDAL test.
    assertEquals(400, ExportWfs.export("KML", "demo:buildings").statusCode());
  }

  @Test
  void exportsTheFeaturesOfABookmarkOneFilePerLayer() throws IOException {
    // A bookmark is saved first. The regex keeps only the last quoted value: for {"id":"abc"},
    // removing everything up to the last :" leaves abc"}, and removing from the quote on leaves
    // abc.
    String bookmark = new String(ExportWfs.send("/config/bookmark-anon/demo", "application/json",
        "{\"title\":\"Export\"}".getBytes(StandardCharsets.UTF_8)).body(), StandardCharsets.UTF_8).replaceAll(".*:\"|\".*", "");
    // %1$s puts the same layer name into both the opening and the closing element. The quotes are
    // already escaped for the JSON string the GML is placed in.
    String gml = "<gml:featureMember xmlns:gml=\\\"http://www.opengis.net/gml\\\"><f:%1$s xmlns:f=\\\"urn:f\\\"><f:geom><gml:Point>"
        + "<gml:pos>540000 6590000</gml:pos></gml:Point></f:geom></f:%1$s></gml:featureMember>";
    String body = "[{\"layerName\":\"marks\",\"GML\":\"" + gml.formatted("marks") + "\"},{\"layerName\":\"poles\",\"GML\":\""
        + gml.formatted("poles") + "\"}]";

    // The path carries the format, 3301 and the bookmark id; the body carries one GML fragment per
    // layer.
    HttpResponse<byte[]> response = ExportWfs.send("/export/GEOJSON/3301/" + bookmark, "application/json",
        body.getBytes(StandardCharsets.UTF_8));

    assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
    assertTrue(response.headers().firstValue("Content-Disposition").orElseThrow().endsWith("-" + bookmark + "_geojson.zip"));
    // Entry order is not fixed, so the names are sorted before comparing. Each layerName becomes
    // its own .geojson file.
    assertEquals(List.of("marks.geojson", "poles.geojson"), ExportWfs.zipEntries(response.body()).stream().sorted().toList());
  }

  @Test
  void answersAZippedShapefileAsGeoJsonThroughTheServiceAndRefusesAnotherFile() {
    HttpResponse<byte[]> response = ExportWfs.upload("buildings.zip", ExportWfs.export("SHP", "demo:buildings").body());

    assertEquals(200, response.statusCode());
    assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains("\"FeatureCollection\""));
    // A body that is not a ZIP is answered 502 on this path, where local GDAL gives 400.
    assertEquals(502, ExportWfs.upload("buildings.zip", "not a zip".getBytes(StandardCharsets.UTF_8)).statusCode());
  }
}
