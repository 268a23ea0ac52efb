/*
 * Serves bookmark metadata: the bookmark groups the caller belongs to, the combined list of the
 * caller's own and group bookmarks, and an endpoint that changes a bookmark's title and comment.
 * Group membership and edit rights come from ProxyAuthentication. Organization names come from the
 * optional UserAuthorizerApiService; its result is cached for two hours under one fixed key, and
 * clearCache drops it. Title updates first pass validateGroupAuthority, which accepts a group
 * bookmark only for a group the caller manages and a personal bookmark only if it appears in the
 * caller's own list. With no class-level path prefix, each mapping carries its full path.
 */
package ee.belbevia.dogis.proxy.controller;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.Http500Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.bookmark.BookmarkMeta;
import ee.belbevia.dogis.proxy.bookmark.BookmarkProvider;
import ee.belbevia.dogis.proxy.model.BookmarkSaveTitle;
import ee.belbevia.dogis.proxy.model.BookmarkSaved;
import ee.belbevia.dogis.security.OrganizationName;
import ee.belbevia.dogis.security.UserAuthorizerApiService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Bookmark Metadata controller provides bookmark meta data tables.
 */
@ConditionalOnBean(BookmarkProvider.class)
@RestController
@Lazy
public class BookmarkMetaController {

	private final Logger logger = LoggerFactory.getLogger(BookmarkMetaController.class);

	private final BookmarkProvider bookmarkProvider;

	/**
	 * Optional collaborator that is null when no such bean exists; getOrganizations then yields an
	 * empty list, so getBookmarkGroups returns nothing.
	 */
	private final UserAuthorizerApiService authService;

	/**
	 * Holds a single entry, the full organization list, which expires two hours after it is
	 * written; an empty list is cached just like any other result.
	 */
	private final Cache<String, List<OrganizationName>> localCache = Caffeine.newBuilder()
			.expireAfterWrite(2, TimeUnit.HOURS)
			.build();

	/**
	 * required = false lets the controller start without UserAuthorizerApiService; the log line
	 * records which of the two modes is active.
	 */
	protected BookmarkMetaController(@Autowired(required = false) UserAuthorizerApiService authService,
			BookmarkProvider bookmarkProvider) {
		super();
		this.authService = authService;
		this.bookmarkProvider = bookmarkProvider;
		logger.info("<initiated {}>", authService == null ? "" : "with Authorizer-Api");
	}


	/**
	 * Keeps only the organizations known to the authorizer service whose code the caller belongs
	 * to. For example, memberships {"a","b"} and organizations [a, c] yield only a, marked
	 * editable if "a" is also in the caller's manage-bookmarks set; b is dropped because it has no
	 * entry.
	 */
	@GetMapping(value = "/config/bookmark/groups", produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(description = "Retrieve user's bookmark groups",
	summary = "User's bookmark groups",
	operationId = "bookmark-groups",
	tags= "api")
	@ApiResponse(responseCode = "200", description = "List of bookmark groups")
	public List<Organization> getBookmarkGroups(){
		Set<String> organizations = ProxyAuthentication.getOrganizations();
		// Returns early, before the cached organization lookup, when the caller has no
		// memberships.
		if (organizations.isEmpty()) {
			return List.of();
		}
		Set<String> editable = ProxyAuthentication.getManageBookmarks();
		return getOrganizations().stream()
			.filter(on -> organizations.contains(on.code()))
			.map(on -> new Organization(on.code(), on.name(), editable.contains(on.code())))
			.toList();
	}

	/**
	 * Returns the caller's personal bookmarks followed by each group's bookmarks; an
	 * unauthenticated caller gets an empty list rather than a 403.
	 */
	@GetMapping(value = "/config/bookmarks", produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(description = "Retrieve bookmarks metadata table",
	summary = "Retrieve bookmarks metadata",
	operationId = "bookmarks",
	tags= "api")
	@ApiResponse(responseCode = "200", description = "List of bookmark metadata")
	public List<BookmarkMeta> getMyBookmarks(HttpServletRequest request) throws HttpStatusException {
		if (!ProxyAuthentication.isAuthenticated()) {
			return List.of();
		}
		try {
			List<BookmarkMeta> own = bookmarkProvider.getUserBookmarks(ProxyAuthentication.getUserIdCode());
			Set<String> organizations = ProxyAuthentication.getOrganizations();
			if (organizations.isEmpty()) {
				return own;
			}
			//concatenate groups
			ArrayList<BookmarkMeta> list = new ArrayList<>(own);
			organizations.stream()
				.map(bookmarkProvider::getGroupBookmarks)
				.forEach(list::addAll);
			return list;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	/**
	 * Changes only the title and comment of an existing bookmark; this path starts with /bookmark
	 * and has no /config prefix, unlike the other bookmark endpoints.
	 */
	@PutMapping(value="/bookmark/{appid}/{markid}/title", produces = { MediaType.APPLICATION_JSON_VALUE })
	@Operation(description = "Persists bookmark's title and comment",
	summary="Updates title and comment",
	operationId = "bookmark-title",
	tags= "api")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Bookmark key"),
			@ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
			@ApiResponse(responseCode = "404", description = "Unknown application", content = @Content),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public BookmarkSaved updateBookmarkTitle(
			@Schema(description = "Bookmark title and comment", implementation = BookmarkSaveTitle.class)
			@RequestBody BookmarkSaveTitle title,
			@Schema(description = "Bookmark applikation ID")
			@PathVariable String appid,
			@Schema(description = "Bookmark key")
			@PathVariable String markid
			) throws HttpStatusException {

		// The check uses markid only; appid is not part of it and is simply forwarded to the
		// provider.
		validateGroupAuthority(markid);

		bookmarkProvider.saveBookmarkTitle(appid, markid, title.title(), title.comment());
		return new BookmarkSaved(markid);
	}


	/**
	 * Validates if group bookmark belongs and can be edited by user's group,
	 * or if personal bookmark belongs to the user
	 * @param markid bookmark key
	 * @throws HttpStatusException
	 */
	protected void validateGroupAuthority(String markid) throws HttpStatusException {

		// Unauthenticated callers are rejected before any lookup, so they get 403 even for unknown
		// keys.
		if (!ProxyAuthentication.isAuthenticated()) {
			throw new Http403Exception();
		}

		//validate bookmark record
		try {
			BookmarkMeta bookmark = bookmarkProvider.getBookmarkMeta(markid)
					.orElseThrow(() -> new Http404Exception(markid));
			// A non-null group marks a group bookmark, and editing it requires that group in the
			// caller's manage-bookmarks set; membership alone is not enough.
			if (bookmark.groupid() != null) {
				if (!ProxyAuthentication.getManageBookmarks().contains(bookmark.groupid())) {
					throw new Http403Exception();
				}
			} else if (!bookmarkProvider.getUserBookmarks(ProxyAuthentication.getUserIdCode()).contains(bookmark)) {
				throw new Http403Exception();
			}
		} catch (Http403Exception | Http404Exception e) {
			throw e;
		} catch (Exception ex) {
			// Provider errors become a 500 carrying the fixed text exception.bookmark.save.error
			// instead of the exception message.
			logger.error(ex.getMessage(), ex);
			throw new Http500Exception("exception.bookmark.save.error");
		}
	}

	/**
	 * Every lookup uses the same key, so the cache holds one list. A null authService caches an
	 * empty list for two hours, while a failing service call is logged and answered with an empty
	 * list without being cached, so the next call tries again.
	 */
	protected List<OrganizationName> getOrganizations() {
		try {
			return localCache.get("OrganizationName",
					k -> authService != null ? authService.getOrganizations() : List.of());
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return List.of();
		}
	}

	/**
	 * Bookmark's organization name
	 *
	 * @param code organization code
	 * @param name organization name
	 * @param editable if user is granted to edit group bookmarks
	 */
	@Schema(description = "Bookmark group metadata")
	protected record Organization(
			@Schema(description = "Organiztion code") String code,
			@Schema(description = "Organiztion name") String name,
			@Schema(description = "If user is granted to edit group bookmarks")
			Boolean editable) {}

	/**
	 * Clears locally cached data.
	 */
	public void clearCache() {
		// Drops the organization list so the next getOrganizations call fetches it again;
		// otherwise the list is refreshed only when it expires.
		localCache.invalidateAll();
	}
}
