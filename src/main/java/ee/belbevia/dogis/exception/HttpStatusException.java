package ee.belbevia.dogis.exception;

import java.io.IOException;

import org.springframework.http.HttpStatus;

/**
 * An error answered to the client with the given HTTP status; a null or blank message leaves the
 * answer with the status alone.
 */
public class HttpStatusException extends IOException {
  private static final long serialVersionUID = 1L;

  private final HttpStatus status;

  public HttpStatusException(HttpStatus status, String message) {
    super(message);
    this.status = status;
  }

  public HttpStatus getStatus() {
    return status;
  }
}
