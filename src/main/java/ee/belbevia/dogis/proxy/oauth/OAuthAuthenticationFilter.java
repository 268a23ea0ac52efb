/*
 * Answers token introspection requests directly. For a form POST to /oauth/introspect it reads the
 * token parameter and asks the token service whether that token exists. It then writes a small
 * JSON body saying whether the token is active and never continues the filter chain. Requests that
 * do not match skip this filter through shouldNotFilter, so they reach the rest of the chain
 * unchanged.
 */
package ee.belbevia.dogis.proxy.oauth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.security.auth.login.CredentialNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.Ordered;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class OAuthAuthenticationFilter extends OncePerRequestFilter implements Ordered {
    /**
     * The bodies are encoded once; their byte lengths are sent as Content-Length.
     */
    private static final byte[] NOTACTIVE = "{\"active\": false}".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OK = "{\"active\": true}".getBytes(StandardCharsets.US_ASCII);

    private final OAuthTokenService tokenService;

    protected OAuthAuthenticationFilter(OAuthTokenService service) {
        this.tokenService = service;
    }

    @Override
    public int getOrder() {

        // Runs before any filter with a higher order value.
        return -101;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        String token = request.getParameter("token");

        // A missing or blank token is reported as inactive with status 200, not as a client error.
        if (StringUtils.isBlank(token)) {
            writeNotactive(response);
        } else {
            try {
                // The call returns nothing, so success means the token exists; a
                // CredentialNotFoundException means it is unknown.
                tokenService.existsToken(token);
                writeOk(response);
            } catch (CredentialNotFoundException ex) {
                writeNotactive(response);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // Any other failure is logged and answered with status 500 and an empty body.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    static void writeOk(HttpServletResponse response) throws IOException {

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setContentLength(OK.length);

        // Try-with-resources closes the stream after writing, which finishes the response.
        try (ServletOutputStream out = response.getOutputStream()) {
            out.write(OK);
        }
    }

    protected static void writeNotactive(HttpServletResponse response) throws IOException {

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setContentLength(NOTACTIVE.length);

        try (ServletOutputStream out = response.getOutputStream()) {
            out.write(NOTACTIVE);
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {

        // The filter applies only when path, method and content type all match exactly. A request
        // sent as "application/x-www-form-urlencoded; charset=UTF-8" does not equal the constant,
        // so it passes on to the rest of the chain.
        return !"/oauth/introspect".equals(request.getServletPath())
                || !"POST".equals(request.getMethod())
                || !MediaType.APPLICATION_FORM_URLENCODED_VALUE.equals(request.getContentType());
    }
}
