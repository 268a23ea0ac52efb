/*
 * Exposes REST endpoints under /config that create, update, delete and read personal bookmarks.
 * All storage and lookup go to BookmarkService; this class only checks access and maps errors. The
 * controller is registered only when a BookmarkProvider bean exists, and it is created lazily.
 * Update, delete and authenticated create reject unauthenticated callers with 403 before calling
 * the service, while anonymous create and read run for any caller. Write handlers pass the HTTP
 * session to the service. The read handler passes the session only for authenticated callers and
 * streams the returned map as JSON through the stream that CommonUtils.getGzipOutputstream
 * supplies.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.bookmark.BookmarkProvider;
import ee.belbevia.dogis.proxy.model.BookmarkSaved;
import ee.belbevia.dogis.proxy.service.BookmarkService;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Bookmark controller for published application.
 */
@ConditionalOnBean(BookmarkProvider.class)
@RestController
@Lazy
@RequestMapping(value = { "/config" })
public class BookmarkController {

	// Used only to log unexpected exceptions just before they are turned into 500 responses.
	private final Logger logger = LoggerFactory.getLogger(BookmarkController.class);

	// Does the actual bookmark persistence and lookup; the controller keeps no bookmark state of
	// its own.
	private final BookmarkService bookmarks;

	// Supplies the ObjectMapper that getBookmark uses to write the bookmark map straight onto the
	// response stream.
	private final JsonParserService serializer;

	// Both collaborators arrive through constructor injection and are held in final fields, so
	// they stay fixed for the bean's lifetime.
	protected BookmarkController(BookmarkService bookmarks, JsonParserService serializer) {
		super();
		this.bookmarks = bookmarks;
		this.serializer = serializer;
	}

	// Overwrites bookmark markid of application appid with the raw JSON body and echoes markid
	// back; the key itself is neither created nor changed here.
	@PutMapping(value="/bookmark/{appid}/{markid}", produces = { MediaType.APPLICATION_JSON_VALUE })
	@Operation(description = "Persists the bookmark",
	summary="Update the bookmark",
	operationId = "bookmark-upd",
	tags= "api")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Bookmark key"),
			@ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
			@ApiResponse(responseCode = "404", description = "Unknown bookmark", content = @Content),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public BookmarkSaved updateBookmark(
			@Schema(description = "Bookmark object as json")
			@RequestBody String json,
			@Schema(description = "Bookmark applikation ID")
			@PathVariable String appid,
			@Schema(description = "Bookmark key")
			@PathVariable String markid,
			HttpServletRequest request
			) throws HttpStatusException {

		// The authentication check comes before the service call, so an anonymous caller never
		// reaches saveBookmark; exceptions from the service are not wrapped here and leave the
		// method as thrown.
		if (!ProxyAuthentication.isAuthenticated()) {
			throw new Http403Exception();
		}

		// HttpServletRequest.getSession() creates a session if none exists yet, so the service
		// always receives a non-null session on this path.
		bookmarks.saveBookmark(appid, markid, json, request.getSession());
		return new BookmarkSaved(markid);
	}

	// Removes the bookmark and returns its key; no request body or session is involved.
	@DeleteMapping(value="/bookmark/{appid}/{markid}", produces = { MediaType.APPLICATION_JSON_VALUE })
	@Operation(description = "Deletes the bookmark",
	summary="Delete the bookmark",
	operationId = "bookmark-del",
	tags= "api")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Bookmark key"),
			@ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
			@ApiResponse(responseCode = "404", description = "Unknown bookmark", content = @Content),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public BookmarkSaved deleteBookmark(
			@Schema(description = "Bookmark applikation ID")
			@PathVariable String appid,
			@Schema(description = "Bookmark key")
			@PathVariable String markid
			) throws HttpStatusException {

		// Rejects unauthenticated callers before the delete is attempted.
		if (!ProxyAuthentication.isAuthenticated()) {
			throw new Http403Exception();
		}

		bookmarks.deleteBookmark(appid, markid);
		return new BookmarkSaved(markid);
	}


	// Creates a new bookmark for appid and returns the key chosen by
	// BookmarkService.saveNewBookmark, wrapped in BookmarkSaved.
	@PostMapping(value="/bookmark/{appid}", produces = { MediaType.APPLICATION_JSON_VALUE })
	@Operation(description = "Persists new bookmark",
	summary="Add bookmark",
	operationId = "bookmark-new",
	tags= "api")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Bookmark key"),
			@ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
			@ApiResponse(responseCode = "404", description = "Unknown application", content = @Content),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public BookmarkSaved saveBookmark(
			@Schema(description = "Bookmark object as json")
			@RequestBody String json,
			@Schema(description = "Bookmark applikation ID")
			@PathVariable String appid,
			HttpServletRequest request
			) throws HttpStatusException {

		if (!ProxyAuthentication.isAuthenticated()) {
			throw new Http403Exception();
		}

		// An HttpStatusException from the service is rethrown unchanged, so its status, such as
		// 404 for an unknown application, reaches the client; any other exception is logged and
		// reported as 500 with its message.
		try {
			return new BookmarkSaved(bookmarks.saveNewBookmark(appid, json, request.getSession()));
		} catch (HttpStatusException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	// Anonymous variant of saveBookmark with no authentication check, so any caller reaches the
	// service; the documented 403 can only come from the service call.
	@PostMapping(value="/bookmark-anon/{appid}", produces = { MediaType.APPLICATION_JSON_VALUE })
	@Operation(description = "Persists new anonymous bookmark",
	summary="Add anonymous bookmark",
	operationId = "bookmark-anon",
	tags= "api")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Bookmark key"),
			@ApiResponse(responseCode = "403", description = "Unauthorized application access", content = @Content),
			@ApiResponse(responseCode = "404", description = "Unknown application", content = @Content),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public BookmarkSaved saveAnonBookmark(
			@Schema(description = "Bookmark object as json")
			@RequestBody String json,
			@Schema(description = "Bookmark applikation ID")
			@PathVariable String appid,
			HttpServletRequest request
			) throws HttpStatusException {

		// Same rethrow-or-wrap handling as saveBookmark: known HTTP statuses pass through and
		// anything else becomes 500.
		try {
			return new BookmarkSaved(bookmarks.saveAnonBookmark(appid, json, request.getSession()));
		} catch (HttpStatusException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	// Reads a bookmark by key alone, without an application ID, and writes it directly to the
	// response instead of returning a value, so Spring does no message conversion for it.
	@GetMapping(value="/bookmark/{markid}", produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(description = "Bookmark provider",
	summary="Bookmark provider",
	operationId = "bookmark",
	tags= "api")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Bookmark object",
			content = @Content(schema = @Schema(type = "object"))),
			@ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
			@ApiResponse(responseCode = "404", description = "Unknown bookmark", content = @Content),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public void getBookmark(@Schema(description = "Bookmark key") @PathVariable String markid,
			HttpServletRequest request,
			HttpServletResponse response) throws HttpStatusException {
		try {
			// The session is passed only when the caller is authenticated; anonymous readers reach
			// the service with null in its place.
			Map<String, Object> dict = bookmarks.getBookmark(markid,
					ProxyAuthentication.isAuthenticated() ? request.getSession() : null);
			// The content type is set before the body stream is obtained and written, because
			// headers can no longer change once the body starts.
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			// try-with-resources closes the wrapping stream, which finishes it; for a GZIP stream,
			// that close writes the trailer. If writeValue fails partway, the catch below still
			// maps the failure to 500, even though part of the body may already have been sent.
			try (OutputStream gout = CommonUtils.getGzipOutputstream(request, response, response.getOutputStream())) {
				serializer.getObjectMapper().writeValue(gout, dict);
			}
		} catch (HttpStatusException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

}
