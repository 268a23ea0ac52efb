package ee.belbevia.dogis.model;

import jakarta.annotation.Nullable;

/**
 * This class represents message error model
 * @param error - message error
 */
public record MessageErrorModel(String error) {

  public MessageErrorModel(@Nullable final Object message) {
    this(message == null ? "" : message.toString());
  }

  public String error() {
    return error == null ? "" : error;
  }
}
