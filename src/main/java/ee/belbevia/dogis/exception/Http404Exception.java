/*
 * Signals a missing resource as status 404, passing the caller's message through unchanged.
 */
package ee.belbevia.dogis.exception;

import org.springframework.http.HttpStatus;

public class Http404Exception extends HttpStatusException {
  private static final long serialVersionUID = 1L;

  public Http404Exception(String message) {
    super(HttpStatus.NOT_FOUND, message);
  }
}
