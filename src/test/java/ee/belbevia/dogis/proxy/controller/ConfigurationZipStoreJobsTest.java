/*
 * Builds a ZIP archive from the sample store folder inside a fresh temporary folder and copies
 * dictionary.json beside it. It then starts the program with the store path set to that archive.
 * The tests check that the application list, one application and one layer are all answered from
 * the archive. The archive has to be written and closed before the program starts, which is why
 * the try block ends before the start call.
 */
package ee.belbevia.dogis.proxy.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.RunningProgram;

import java.io.IOException;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration jobs on a store given as a ZIP archive of the sample store's folders, with
 * dictionary.json beside it.
 */
class ConfigurationZipStoreJobsTest {

  @BeforeAll
  static void start() throws IOException {
    Path folder = Files.createTempDirectory("dogis-zip-store");
    Files.copy(Path.of("sample/dictionary.json"), folder.resolve("dictionary.json"));
    Path store = Path.of("sample/store");
    Path zip = folder.resolve("store.zip");
    try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file);
        Stream<Path> walk = Files.walk(store)) {
      // The store root itself is left out, so every entry name is relative to it. Files.walk
      // yields a folder before the files inside it, so each directory entry is written before its
      // contents.
      List<Path> paths = walk.filter(path -> !path.equals(store)).toList();
      for (Path path : paths) {
        // Backslashes become slashes because ZIP entry names use forward slashes, which keeps the
        // names the same on Windows. A folder such as layers becomes the entry layers/ on the next
        // line.
        String name = store.relativize(path).toString().replace('\\', '/');
        out.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
        if (Files.isRegularFile(path)) {
          Files.copy(path, out);
        }
        out.closeEntry();
      }
    }
    RunningProgram.start("application.proxy.configuration.store.path=" + zip);
  }

  @Test
  void applicationsAndLayersAreReadFromTheArchive() {
    HttpResponse<String> apps = RunningProgram.get("/config/apps/en");
    assertEquals(200, apps.statusCode(), apps.body());
    assertTrue(apps.body().contains("\"demo\":{\"label\":\"Demo map\""), apps.body());

    HttpResponse<String> app = RunningProgram.get("/config/app/demo");
    assertEquals(200, app.statusCode(), app.body());
    assertTrue(app.body().contains("\"_coreApp\":{"), app.body());

    HttpResponse<String> layer = RunningProgram.get("/config/layer/buildings");
    assertEquals(200, layer.statusCode(), layer.body());
    assertTrue(layer.body().contains("\"tags\":\"hooned,ehitised,buildings\""), layer.body());
  }
}
