package ee.belbevia.dogis.model;

import jakarta.annotation.Nullable;

/**
 * This class represents message model
 * @param message - message text
 */
public record MessageModel(String message) {

  public MessageModel(@Nullable final Object message) {
    this(message == null ? "" : message.toString());
  }

  public String message() {
    return message == null ? "" : message;
  }
}
