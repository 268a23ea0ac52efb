package ee.belbevia.dogis.model;

/**
 * User bookmark data.
 *
 */
public record UnfilteredBookmark(
    String json,
    String title, /** The title of bookmark. */
    String comment) {}
