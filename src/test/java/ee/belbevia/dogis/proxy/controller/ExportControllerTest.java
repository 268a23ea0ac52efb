/*
 * Runs the export endpoints against local GDAL tools. ExportWfs starts a WFS double and then the
 * program, with ogr2ogr set and a temporary folder of its own. Each test posts a GetFeature for
 * the buildings layer through ExportWfs.export, or posts a ZIP through ExportWfs.upload. The tests
 * check the format list, one export per format, the refusals, and the shapefile upload that turns
 * a ZIP back into GeoJSON. The last test lists the dogis subfolder of the temporary folder, which
 * is why temp is kept in a field.
 */
package ee.belbevia.dogis.proxy.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.RunningProgram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The export jobs through local GDAL (ogr2ogr and expdxf.py) and the shapefile upload. */
class ExportControllerTest {

  /** The program's temporary folder, its own in this test. */
  private static Path temp;

  @BeforeAll
  static void start() throws IOException {
    // java.io.tmpdir points at this folder so that the files the program unpacks land where the
    // last test can list them.
    temp = Files.createTempDirectory("export-test");
    ExportWfs.start("application.export.GDAL.ogr2ogr=/usr/bin/ogr2ogr", "java.io.tmpdir=" + temp);
  }

  @Test
  void listsTheFormatsWithTheirDictionaryLabels() {
    HttpResponse<String> response = RunningProgram.get("/export/en");

    assertEquals(200, response.statusCode());
    assertTrue(response.body().startsWith("[{\"GEOJSON\":\"GeoJSON\"},{\"KML\":\"KML (Google Earth)\"},"), response.body());
    assertTrue(response.body().contains("{\"SHP\":\"Shapefile\"}"), response.body());
  }

  /**
   * Each row gives a format, the ending of the Content-Disposition file name, and the
   * space-separated entries the returned archive must hold. The XLSX row works because an XLSX
   * file is itself a ZIP with [Content_Types].xml at its root. The SHP row expects one shapefile
   * per geometry, because the WFS answers with a point and a polygon.
   */
  @ParameterizedTest
  @CsvSource({"GEOJSON, _geojson.zip, buildings.geojson", "KML, .kmz, document.kml", "GML, _gml.zip, buildings.gml",
      "SHP, _shp.zip, buildings-points.shp buildings-polygons.shp", "MIF, _mif.zip, buildings.mif buildings.mid",
      "GPKG, _gpkg.zip, buildings.gpkg", "DXF, _dxf.zip, buildings.dxf", "XLSX, .xlsx, [Content_Types].xml",
      "CSV, _csv.zip, buildings.csv"})
  void exportsTheFeaturesOfTheLayerInEachFormat(String format, String suffix, String files) throws IOException {
    HttpResponse<byte[]> response = ExportWfs.export(format, "demo:buildings");

    assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
    // Only the ending "-buildings" plus the suffix is checked; whatever comes before the dash is
    // not.
    assertTrue(response.headers().firstValue("Content-Disposition").orElseThrow().endsWith("-buildings" + suffix));
    List<String> entries = ExportWfs.zipEntries(response.body());
    for (String file : files.split(" ")) {
      assertTrue(entries.contains(file), entries.toString());
    }
  }

  @Test
  void refusesAFormatNotOfferedAnotherLayerAndAWfsExceptionReportOrError() {
    // PDF is not an offered format, and demo:roads is not the type of the buildings layer named in
    // the request body; both are answered 404.
    assertEquals(404, ExportWfs.export("PDF", "demo:buildings").statusCode());
    assertEquals(404, ExportWfs.export("SHP", "demo:roads").statusCode());

    // The WFS answers other:buildings with an exception report and status 200, and
    // status:buildings with the same kind of report and status 400. In both cases the program
    // answers 400 and passes the report text on.
    HttpResponse<byte[]> report = ExportWfs.export("SHP", "other:buildings");
    assertEquals(400, report.statusCode());
    assertTrue(new String(report.body(), StandardCharsets.UTF_8).contains("Unknown type other:buildings"));

    HttpResponse<byte[]> refused = ExportWfs.export("SHP", "status:buildings");
    assertEquals(400, refused.statusCode());
    assertTrue(new String(refused.body(), StandardCharsets.UTF_8).contains("Unknown type status:buildings"));
  }

  @Test
  void answersAZippedShapefileAsGeoJson() {
    // The SHP export archive is reused as the upload input, so this test also depends on the SHP
    // export succeeding.
    byte[] shapefiles = ExportWfs.export("SHP", "demo:buildings").body();

    HttpResponse<byte[]> response = ExportWfs.upload("buildings.zip", shapefiles);

    assertEquals(200, response.statusCode());
    String geojson = new String(response.body(), StandardCharsets.UTF_8);
    // (?s) lets .* run across line breaks, so either feature name anywhere in the pretty-printed
    // GeoJSON makes the pattern match.
    assertTrue(geojson.contains("\"FeatureCollection\"") && geojson.matches("(?s).*\"name\": \"(Tower|Hall)\".*"), geojson);
    // A file name that does not end in .zip and a body that is not a ZIP are both refused with
    // 400.
    assertEquals(400, ExportWfs.upload("buildings.txt", shapefiles).statusCode());
    assertEquals(400, ExportWfs.upload("buildings.zip", "not a zip".getBytes(StandardCharsets.UTF_8)).statusCode());
  }

  @Test
  void answersAShapefileInAFolderOfTheZipAndLeavesNoUnpackedFiles() throws IOException {
    // Two archives are built from the SHP export. folder puts every file under a buildings/
    // directory entry, and noShp copies every file except the .shp ones.
    ByteArrayOutputStream folder = new ByteArrayOutputStream();
    ByteArrayOutputStream noShp = new ByteArrayOutputStream();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ExportWfs.export("SHP", "demo:buildings").body()));
        ZipOutputStream out = new ZipOutputStream(folder); ZipOutputStream other = new ZipOutputStream(noShp)) {
      out.putNextEntry(new ZipEntry("buildings/"));
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        // readAllBytes reads only the current entry, up to the point where the next getNextEntry
        // starts.
        byte[] content = in.readAllBytes();
        out.putNextEntry(new ZipEntry("buildings/" + entry.getName()));
        out.write(content);
        if (!entry.getName().endsWith(".shp")) {
          other.putNextEntry(new ZipEntry(entry.getName()));
          other.write(content);
        }
      }
    }

    HttpResponse<byte[]> response = ExportWfs.upload("buildings.zip", folder.toByteArray());

    assertEquals(200, response.statusCode());
    assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains("\"FeatureCollection\""));
    // Without a .shp file the upload is refused, even though the other shapefile parts are there.
    assertEquals(400, ExportWfs.upload("buildings.zip", noShp.toByteArray()).statusCode());
    // After both uploads, one accepted and one refused, no shp- prefixed file may remain in the
    // program's dogis temp folder. So unpacked files have to be removed on both paths.
    try (Stream<Path> left = Files.list(temp.resolve("dogis"))) {
      assertEquals(List.of(), left.filter(file -> file.getFileName().toString().startsWith("shp-")).toList());
    }
  }
}
