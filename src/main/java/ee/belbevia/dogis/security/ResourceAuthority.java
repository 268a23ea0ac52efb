package ee.belbevia.dogis.security;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * User resource access authority metadata.
 *
 * @param name The resource name.
 * @param type The resource type.
 */
public record ResourceAuthority(
    @JsonProperty("resource") String name, @JsonProperty("type") String type) {
  @JsonProperty("resource")
  public String name() {
    return name;
  }

  @JsonProperty("type")
  public String type() {
    return type;
  }
}
