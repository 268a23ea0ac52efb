package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.utils.TempFilesUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFinder;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.data.geojson.GeoJSONWriter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.multipart.MultipartFile;

/**
 * File upload API implementation for Shapefile; OGRServiceController serves the route when the
 * OGR service is set.
 */
@RestController
@ConditionalOnExpression("'${application.proxy.ogr.url:}'==''")
public class ShapeToGeojsonController {
    /**
     * Maximum unpacked SHP file dimension
     */
    protected static final long MAXSIZE = 100 * 1024 * 1024;
    private final Logger logger = LoggerFactory.getLogger(ShapeToGeojsonController.class);

    private final TempFilesUtils tempUtil;

    public ShapeToGeojsonController(final TempFilesUtils tempFilesUtils) {
        this.tempUtil = tempFilesUtils;
    }

    /**
     * Main handler
     *
     * @param file uploaded file
     * @return GeoJSON file
     */
    @PostMapping(value = "/api/shpfile", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Converts SHP (in zip container) to GeoJSON",
            operationId = "shpfile", tags = {"api"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "GeoJSON FeatureCollection"),
            @ApiResponse(responseCode = "400", description = "Not a SHP zip", content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                    schema = @Schema(type = "string"))),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE,
                    schema = @Schema(type = "string")))
    })
    public ResponseEntity<Resource> handleFileUpload(@RequestParam final MultipartFile file) {
        Path path = null;
        try {
            if (file.isEmpty()) {
                logger.info("No file");
                return ResponseEntity.badRequest().build();
            }
            final Resource resource = file.getResource();
            path = getTempFilePath(resource);
            return ResponseEntity.ok(processFile(path));
        } catch (final HttpStatusCodeException ex) {
            return ResponseEntity.status(ex.getStatusCode()).build();
        } catch (final Exception ex) {
            logger.error(ex.getMessage(), ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        } finally {
            if (path != null) {
                // The whole temporary directory holding the unzipped entries is removed, not just
                // the returned .shp file or its folder, so sibling files never outlive the request.
                final Path temp = this.tempUtil.getTempPath();
                FileUtils.deleteQuietly(temp.resolve(temp.relativize(path).getName(0)).toFile());
            }
        }
    }

    private Resource processFile(final Path path) throws IOException {
        final Map<String, URL> map = Map.of("url", path.toUri().toURL());
        final DataStore dataStore = DataStoreFinder.getDataStore(map);
        // Only the first type name is converted; a zip holding several layers yields just one of
        // them.
        final String typeName = dataStore.getTypeNames()[0];
        final SimpleFeatureSource source = dataStore.getFeatureSource(typeName);
        final SimpleFeatureCollection collection = source.getFeatures();
        // The returned file is not deleted here; it lives until the temp utility or the process
        // cleans it up.
        final Path out = this.tempUtil.getTempFilePath("", ",json");
        try (final BufferedOutputStream outStream = new BufferedOutputStream(Files.newOutputStream(out, StandardOpenOption.CREATE));
             final GeoJSONWriter geojsonWriter = new GeoJSONWriter(outStream)) {
            geojsonWriter.setMaxDecimals(6);
            geojsonWriter.writeFeatureCollection(collection);
        } finally {
            // Dispose runs after the writer has finished reading the collection, also when writing
            // throws.
            dataStore.dispose();
        }
        return new PathResource(out);
    }

    /**
     * Unzips files in provided zip container.
     * <p>
     * File names are checked not to result in paths outside of location
     *
     * @param file input file resource
     * @return SHP file path
     * @throws HttpStatusCodeException file too big or different error code
     */
    protected Path getTempFilePath(final Resource file) throws HttpStatusCodeException {
        final String name = file.getFilename();
        // Rejects anything not named *.zip before reading a byte, so non-zip uploads answer 400
        // without touching the file system.
        if (name == null || name.indexOf('.') < 0 || !name.toLowerCase().endsWith(".zip")) {
            this.logger.info("Illegal filename [{}]", name);
            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);
        }

        Path path = null;
        boolean unpacked = false;
        try {
            path = this.tempUtil.getTempDirectory("shp-");
            // Add delete on exit
            path.toFile().deleteOnExit();
            final String stringPath = path.toString();
            Path shpPath = null;
            try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
                ZipEntry zipEntry = zis.getNextEntry();
                long totalSize = 0L;
                byte[] buffer = new byte[8192];
                while (zipEntry != null) {
                    if (!zipEntry.isDirectory()) {
                        final String fileName = zipEntry.getName();
                        // Normalizing before the prefix check collapses "../" segments, so an
                        // entry such as "../x" resolves outside the directory and is refused with
                        // 400.
                        final Path newFile = Paths.get(stringPath, fileName).normalize();
                        if (!newFile.startsWith(path)) {
                            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);
                        }
                        // Entries inside folders of the archive need their folders created first.
                        Files.createDirectories(newFile.getParent());
                        // The running total is threaded through every entry, so the MAXSIZE limit
                        // applies to the whole archive, not to each file.
                        totalSize = unzipFile(zis, totalSize, buffer, newFile);
                        // If several .shp entries exist, the last one wins.
                        if (zipEntry.getName().endsWith(".shp")) {
                            shpPath = newFile;
                        }
                    }
                    zipEntry = zis.getNextEntry();
                }
            }
            // A zip without any .shp entry is treated as a client error.
            if (shpPath == null) {
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);
            }
            unpacked = true;
            return shpPath;
        } catch (final IOException ex) {
            this.logger.error(ex.getMessage(), ex);
            // An I/O failure while unpacking becomes a 500 carried as HttpStatusCodeException,
            // which the handler turns into that status.
            throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            // A refused or failed upload removes the directory and what was unpacked into it; on
            // success the handler removes it.
            if (path != null && !unpacked) {
                FileUtils.deleteQuietly(path.toFile());
            }
        }
    }

    /**
     * Writes the current zip entry into the target file.
     * <p>
     * The total unpacked size is checked not to exceed {@link #MAXSIZE}
     *
     * @param zis       input stream
     * @param totalSize current total size
     * @param buffer    work buffer
     * @param newFile   target file path
     * @return total bytes expanded
     * @throws IOException IO exception
     */
    protected long unzipFile(final ZipInputStream zis, long totalSize, final byte[] buffer, final Path newFile) throws IOException {
        try (final BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(newFile, StandardOpenOption.CREATE))) {
            int nBytes;
            // The limit is checked on bytes actually inflated, not on the size declared in the
            // entry header, so a lying header cannot bypass it. Example: 100 MiB is 104857600
            // bytes; one byte more aborts with 400.
            while ((nBytes = zis.read(buffer)) != -1) {
                totalSize += nBytes;
                if (totalSize > MAXSIZE) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);
                }
                out.write(buffer, 0, nBytes);
            }
        }
        return totalSize;
    }
}
