package ee.belbevia.dogis.proxy.model;

/**
 * New title and comment of a saved bookmark.
 */
public record BookmarkSaveTitle(String title, String comment) {
}
