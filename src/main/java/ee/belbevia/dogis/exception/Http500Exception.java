/*
 * Signals a server-side failure as status 500, passing the caller's message on unchanged.
 */
package ee.belbevia.dogis.exception;

import org.springframework.http.HttpStatus;

public class Http500Exception extends HttpStatusException {
  private static final long serialVersionUID = 1L;

  public Http500Exception(String message) {
    super(HttpStatus.INTERNAL_SERVER_ERROR, message);
  }
}
