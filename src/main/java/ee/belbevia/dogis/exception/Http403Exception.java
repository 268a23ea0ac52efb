/*
 * Signals a forbidden request: status 403, with the standard reason phrase as its message.
 */
package ee.belbevia.dogis.exception;

import org.springframework.http.HttpStatus;

public class Http403Exception extends HttpStatusException {
  private static final long serialVersionUID = 1L;

  public Http403Exception() {
    super(HttpStatus.FORBIDDEN, HttpStatus.FORBIDDEN.getReasonPhrase());
  }
}
