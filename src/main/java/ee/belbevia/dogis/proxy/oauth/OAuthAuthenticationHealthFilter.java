/*
 * Answers every GET to /oauth with {"active": true}, reusing the introspection filter's writer. It
 * checks no token and does not continue the chain.
 */
package ee.belbevia.dogis.proxy.oauth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class OAuthAuthenticationHealthFilter extends OncePerRequestFilter implements Ordered {

    @Override
    public int getOrder() {

        // Uses the same order as the introspection filter; the two match different paths, so their
        // relative position does not matter.
        return -101;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        OAuthAuthenticationFilter.writeOk(response);
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {

        // Any other method or path bypasses this filter and continues down the chain.
        return !"GET".equals(request.getMethod())
                || !"/oauth".equals(request.getServletPath());
    }
}
