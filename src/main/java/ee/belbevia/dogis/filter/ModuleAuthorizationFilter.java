package ee.belbevia.dogis.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter for consuming {@code X-D6-ModWork} header and setting its value to the thread name.
 *
 */
public class ModuleAuthorizationFilter extends OncePerRequestFilter {

  private final Logger log = LoggerFactory.getLogger(ModuleAuthorizationFilter.class);

  @Override
  protected void doFilterInternal(HttpServletRequest request,
                                  HttpServletResponse response,
                                  FilterChain filterChain) throws ServletException, IOException {

    String threadName = Thread.currentThread().getName();
    try {
      // Take logged user from X-Header
      setAuthorizationInfo(request);

      filterChain.doFilter(request, response);
    } finally {
      Thread.currentThread().setName(threadName);
    }
  }

  /**
   * This method sets the thread name from {@code X-D6-ModWork} and extracts authorization information
   * from {@code X-D6-Authorization} into request attributes
   *
   * @param request - user request with information required to extraction
   */
  public void setAuthorizationInfo(HttpServletRequest request) {
    String name = request.getHeader("X-D6-ModWork");
    if (StringUtils.isNotBlank(name)) {
      Thread.currentThread().setName(name);

      // X-D6-Authorization extra parser
      String auth = request.getHeader("X-D6-Authorization");
      if (!StringUtils.isBlank(auth)) {
        try {
          String credentials = new String(Base64.decodeBase64(auth), StandardCharsets.UTF_8);
          int colon = credentials.indexOf(':');
          if (colon <= 0) {
            throw new IOException("Wrong structure");
          }
          request.setAttribute("X-D6-IDCode", credentials.substring(0, colon++));
          request.setAttribute("X-D6-Mapsession", credentials.substring(colon));
        } catch (Exception ex) {
          log.warn("{} decode error {}", "X-D6-Authorization", ex.getMessage());
        }
      }
    }
  }
}
