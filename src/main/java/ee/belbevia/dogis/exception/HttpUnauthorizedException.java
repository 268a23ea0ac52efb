/*
 * Signals a missing or failed login as status 401; it always carries a null message.
 */
package ee.belbevia.dogis.exception;

import org.springframework.http.HttpStatus;

public class HttpUnauthorizedException extends HttpStatusException {
  private static final long serialVersionUID = 1L;

  public HttpUnauthorizedException() {
    super(HttpStatus.UNAUTHORIZED, null);
  }
}
