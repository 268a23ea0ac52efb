/*
 * Serves bookmark REST endpoints on top of BookmarkService: a fixed empty group list, a title and
 * comment update that checks ownership, and the caller's bookmark list. Authorization comes from
 * static ProxyAuthentication calls made within the request. Failures leave as HttpStatusException
 * subclasses that carry the HTTP status.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.bookmark.BookmarkMeta;
import ee.belbevia.dogis.proxy.model.BookmarkSaveTitle;
import ee.belbevia.dogis.proxy.model.BookmarkSaved;
import ee.belbevia.dogis.proxy.service.BookmarkService;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnMissingBean(BookmarkListController.class)
@Lazy
public class BookmarkListControllerDefault implements BookmarkListController {

	private final Logger logger = LoggerFactory.getLogger(BookmarkListControllerDefault.class);

	private final BookmarkService bookmarks;

	public BookmarkListControllerDefault(final BookmarkService bookmarks) {
		this.bookmarks = bookmarks;
		logger.info("<initiated>");
	}

	/**
	 * Always answers with an empty JSON array.
	 */
	@GetMapping(value = "/config/bookmark/groups", produces = "application/json")
	public Object getBookmarkGroups() {
		return Collections.emptyList();
	}

	@PutMapping(value = "/bookmark/{appid}/{markid}/title", produces = "application/json")
	public BookmarkSaved updateBookmarkTitle(@RequestBody final BookmarkSaveTitle title, @PathVariable("appid") final String appid,
			@PathVariable("markid") final String markid, final HttpServletRequest request) throws HttpStatusException {

		// only a signed-in owner, or a manager of the bookmark's group, may change it
		if (!ProxyAuthentication.isAuthenticated()) {
			throw new Http403Exception();
		}
		// A missing bookmark becomes a 404 naming the requested markid; this lookup must come
		// first because the ownership test reads the owner and group from this metadata.
		final BookmarkMeta meta = bookmarks.getBookmarkMeta(markid).orElseThrow(() -> new Http404Exception(markid));
		// Access passes when the caller's id code equals the owner, or when the bookmark has a
		// group that the caller manages; a null group leaves only the owner test.
		if (!(ProxyAuthentication.getUserIdCode().equals(meta.owner())
				|| (meta.groupid() != null && ProxyAuthentication.getManageBookmarks().contains(meta.groupid())))) {
			throw new Http403Exception();
		}
		bookmarks.saveBookmarkTitle(appid, markid, title.getTitle(), title.getComment());

		return new BookmarkSaved(markid);
	}

	@GetMapping(value = "/config/bookmarks", produces = "application/json")
	public Object getMyBookmarks(final HttpServletRequest request) throws HttpStatusException {
		try {
			// Anonymous callers pass null instead of a session; for signed-in callers getSession
			// creates a session if none exists yet.
			return bookmarks.getUserBookmarks(ProxyAuthentication.isAuthenticated() ? request.getSession() : null);
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}
}
