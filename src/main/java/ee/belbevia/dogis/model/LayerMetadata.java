package ee.belbevia.dogis.model;

/**
 * Layer metadata.
 *
 */
@SuppressWarnings("java:S6218")
public record LayerMetadata(
    String name,
    String tags,
    String meta,
    boolean visual,
    boolean hidden,
    String timestamp) {}
