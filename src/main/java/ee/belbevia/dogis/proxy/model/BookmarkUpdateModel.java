package ee.belbevia.dogis.proxy.model;

/**
 * Bookmark updater.
 *
 * @param application application id
 * @param value       bookmark save value
 */
public record BookmarkUpdateModel(String application, String value) {
}
