package ee.belbevia.dogis.model;

/**
 * Metadata for a dictionary entry.
 *
 */
public record DictionaryMetadata(
    /** The dictionary name. */
    String name,
    /** Timestamp of this dictionary metadata. */
    String timestamp) {}
