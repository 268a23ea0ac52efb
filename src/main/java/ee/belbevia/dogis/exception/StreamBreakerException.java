/*
 * An unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, adding no fields or behaviour of its own.
 */
package ee.belbevia.dogis.exception;

/**
 * This class is provided to use in stream breaks
 */
public class StreamBreakerException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public StreamBreakerException() {
    super();
  }

  public StreamBreakerException(String message) {
    super(message);
  }

  public StreamBreakerException(Exception cause) {
    super(cause);
  }

  public StreamBreakerException(String message, Throwable cause) {
    super(message, cause);
  }
}
