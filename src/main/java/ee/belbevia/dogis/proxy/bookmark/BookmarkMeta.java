/*
 * Bookmark metadata as exchanged with the bookmark service and described in the OpenAPI schema;
 * owner is hidden from that schema.
 */
package ee.belbevia.dogis.proxy.bookmark;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(description = "Bookmark metadata")
public record BookmarkMeta(
        @Schema(description = "Bookmark key") String key,
        @Schema(description = "Bookmark applikation ID") String application,
        @Schema(description = "Bookmark title") String title,
        @Schema(description = "Bookmark comment") String comment,
        @Schema(description = "Count of using") Integer count,
        @Schema(description = "Last used timestamp") LocalDateTime lastused,
        @Schema(description = "Creation timestamp") LocalDateTime stampcre,
        @Schema(description = "Last updated timestamp") LocalDateTime stampupd,
        @Schema(hidden = true) String owner,
        @Schema(description = "Bookmark group id") String groupid
) {

    /**
     * Copies only key, application, title and comment from the data record. Usage count,
     * timestamps, owner and group id stay null, and the bookmark content is dropped.
     */
    public BookmarkMeta(BookmarkData data) {
        this(data.key(), data.application(), data.title(), data.comment(), null, null, null, null, null, null);
    }
}
