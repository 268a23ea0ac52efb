package ee.belbevia.dogis.model;

/**
 * This record represents just name value
 * @param name     name
 * @param value    value
 */
public record NameValueRecord(String name,
                              String value) {

}
