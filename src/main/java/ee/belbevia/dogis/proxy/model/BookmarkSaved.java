package ee.belbevia.dogis.proxy.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Bookmark identifier report on bookmark result.
 *
 * @param bookmark new or updated or deleted bookmark key
 */
@Schema(description = "Bookmark save report")
public record BookmarkSaved(
        @Schema(description = "New or updated or deleted bookmark key")
        String bookmark) {


}
