/*
 * Servlet filter placed ahead of other filters that turns away HTTP methods outside a fixed list
 * and adds credential-enabled CORS headers only for configured origins. Preflight OPTIONS requests
 * from those origins are answered here with status 200, and all other accepted requests continue
 * down the filter chain.
 */
package ee.belbevia.dogis.security;

import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class CorsResponseFilter extends OncePerRequestFilter implements Ordered {

  /**
   * Highest precedence runs this filter before the others, so method rejections and preflight
   * answers happen first.
   */
  private int order = Ordered.HIGHEST_PRECEDENCE;

  private static final String METHODSLIST = "GET, POST, OPTIONS, PUT, DELETE";

  /**
   * Derived from METHODSLIST, so the accepted methods and the advertised Allow-Methods value share
   * one list; lookups are exact and case-sensitive.
   */
  private static final Set<String> METHODS =
      Set.of(CommonUtils.split(METHODSLIST, ','));

  /** Origins of the pages allowed to call with credentials (application.cors.origins). */
  private final Set<String> origins;

  /**
   * With the empty default no origin is configured, so no request receives CORS headers.
   */
  protected CorsResponseFilter(@Value("${application.cors.origins:}") Set<String> origins) {
    this.origins = origins;
  }

  @Override
  public int getOrder() {
    return order;
  }

  @Override
  public void afterPropertiesSet() throws ServletException {
    super.afterPropertiesSet();
    LoggerFactory.getLogger(CorsResponseFilter.class).info("Cors Response Filter initiated");
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    /*
     * Rejects unsupported methods, adds CORS headers to requests from an allowed origin and
     * answers their preflight OPTIONS requests directly without passing them down the chain.
     * Other origins get no CORS headers, so browsers keep their pages from reading the answers.
     */

    if (!METHODS.contains(request.getMethod())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }
    String origin = request.getHeader(HttpHeaders.ORIGIN);
    // Matching is exact string equality, so scheme, host and port must equal a configured entry;
    // requests without an Origin header skip CORS handling.
    if (origin != null && origins.contains(origin)) {
      response.setHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, Encode.forHtmlContent(origin));
      response.setHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
      // Vary: Origin stops caches from reusing this origin-specific response for another origin.
      response.setHeader(HttpHeaders.VARY, HttpHeaders.ORIGIN);

      // Preflight request
      if (HttpMethod.OPTIONS.name().equals(request.getMethod())) {
        if (request.getHeader(HttpHeaders.ACCESS_CONTROL_REQUEST_HEADERS) != null) {
          response.setHeader(
              HttpHeaders.ACCESS_CONTROL_ALLOW_HEADERS,
              Encode.forHtmlContent(request.getHeader(HttpHeaders.ACCESS_CONTROL_REQUEST_HEADERS)));
        }
        if (request.getHeader(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD) != null) {
          response.setHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_METHODS, METHODSLIST);
        }
        // Lets the browser cache this preflight answer for 86400 seconds, one day.
        response.setHeader(HttpHeaders.ACCESS_CONTROL_MAX_AGE, "86400");
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
    }
    filterChain.doFilter(request, response);
  }
}
