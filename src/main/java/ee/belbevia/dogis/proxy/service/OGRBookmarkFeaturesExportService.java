/*
 * Exports bookmarked features. Each request's GML is wrapped in a wfs:FeatureCollection in a
 * gzipped temporary file (the file part OGRExportService sends is gzipped GML) and handed to
 * OGRExportService for conversion to the requested format and EPSG code. A single result is
 * returned as is; several results are bundled into one new zip in the temporary directory, and any
 * result that is itself a zip is unpacked into the bundle's root. The bean exists only when an
 * OGRExportService bean exists, and I/O failures become HTTP 500 errors.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.model.BookmarkExportRequest;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
@Lazy
@ConditionalOnBean({OGRExportService.class})
public class OGRBookmarkFeaturesExportService {
  
  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  
  // The "create" option lets the zip file system provider create the archive file when it is
  // opened.
  private static final Map<String, String> ZIP_ENV =  Map.of("create", "true");
  
  private final OGRExportService ogrExportService;
  
  protected OGRBookmarkFeaturesExportService(final OGRExportService ogrExportService) {
    this.ogrExportService = ogrExportService;
  }
  
  public Path export(
      final List<BookmarkExportRequest> request,
      final String type, final String epsg, final Path temp)
      throws HttpStatusException {
    final ArrayList<Path> result = new ArrayList<>();
    try {
      for (final var feat: request) {
        final Path file = Files.createTempFile(temp, "export", ".gml.gz");
        // The temporary file already exists and is empty, so APPEND opens it without CREATE and
        // writing starts at offset zero.
        try (final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
            new GZIPOutputStream(Files.newOutputStream(file, StandardOpenOption.APPEND)), StandardCharsets.UTF_8))) {
          out.write("<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\">");
          out.write(feat.gml());
          out.write("</wfs:FeatureCollection>");
        }
        // Each bookmark is converted separately under its own layer name, and the result may be a
        // single file or a zip.
        result.add(prepare(file, feat.layerName(), type, epsg));
      }
      // Exactly one result is returned directly; any other count, including zero, goes through
      // prepareOutputFile.
      return result.size() == 1 ? result.get(0) : prepareOutputFile(result, temp);
    } catch (final HttpStatusException e) {
      throw e;
    } catch (final IOException e) {
      logger.error(e.getMessage(), e);
      throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }
  
  
  @SuppressWarnings("EmptyBlockTag")
  protected Path prepareOutputFile(final List<Path> files, final Path temp) throws HttpStatusException {
    try {
      // A random UUID name keeps concurrent exports in the same directory from colliding.
      final Path zipFile = Paths.get(temp.toString(), UUID.randomUUID().toString() + ".zip");
      // The "jar:" scheme selects the JDK's built-in zip file system provider for this path.
      URI uri = URI.create("jar:" + zipFile.toUri().toString());
      try (final FileSystem zip = FileSystems.newFileSystem(uri, ZIP_ENV)) {
        for (final Path file: files) {
          final String fileName = file.getFileName().toString();
          // Entries of nested zips are copied flat into the bundle root, and REPLACE_EXISTING in
          // unzipZip lets later entries overwrite earlier ones with the same name.
          if (fileName.endsWith(".zip")) {
            // extract archive contents into the zip root
            unzipZip(zip.getPath("/"), file);
          } else {
            Path zipped = zip.getPath("/", fileName);
            // This copy has no options, so a plain file whose name already exists in the bundle
            // makes it throw, which ends as a 500.
            Files.copy(file, zipped);
          }
        }
      }
      // The path is returned only after try-with-resources has closed the file system, which
      // writes the archive to disk.
      return zipFile;
    } catch(final Exception e) {
      logger.error(e.getMessage(), e);
      throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  protected void unzipZip(final Path targetDir, final Path zipFile) throws IOException {
    try (final var zip = ZipFile.builder().setFile(zipFile.toFile()).get()) {
      final Enumeration<ZipArchiveEntry> all = zip.getEntries();
      while(all.hasMoreElements()) {
        final var next = all.nextElement();
        try (final var content = zip.getInputStream(next)) {
          // Each entry is resolved against the target directory by its stored name.
          final Path target = targetDir.resolve(next.getName());
          Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
  
  protected Path prepare(
      final Path file, final String name, final String type, final String epsg
      ) throws HttpStatusException {
    // The bookmark's layer name is passed as the "name" option, together with the requested format
    // and EPSG code.
    return ogrExportService.getExportedFeatures(Map.of("name", name), file, type, epsg);
  }
  
}
