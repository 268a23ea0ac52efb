/*
 * Stores bookmarks by calling a remote REST service whose base URL comes from
 * application.proxy.bookmark.url. Updates, title changes and deletes first go through
 * validateBookmark, which loads the metadata and checks the current ProxyAuthentication user
 * against the bookmark's owner or managed group. New keys come from generateKey and are retried
 * until the service reports no metadata for them. Read methods turn every failure into an empty
 * result. Write methods map some remote errors onto HttpStatusException subclasses and only log
 * the rest.
 */
package ee.belbevia.dogis.proxy.bookmark;

import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.model.BookmarkModel;
import ee.belbevia.dogis.proxy.model.BookmarkSaveTitle;
import ee.belbevia.dogis.proxy.model.BookmarkUpdateModel;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * The bean is only registered when the bookmark URL property is set to a non-empty value.
 */
@Service
@ConditionalOnExpression("'${application.proxy.bookmark.url:}'!=''")
public class ServiceBookmarkProvider implements BookmarkProvider {

    private final Logger logger = LoggerFactory.getLogger(ServiceBookmarkProvider.class);
    private static final String BOOKMARK = "bookmark/";

    protected final String bookmarkSrc;

    protected final RestTemplate restTemplate;

    protected final MultiValueMap<String, String> headers;

    protected ServiceBookmarkProvider(@Value("${application.proxy.bookmark.url}") String bookmarkUrl,
                                      RestTemplate restTemplate) {
        // The added slash makes suffixes such as bookmark/ and meta/ path segments below the
        // configured URL; normalize resolves any dot segments.
        this.bookmarkSrc = URI.create(bookmarkUrl + "/").normalize().toString();
        this.restTemplate = restTemplate;
        // One shared header map declaring JSON bodies, reused by every write request.
        this.headers = new LinkedMultiValueMap<>();
        this.headers.add("Content-Type", "application/json");
    }

    @Override
    public String saveBookmark(String appId,
                               String title,
                               String comment,
                               String context,
                               String owner,
                               String group) throws HttpStatusException {
        // The key is checked against the service before the POST. It is sent unencoded because
        // generateKey only yields URL-safe characters.
        String key = getValidKey();
        BookmarkModel send = new BookmarkModel(
                appId,
                title,
                comment,
                context,
                owner,
                group);
        HttpEntity<BookmarkModel> request = new HttpEntity<>(send, headers);
        try {
            restTemplate.exchange(bookmarkSrc + BOOKMARK + key
                    , HttpMethod.POST
                    , request
                    , Void.class);
            // The result is the generated key, not anything read from the response.
            return key;
        } catch (HttpStatusCodeException ex) {
            logger.info(ex.getMessage());
            // The remote status code is carried over, so a 404 from the service reaches the caller
            // as a 404.
            throw new HttpStatusException(HttpStatus.valueOf(ex.getStatusCode().value()), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Failures without an HTTP status, such as connection errors, become 500.
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    @Override
    public String updateBookmark(String appId,
                                 String bookmarkId,
                                 String context) throws HttpStatusException {
        // Throws 404 for an unknown id, and 403 unless the user owns the bookmark or manages its
        // group.
        validateBookmark(bookmarkId);
        BookmarkUpdateModel send = new BookmarkUpdateModel(appId, context);
        HttpEntity<BookmarkUpdateModel> requestUpdate = new HttpEntity<>(send, headers);
        try {
            restTemplate.exchange(bookmarkSrc + BOOKMARK + Encode.forUriComponent(bookmarkId), HttpMethod.PUT, requestUpdate, Void.class);
        } catch (HttpStatusCodeException ex) {
            logger.info(ex.getMessage());
            // Only a remote 404 is rethrown; other status errors and exceptions are logged, and
            // the id is still returned.
            if (HttpStatus.NOT_FOUND == ex.getStatusCode()) {
                throw new Http404Exception(null);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return bookmarkId;
    }

    @Override
    public void saveBookmarkTitle(String appid, String bookmarkId, String title, String comment) throws HttpStatusException {
        // validateBookmark runs first, so a missing bookmark gives 404 and a foreign one 403
        // before the application id is compared.
        if (!appid.equals(validateBookmark(bookmarkId).application())) {
            throw new Http403Exception();
        }
        BookmarkSaveTitle send = new BookmarkSaveTitle(title, comment);
        HttpEntity<BookmarkSaveTitle> requestUpdate = new HttpEntity<>(send, headers);
        try {
            // Title and comment go to the title/ endpoint rather than bookmark/.
            restTemplate.exchange(bookmarkSrc + "title/" + Encode.forUriComponent(bookmarkId), HttpMethod.PUT, requestUpdate, Void.class);
        } catch (HttpStatusCodeException ex) {
            logger.info(ex.getMessage());
            if (HttpStatus.NOT_FOUND == ex.getStatusCode()) {
                throw new Http404Exception(null);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteBookmark(String appId, String bookmarkId) throws HttpStatusException {
        if (!appId.equals(validateBookmark(bookmarkId).application())) {
            throw new Http403Exception();
        }
        try {
            // A failed remote delete is only logged, so the caller sees no difference from a
            // successful one.
            restTemplate.delete(bookmarkSrc + BOOKMARK + Encode.forUriComponent(bookmarkId));
        } catch (HttpStatusCodeException ex) {
            logger.info(ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public Optional<BookmarkData> getBookmark(String bookmarkId) {
        try {
            // Optional.of throws on a null body, and the generic catch turns that into an empty
            // result.
            return Optional.of(restTemplate.getForObject(
                    bookmarkSrc + BOOKMARK + Encode.forUriComponent(bookmarkId),
                    BookmarkData.class)
            );
        } catch (HttpStatusCodeException ex) {
            logger.info(ex.getMessage());
            return Optional.empty();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    @Override
    public Optional<BookmarkMeta> getBookmarkMeta(String bookmarkId) {
        try {
            return Optional.of(restTemplate.getForObject(
                    bookmarkSrc + "meta/" + Encode.forUriComponent(bookmarkId),
                    BookmarkMeta.class)
            );
        } catch (HttpStatusCodeException ex) {
            // A 404 is the normal answer when getValidKey probes a fresh key, so only other
            // statuses are logged.
            if (ex.getStatusCode() != HttpStatus.NOT_FOUND) {
                logger.info(ex.getMessage());
            }
            return Optional.empty();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    @Override
    public List<BookmarkMeta> getUserBookmarks(String owner) {
        try {
            BookmarkMeta[] meta = restTemplate.getForObject(
                    bookmarkSrc + "user/" + UriUtils.encodePath(owner, StandardCharsets.UTF_8),
                    BookmarkMeta[].class);
            // A null array makes List.of throw, which lands in the generic catch and yields an
            // empty list.
            return List.of(meta);
        } catch (HttpStatusCodeException ex) {
            logger.info(ex.getMessage());
            return List.of();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return List.of();
        }
    }

    @Override
    public List<BookmarkMeta> getGroupBookmarks(String group) {
        try {
            BookmarkMeta[] meta = restTemplate.getForObject(
                    bookmarkSrc + "group/" + UriUtils.encodePath(group, StandardCharsets.UTF_8),
                    BookmarkMeta[].class);
            return List.of(meta);
        } catch (HttpStatusCodeException ex) {
            logger.info(ex.getMessage());
            return List.of();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return List.of();
        }
    }

    /**
     * Recurses until getBookmarkMeta returns empty. That also happens on any lookup error, so an
     * unreachable service accepts the first key unchecked.
     */
    protected String getValidKey() {
        String bookmarkId = generateKey();
        return getBookmarkMeta(bookmarkId).isEmpty() ? bookmarkId : getValidKey();
    }

    /**
     * Shared check for write operations: returns the metadata when the current thread's user may
     * change the bookmark, otherwise throws.
     */
    protected BookmarkMeta validateBookmark(String bookmarkId) throws HttpStatusException {
        Optional<BookmarkMeta> meta = getBookmarkMeta(bookmarkId);
        if (meta.isEmpty()) {
            throw new Http404Exception(bookmarkId);
        } else {
            BookmarkMeta mark = meta.get();
            String user = ProxyAuthentication.getUserIdCode();
            // Access is allowed for the owner's id code, or when the bookmark has a group id
            // listed in getManageBookmarks. For example, user 'u1' on a bookmark owned by 'u2' in
            // group 'g1' passes only if 'g1' is in that set. An anonymous caller always gets 403.
            if (user == null || !(user.equals(mark.owner())
                    || (mark.groupid() != null && ProxyAuthentication.getManageBookmarks().contains(mark.groupid())))) {
                throw new Http403Exception();
            }
            return mark;
        }
    }
}
