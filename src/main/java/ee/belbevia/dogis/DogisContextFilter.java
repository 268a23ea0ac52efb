/*
 * Runs once per request as a Spring-registered filter at order 10. It opens a thread-bound context
 * for the request and passes the request stored in that context down the chain.
 */
package ee.belbevia.dogis;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration(proxyBeanMethods = false)
@Order(10)
public class DogisContextFilter extends OncePerRequestFilter{

    // Binds a Dogis context to the current thread for the duration of the request
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException{
        // Try-with-resources closes the holder even when the chain throws. This clears the
        // thread-local, so a pooled thread carries no state into its next request.
        try (DogisContextHolder context = DogisContextHolder.getDogisContextHolder(request)) {
            filterChain.doFilter(context.getWrappedRequest(), response);
        }
    }
}
