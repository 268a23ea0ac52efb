/*
 * Servlet filter that wraps each request in a ProxyAuthentication scope. It fills the scope from
 * the existing session before the chain runs and clears it afterwards.
 */
package ee.belbevia.dogis.proxy.authorize;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class ProxyAuthenticationFilter extends OncePerRequestFilter implements Ordered {

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        // getSession(false) never creates a session, so requests without one run as anonymous.
        ProxyAuthentication.initState(request.getSession(false));
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Done in finally so that a pooled thread never carries this user into its next
            // request, even when the chain throws.
            ProxyAuthentication.clearState();
        }
    }

    @Override
    public int getOrder() {
        // Lowest precedence, so this filter is ordered after every other ordered filter.
        return Integer.MAX_VALUE;
    }

}
