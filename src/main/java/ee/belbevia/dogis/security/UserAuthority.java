package ee.belbevia.dogis.security;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * User access authority on a resource.
 */
public record UserAuthority(
    /** Resource name. */
    @JsonProperty("resource") String resourceName,

    /** Resource type. */
    @JsonProperty("type") String resourceType,

    /** Editable flag. */
    @JsonProperty("data") Boolean editable,

    /** Allow of geometry edit flag. */
    @JsonProperty("geometry") Boolean geometryEditable) {

  @JsonProperty("resource")
  public String resourceName() {
    return resourceName;
  }

  @JsonProperty("type")
  public String resourceType() {
    return resourceType;
  }

  /**
   * Is data in layer editable.
   *
   * @return True, if editable.
   */
  @JsonProperty("data")
  public Boolean editable() {
    return editable;
  }

  @JsonProperty("geometry")
  public Boolean geometryEditable() {
    return geometryEditable;
  }
}
