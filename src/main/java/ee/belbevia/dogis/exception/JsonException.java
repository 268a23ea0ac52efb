package ee.belbevia.dogis.exception;

import java.io.IOException;

/**
 * JSON could not be written or read; answered to the client as 400.
 */
public class JsonException extends IOException {
  private static final long serialVersionUID = 1L;

  public JsonException(String message) {
    super(message);
  }
}
