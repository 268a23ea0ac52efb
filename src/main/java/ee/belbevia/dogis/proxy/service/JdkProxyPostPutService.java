/*
 * Forwards POST and PUT requests upstream. proxy picks the target base URL, and doProxy turns the
 * incoming body into a streamed publisher on a java.net.http request. The inherited processRequest
 * then adds headers, sends the request and copies the answer back. A URL stored as a request
 * attribute under the ModController class name takes precedence over the cached route, and its
 * presence travels on as the isModUrl flag.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.controller.ModController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class JdkProxyPostPutService extends JdkProxyService {

    protected JdkProxyPostPutService(JdkProxyCommon proxyCommon) {
        super(proxyCommon);
    }

    public void proxy(HttpMethod method, String pathString, String proxy, HttpHeaders requestHeaders,
                      HttpSession session, HttpServletRequest request, HttpServletResponse response) throws HttpStatusException {

        String modUrl = (String) request.getAttribute(ModController.class.getName());
        // Without the attribute, the route comes from the cache by proxy key and session. If
        // neither source gives one, the result is 404.
        String route = modUrl == null ? proxyCommon.getCache().getRemoteUrlFromKey(proxy, session) : modUrl;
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
            logger.error("{}\n{}", queryUri, e.getMessage(), e);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal error");
        }

        InputStream inp;
        try {
            // Only a POST whose Content-Type starts with application/x-www-form-urlencoded takes
            // the rebuilt body. Every PUT and every other POST streams the servlet input stream as
            // it is.
            inp = HttpMethod.POST.equals(method) && request.getContentType() != null
                    && request.getContentType().startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                    ? getFormBody(request) : request.getInputStream();
        } catch (IOException e) {
            // If the body cannot be opened, nothing is sent upstream and no exception is thrown.
            return;
        }

        HttpRequest.Builder proxyRequestBuilder = HttpRequest.newBuilder()
                .timeout(Duration.ofMinutes(20L)).uri(requestUri);
        switch (method.name()) {
            case "POST" -> proxyRequestBuilder.POST(getBodyPublisher(inp, false));
            case "PUT" -> proxyRequestBuilder.PUT(getBodyPublisher(inp, false));
            default -> throw new IllegalArgumentException("Method:" + method);
        }
        processRequest(method, proxy, session, request, headers, List.of(), response, queryUri, route, isModUrl, requestUri,
                proxyRequestBuilder);
    }

    /**
     * The fields of a form POST were read into the request parameters (the controllers ask for
     * them), so the body is written out again from the parameters less those of the query string.
     */
    static InputStream getFormBody(HttpServletRequest request) {
        // Each query pair is decoded, and a bare name gets "=", so "a&b=2" gives "a=" and "b=2" to
        // compare with name=value below.
        List<String> fromQuery = new ArrayList<>();
        for (String pair : request.getQueryString() == null ? new String[0] : request.getQueryString().split("&")) {
            fromQuery.add(URLDecoder.decode(pair.contains("=") ? pair : pair + "=", StandardCharsets.UTF_8));
        }
        StringJoiner body = new StringJoiner("&");
        request.getParameterMap().forEach((name, values) -> {
            for (String value : values) {
                // remove drops one matching occurrence per call. With query "x=1" and form body
                // "x=1&x=1", x holds 1 three times: one is matched to the query and two are
                // written out.
                if (!fromQuery.remove(name + "=" + value)) {
                    body.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
            }
        });
        return new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8));
    }

}
