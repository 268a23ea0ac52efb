/*
 * Storage abstraction for bookmarks: saving, renaming, updating and deleting them, and looking
 * them up by id, owner or group. Implementations supply the storage calls. The defaults derive a
 * bookmark's application from its metadata and produce short random keys whose alphabet depends on
 * isCaseInsensitive.
 */
package ee.belbevia.dogis.proxy.bookmark;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.annotation.Nullable;

import java.util.Base64;
import java.util.List;
import java.util.Optional;

public interface BookmarkProvider {

    String saveBookmark(String application, String title, String comment, String bookmark, @Nullable String owner, @Nullable String group) throws HttpStatusException;

    void saveBookmarkTitle(String appid, String bookmarkId, String title, String comment) throws HttpStatusException;

    String updateBookmark(String application, String bookmarkId, String bookmark) throws HttpStatusException;

    void deleteBookmark(String application, String bookmarkId) throws HttpStatusException;

    Optional<BookmarkData> getBookmark(String bookmarkId);

    Optional<BookmarkMeta> getBookmarkMeta(String bookmarkId);

    default Optional<String> getBookmarkApplication(String bookmarkId) {
        Optional<BookmarkMeta> meta = getBookmarkMeta(bookmarkId);
        // Empty when no metadata is found; the application is read from the metadata, not from the
        // bookmark content.
        return meta.isEmpty() ? Optional.empty() : Optional.of(meta.get().application());
    }

    List<BookmarkMeta> getUserBookmarks(String owner);

    List<BookmarkMeta> getGroupBookmarks(String group);

    default boolean isCaseInsensitive() {
        return false;
    }

    default boolean isDatabaseStorage() {
        return true;
    }

    /**
     * Six random bytes encode to exactly eight URL-safe Base64 characters with no padding. The
     * loop walks backwards, so a deletion never shifts an index it has yet to visit.
     */
    default String generateKey() {
        byte[] num = new byte[6];
        CommonUtils.getRandomProvider().nextBytes(num);
        StringBuilder name = new StringBuilder(Base64.getUrlEncoder().encodeToString(num));
        for (int i = name.length() - 1; i != -1; i--) {
            switch(name.charAt(i)) {
                case '-':
                    // Only a trailing hyphen is removed, but the end moves left after each
                    // deletion, so a whole trailing run goes. In case-sensitive mode, for example,
                    // 'Ab-c_dl-' becomes 'Ab-cd'.
                    if (i == name.length() - 1) {
                        name.deleteCharAt(i);
                    }
                    break;
                case '_':
                    name.deleteCharAt(i);
                    break;
                // In case-insensitive mode 'l' falls through to default and is kept and lowercased
                // like every other letter.
                case 'l':
                    if (!isCaseInsensitive()) {
                        name.deleteCharAt(i);
                        break;
                    }
                default:
                    if (isCaseInsensitive()) {
                        name.setCharAt(i, Character.toLowerCase(name.charAt(i)));
                    }
            }
        }
        return name.toString();
    }

}
