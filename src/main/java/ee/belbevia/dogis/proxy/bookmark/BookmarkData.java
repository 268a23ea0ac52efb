/*
 * Serializable bookmark payload: key, application, stored bookmark content, title and comment.
 */
package ee.belbevia.dogis.proxy.bookmark;

import java.io.Serializable;

public record BookmarkData(
        String key,
        String application,
        String bookmark,
        String title,
        String comment) implements Serializable {
}
