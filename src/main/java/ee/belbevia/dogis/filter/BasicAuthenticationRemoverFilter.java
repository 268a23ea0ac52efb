/*
 * Copies a non-blank Authorization header into a request attribute, then passes the rest of the
 * chain a request wrapper that hides that header. The header is hidden from single-value lookups,
 * value lists and the header-name list, matched in any letter case. Later filters and handlers can
 * only reach the credentials through the attribute.
 */
package ee.belbevia.dogis.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This filter hides all standard Authorization headers from the request
 * and places the header value in a request attribute.
 *
 */
public class BasicAuthenticationRemoverFilter extends OncePerRequestFilter implements Ordered {

  private static final String REMOVED_AUTHORIZATION_VALUE = "REMOVED:Authorization";
  private static final String AUTHORIZATION = "Authorization".toLowerCase();

  @Override
  public int getOrder() {
    // One step below the highest precedence, so this filter runs before filters with larger order
    // values and the header is already hidden from them.
    return Ordered.HIGHEST_PRECEDENCE + 1;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    String auth = request.getHeader(HttpHeaders.AUTHORIZATION);
    if (StringUtils.isNotBlank(auth)) {
      // Only the first header value, as returned by getHeader, is stored; a blank header sets no
      // attribute.
      request.setAttribute(REMOVED_AUTHORIZATION_VALUE, auth);
    }

    filterChain.doFilter(new HttpServletRequestWrapper(request) {

      @Override
      public Enumeration<String> getHeaderNames() {
        // The wrapped request's names are drained into a list and refiltered, so each call builds
        // a fresh enumeration without the Authorization name.
        return Collections
            .enumeration(Collections.list(((HttpServletRequest) super.getRequest()).getHeaderNames()).stream()
                .filter(BasicAuthenticationRemoverFilter::isNotAuthorization).toList());
      }

      @Override
      public String getHeader(String name) {
        return isNotAuthorization(name)
            ? super.getHeader(name)
            : null;
      }

      @Override
      public Enumeration<String> getHeaders(String name) {
        return isNotAuthorization(name)
            ? super.getHeaders(name)
            : Collections.emptyEnumeration();
      }
    }, response);
  }

  protected static boolean isNotAuthorization(String name) {
    // Case-insensitive, so AUTHORIZATION and authorization are both hidden; a null name yields
    // true and the lookup passes through to the wrapped request.
    return !AUTHORIZATION.equalsIgnoreCase(name);
  }
}
