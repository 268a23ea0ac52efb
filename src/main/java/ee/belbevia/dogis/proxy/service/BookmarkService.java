package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.configuration.ConfigurationConstants;
import ee.belbevia.dogis.configuration.ConfigurationFilter;
import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.model.UnfilteredBookmark;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthorizer;
import ee.belbevia.dogis.proxy.bookmark.BookmarkData;
import ee.belbevia.dogis.proxy.bookmark.BookmarkMeta;
import ee.belbevia.dogis.proxy.bookmark.BookmarkProvider;

import jakarta.servlet.http.HttpSession;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Service for common bookmark functions. Adjusts bookmark handling to proxy/standalone mode.
 */
@ConditionalOnBean(BookmarkProvider.class)
@Service
@Lazy
public class BookmarkService {
    /**
     * Message keys passed to HttpStatusException instead of literal text.
     */
    private static final String EXCEPTION_BOOKMARK_READ_ERROR = "exception.bookmark.read.error";

    public static final String EXCEPTION_BOOKMARK_SAVE_ERROR = "exception.bookmark.save.error";

    private static final String EXCEPTION_BOOKMARK_DELETE_ERROR = "exception.bookmark.delete.error";

    private final Logger logger = LoggerFactory.getLogger(BookmarkService.class);

    private final ProxyAuthorizer authorizer;
    private final BookmarkProvider bookmarkProvider;
    private final ConfigurationFilter filter;
    private final ConfigurationService provider;
    private final StatisticsCollectorService statisticsService;

    protected BookmarkService(ProxyAuthorizer authorizer,
                              BookmarkProvider bookmarks,
                              ConfigurationFilter filter,
                              ConfigurationService provider,
                              @Autowired(required = false) StatisticsCollectorService statisticsService) {

        this.authorizer = authorizer;
        this.bookmarkProvider = bookmarks;
        this.filter = filter;
        this.provider = provider;
        this.statisticsService = statisticsService;
    }

    /**
     * Adjust and save bookmark. Owner is set to null.
     *
     * @param appid   application identifier
     * @param mark    bookmark json string
     * @param session http session
     * @return new bookmark key value
     * @throws HttpStatusException on validation and server error
     */
    public String saveAnonBookmark(final String appid, final String mark, final HttpSession session)
            throws HttpStatusException {

        // The session is passed to unfilterBookmark only when the application authorization check
        // returns true; otherwise null is passed.
        boolean authorize = authorizer.authorizeApplication(appid);

        try {
            UnfilteredBookmark result = filter.unfilterBookmark(mark, authorize ? session : null);

            // Anonymous save: both owner and group are null, unlike saveBookmark, which records
            // the current user id.
            return bookmarkProvider.saveBookmark(appid, result.title(), result.comment(), result.json(), null, null);
        } catch (HttpStatusException httpex) {
            throw httpex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);

            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, EXCEPTION_BOOKMARK_SAVE_ERROR);
        }
    }

    /**
     * Adjust and save bookmark.
     *
     * @param appid   application identifier
     * @param mark    bookmark json string
     * @param session http session
     * @return new bookmark key value
     * @throws HttpStatusException on validation and server error
     */
    public String saveNewBookmark(final String appid, final String mark, final HttpSession session)
            throws HttpStatusException {

        return saveBookmark(appid, null, mark, session);
    }

    /**
     * Adjust and save bookmark.
     *
     * @param appid    application identifier
     * @param markid   bookmark instance identifier  null for new bookmarks
     * @param mark     bookmark json string
     * @param session http session
     * @return new bookmark key value
     * @throws HttpStatusException on validation and server error
     */
    public String saveBookmark(final String appid, final String markid, final String mark,
                               final HttpSession session) throws HttpStatusException {

        // Same authorization rule as saveAnonBookmark: the session is used only if
        // authorizeApplication returns true.
        boolean authorize = authorizer.authorizeApplication(appid);
        try {
            UnfilteredBookmark result = filter.unfilterBookmark(mark, authorize ? session : null);

            // A null markid creates a new bookmark owned by the current user; otherwise only the
            // JSON of the existing one is updated, and title and comment from the request are
            // dropped.
            return markid == null
                    ? bookmarkProvider.saveBookmark(appid, result.title(), result.comment(), result.json(),
                    ProxyAuthentication.getUserIdCode(), null)
                    : bookmarkProvider.updateBookmark(appid, markid, result.json());
        } catch (HttpStatusException httpex) {
            throw httpex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);

            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, EXCEPTION_BOOKMARK_SAVE_ERROR);
        }
    }

    /**
     * Delete bookmark.
     *
     * @param appid  application identifier
     * @param markid bookmark instance identifier
     * @throws HttpStatusException on validation and server error
     */
    public void deleteBookmark(final String appid, final String markid) throws HttpStatusException {

        try {
            bookmarkProvider.deleteBookmark(appid, markid);
        } catch (HttpStatusException httpex) {
            throw httpex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);

            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, EXCEPTION_BOOKMARK_DELETE_ERROR);
        }
    }

    /**
     * Read application filtered and bookmark adjusted data.
     *
     * @param markid  bookmark instance identifier
     * @param session http session
     * @return initialization object
     * @throws HttpStatusException on validation and server error
     */
    public Map<String, Object> getBookmark(final String markid, final HttpSession session) throws HttpStatusException {

        // Throws 404 before any authorization or filtering if the key is unknown.
        BookmarkData mark = getBookmarkEntry(markid);
        String appid = mark.application();

        List<String> apps = provider.getAuthorizedAppList(session);
        //in case of invalid appId from db,
        // do not return examplemap (standalone), but standard map (defaultApplication)
        if (!apps.contains(appid)) {
            // The session may not be authorized for the stored application; the default
            // application is used then, while the bookmark data itself is still returned.
            appid = provider.getDefaultApplication();
        }

        try {
            //filter proxy/standalone bookmark data
            Map<String, Object> bookmark = session == null
                    ? filter.filterBookmark(mark.bookmark())
                    : filter.filterBookmark(mark.bookmark(), session);

            //add meta info
            bookmark.put("title", mark.title());
            bookmark.put("comment", mark.comment());

            //application filtered configuration
            Map<String, Object> app = provider.getFilteredConfiguration(appid, session);

            //fatlayer tree from bookmark to application passed to client initialization context
            Map<String, Object> fatiz = new ConcurrentHashMap<>();
            ConfigurationConstants.seekForFats(bookmark, fatiz);
            if (!fatiz.isEmpty()) {
                provider.loadFatLayers(fatiz, session);
                //check application fatLayers exists
                Map<String, Object> appz = ((Map<String, Object>) app.get("_fatLayer"));
                if (appz != null) {
                    // add missing items by bookmark key
                    fatiz.entrySet().forEach(en -> appz.putIfAbsent(en.getKey(), en.getValue()));
                }
            }

            // Statistics are optional; the collector bean may be absent.
            if (statisticsService != null) {
                statisticsService.logBookmarkEvent(appid, markid);
            }

            // Insertion order is kept, so the client receives _bookmark, _coreApp, _sourceAppId in
            // that order. _sourceAppId can be the default application, not the one stored.
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("_bookmark", bookmark);
            result.put("_coreApp", app);
            //also add application id
            result.put("_sourceAppId", appid);

            return result;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);

            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, EXCEPTION_BOOKMARK_READ_ERROR);
        }
    }

    /**
     * Look up bookmark data.
     *
     * @param markid bookmark instance identifier
     * @return bookmark data
     * @throws Http404Exception if data not in database
     */
    public BookmarkData getBookmarkEntry(final String markid) throws Http404Exception {

        return bookmarkProvider.getBookmark(markid).orElseThrow(() -> new Http404Exception("Unknown bookmark"));
    }

    /**
     * Bookmark application accessibility check for principal.
     *
     * @param markid bookmark instance identifier
     * @return application id
     * @throws Http404Exception if data not in database
     * @throws Http403Exception if not accessible
     */
    public String authorizeBookmarkEntry(final String markid) throws Http404Exception, Http403Exception {

        String appid = bookmarkProvider.getBookmarkApplication(markid)
                .orElseThrow(() -> new Http404Exception("Unknown bookmark"));
        // The return value is ignored; this relies on authorizeApplication throwing to deny
        // access.
        authorizer.authorizeApplication(appid);

        return appid;
    }

    /**
     * Look up bookmark meta data.
     *
     * @param markid bookmark instance identifier
     * @return bookmark meta data
     */
    public Optional<BookmarkMeta> getBookmarkMeta(String markid) {

        return bookmarkProvider.getBookmarkMeta(markid);
    }

}
