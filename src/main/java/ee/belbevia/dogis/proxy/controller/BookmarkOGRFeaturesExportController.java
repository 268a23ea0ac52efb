/*
 * Streams a bookmark's features to the caller as a downloadable file. The handler validates the
 * posted list of layer/GML items and asks OGRBookmarkFeaturesExportService to write the export
 * into a fresh temporary directory. It names the download through OGRService.getExportFileName and
 * copies the file into the response. Errors switch the content type back to JSON and surface as
 * HttpStatusException, and the temporary directory is removed in the background whatever the
 * outcome.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.bookmark.BookmarkProvider;
import ee.belbevia.dogis.proxy.model.BookmarkExportRequest;
import ee.belbevia.dogis.proxy.service.OGRBookmarkFeaturesExportService;
import ee.belbevia.dogis.proxy.service.OGRService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Created lazily, and registered only when both the export service and a BookmarkProvider bean
 * exist, so the endpoint is absent on deployments without them.
 */
@RestController
@Lazy
@ConditionalOnBean({OGRBookmarkFeaturesExportService.class, BookmarkProvider.class})
public class BookmarkOGRFeaturesExportController {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final OGRBookmarkFeaturesExportService service;
	private final OGRService exporter;

	protected BookmarkOGRFeaturesExportController(final OGRBookmarkFeaturesExportService service, final OGRService exporter) {
		this.service = service;
		this.exporter = exporter;
	}

	@PostMapping(value = "/export/{type}/{epsg}/{bookmark}", produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Bookmark's features export request endpoint", operationId = "bookmark-export", tags = "api", summary = "Bookmark's features request")
	@ApiResponses({
		@ApiResponse(responseCode = "200", content = @Content(mediaType = "*/*"), description = "Download zip file"),
		@ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
		@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public void export(
		@Schema(description = "Request features")
		@RequestBody
		final List<BookmarkExportRequest> request,
		@Schema(description = "Output format", enumAsRef = true)
		@PathVariable
		final String type,
		@Schema(description = "Coordinate system EPSG code")
		@PathVariable
		final Integer epsg,
		@Schema(description = "Bookmark id")
		@PathVariable
		final String bookmark,
		final HttpServletResponse response
	) throws HttpStatusException {
		Path temp = null;
		try {
			// The directory is created before validation, so a rejected request still leaves an
			// empty directory for the finally block to delete.
			temp = Files.createTempDirectory("export");
			// An empty list, or any item whose layerName or gml is null, empty or whitespace, is
			// rejected with 400 before any export work starts.
			if (request.isEmpty() || request.stream().anyMatch(item -> StringUtils.isBlank(item.layerName()) || StringUtils.isBlank(item.gml()))) {
				logger.warn("Invalid request");
				throw new HttpStatusException(HttpStatus.BAD_REQUEST, "");
			}
			final Path file = service.export(request, type, Integer.toString(epsg), temp);
			var filename = exporter.getExportFileName(type, bookmark);
			// Several items come back packed together, so the name must end in .zip. For two items
			// and the name "roads.gml", the part after the last dot is replaced, giving
			// "roads.zip".
			if (request.size() > 1 && !filename.endsWith(".zip")) {
				filename = filename.substring(0, filename.lastIndexOf('.')) + ".zip";
			}
			// A '%' is taken to mean the name is already percent-encoded, so it goes in the
			// filename* form with the utf-8 charset. Otherwise the plain filename parameter is
			// used.
			if (filename.indexOf('%') >= 0) {
				response.setHeader("Content-Disposition", "attachment; filename*=utf-8''" + filename);
			} else {
				response.setHeader("Content-Disposition", "attachment; filename=" + filename);
			}
			response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
			try (final var out = response.getOutputStream()) {
				Files.copy(file, out);
			} finally {
				// The exported file is deleted right after copying, even when the copy fails.
				FileUtils.deleteQuietly(file.toFile());
			}
		} catch (final HttpStatusException ex) {
			// Resetting the content type lets the error response be rendered as JSON instead of
			// the octet-stream set for the download.
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			throw ex;
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		} finally {
			if (temp != null) {
				final var dir = temp.toFile();
				// Deletion runs on the common ForkJoin pool, so the response does not wait for the
				// recursive delete. deleteQuietly swallows any failure to remove files.
				CompletableFuture.runAsync(() -> FileUtils.deleteQuietly(dir));
			}
		}
	}

}
