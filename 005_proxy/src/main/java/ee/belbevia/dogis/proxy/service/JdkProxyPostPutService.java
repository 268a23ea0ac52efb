package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.controller.ModController;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class JdkProxyPostPutService extends JdkProxyService {

    protected JdkProxyPostPutService(JdkProxyCommon proxyCommon) {
        super(proxyCommon);
    }

    public void proxy(HttpMethod method, String pathString, String proxy, HttpHeaders requestHeaders,
                      HttpSession session, HttpServletRequest request, HttpServletResponse response) throws HttpStatusException {

        // A ModController request attribute, when present, overrides the cached per-session route
        // and is also used as the URL base.
        String modUrl = (String) request.getAttribute(ModController.class.getName());
        String route = modUrl == null ? proxyCommon.getCache().getRemoteUrlFromKey(proxy, session) : modUrl;
        // No route means the proxy key is unknown for this session, reported as 404.
        if (route == null) {
            throw new Http404Exception(null);
        }

        String queryUri = getQueryUri(pathString, request, modUrl, route);
        doProxy(method, proxy, requestHeaders, session, request, response, queryUri, route, modUrl != null);
    }

    protected void doProxy(HttpMethod method, String proxy, HttpHeaders headers, HttpSession session,
                           HttpServletRequest request, HttpServletResponse response, String queryUri, String route,
                           boolean isModUrl) throws HttpStatusException {

        URI requestUri;
        try {
            requestUri = URI.create(queryUri).normalize();
        } catch (IllegalArgumentException e) {
            // A malformed target is a server-side fault, so the caller sees a generic 500 and the
            // offending URI only goes to the log.
            logger.error("{}\n{}", queryUri, e.getMessage(), e);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal error");
        }

        ServletInputStream inp;
        try {
            inp = request.getInputStream();
        } catch (IOException e) {
            // If the client body cannot be opened, nothing is sent upstream and the response is
            // left untouched.
            return;
        }

        HttpRequest.Builder proxyRequestBuilder = HttpRequest.newBuilder()
                .timeout(Duration.ofMinutes(20L)).uri(requestUri);
        // Only POST and PUT reach here; any other method is a programming error, not a client
        // error.
        switch (method.name()) {
            case "POST" -> proxyRequestBuilder.POST(getBodyPublisher(inp, false));
            case "PUT" -> proxyRequestBuilder.PUT(getBodyPublisher(inp, false));
            default -> throw new IllegalArgumentException("Method:" + method);
        }
        // POST and PUT add no query parameter pairs, so an empty list is passed for response
        // filtering.
        processRequest(method, proxy, session, request, headers, List.of(), response, queryUri, route, isModUrl, requestUri,
                proxyRequestBuilder);
    }

}
