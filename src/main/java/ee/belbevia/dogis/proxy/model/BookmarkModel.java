package ee.belbevia.dogis.proxy.model;

/**
 * Bookmark data collector. Actual data saved elsewhere.
 *
 * @param application application id
 * @param title       bookmark title
 * @param comment     bookmark description
 * @param value       bookmark value saved to database
 * @param owner       optional bookmark auth owner fieldname, null if anonymous
 * @param group       optional group unique identifier, used for saving rights settings
 */
public record BookmarkModel(String application, String title, String comment, String value, String owner, String group) {
}
