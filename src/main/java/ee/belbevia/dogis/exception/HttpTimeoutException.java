/*
 * Reports an upstream timeout as status 504 Gateway Timeout, keeping the caller's message.
 */
package ee.belbevia.dogis.exception;

import org.springframework.http.HttpStatus;

public class HttpTimeoutException extends HttpStatusException {
  private static final long serialVersionUID = 1L;

  public HttpTimeoutException(String message) {
    super(HttpStatus.GATEWAY_TIMEOUT, message);
  }
}
