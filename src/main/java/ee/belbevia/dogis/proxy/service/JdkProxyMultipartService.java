/*
 * Forwards a multipart POST upstream by re-encoding the servlet request's parts into a new
 * multipart body that uses the client's boundary. proxy picks the route from the mod attribute or
 * the proxy key. serviceProxy takes the route from the caller and passes false as the mod flag.
 * Both build the query URI and call doProxy, which joins the parts with BodyPublishers.concat and
 * hands the request to processRequest.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedClientException;
import ee.belbevia.dogis.proxy.controller.ModController;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.core5.http.ContentType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class JdkProxyMultipartService extends JdkProxyService
{

    /**
     * Closing suffix written after the last delimiter, so for boundary B the body ends with
     * "\r\n--B--\r\n".
     */
    static final HttpRequest.BodyPublisher END = HttpRequest.BodyPublishers.ofByteArray(new byte[]
    {
        '-', '-', '\r', '\n'
    });
    /**
     * CRLF line break used for multipart framing.
     */
    static final String RN = "\r\n";

    protected JdkProxyMultipartService(JdkProxyCommon proxyCommon)
    {
        super(proxyCommon);
    }

    public void proxy(String pathString, String proxy, HttpHeaders requestHeaders, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws HttpStatusException, ManagedClientException
    {
        String modUrl = (String) request.getAttribute(ModController.class.getName());
        String route = modUrl == null ? proxyCommon.getCache().getRemoteUrlFromKey(proxy, session) : modUrl;
        if (route == null)
        {
            throw new Http404Exception(null);
        }
        String queryUri = getQueryUri(pathString, request, modUrl, route);
        doProxy(proxy, requestHeaders, session, request, response, queryUri, route, modUrl != null);
    }

    public void serviceProxy(final String route, String pathString, String proxy, HttpHeaders requestHeaders, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws HttpStatusException, ManagedClientException
    {
        // The mod attribute is not read here; null is passed for the mod URL and false for
        // isModUrl.
        String queryUri = getQueryUri(pathString, request, null, route);
        doProxy(proxy, requestHeaders, session, request, response, queryUri, route, false);
    }

    protected void doProxy(String proxy, HttpHeaders requestHeaders, HttpSession session, final HttpServletRequest request, final HttpServletResponse response, final String queryUri, final String route, final boolean isModUrl) throws HttpStatusException, ManagedClientException
    {
        URI requestUri;
        try
        {
            requestUri = URI.create(queryUri).normalize();
        }
        catch (IllegalArgumentException e)
        {
            logger.error("{}\n{}", queryUri, e.getMessage(), e);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal error");
        }
        String contentType = request.getHeader(HttpHeaders.CONTENT_TYPE);
        // The boundary is the Content-Type's boundary parameter, whatever its place among the
        // parameters; a missing header throws.
        String boundary = ContentType.parse(contentType).getParameter("boundary");
        // Each delimiter is CRLF, two hyphens and the boundary in US-ASCII, so boundary "XyZ"
        // gives "\r\n--XyZ". The same publisher is placed before every part and again before the
        // closing suffix.
        HttpRequest.BodyPublisher boundaryHeader = HttpRequest.BodyPublishers.ofByteArray(("%s--%s".formatted(RN, boundary)).getBytes(StandardCharsets.US_ASCII));
        ArrayList<HttpRequest.BodyPublisher> body = new ArrayList<>();
        try
        {
            // Each part gets a delimiter and a Content-Disposition line. A field then gets a blank
            // line and its bytes, while a file gets its filename, its Content-Type, a blank line
            // and then the file stream.
            for (final Part part : request.getParts())
            {
                body.add(boundaryHeader);
                body.add(HttpRequest.BodyPublishers.ofByteArray(("%sContent-Disposition: form-data; name=\"%s\"".formatted(RN, part.getName())).getBytes(StandardCharsets.UTF_8)));
                final String fileName = part.getSubmittedFileName();
                if (fileName == null)
                {
                    // Non-file fields are written from the part's own bytes, so each part of a
                    // repeated name keeps its value.
                    body.add(HttpRequest.BodyPublishers.ofByteArray(("%s%s".formatted(RN, RN)).getBytes(StandardCharsets.UTF_8)));
                    // Field values are read fully into memory here, while file contents go through
                    // getBodyPublisher.
                    body.add(HttpRequest.BodyPublishers.ofByteArray(part.getInputStream().readAllBytes()));
                }
                else
                {
                    body.add(HttpRequest.BodyPublishers.ofByteArray(("; filename=\"%s\"%sContent-Type: %s%s%s".formatted(fileName, RN, part.getHeader(HttpHeaders.CONTENT_TYPE), RN, RN)).getBytes(StandardCharsets.UTF_8)));
                    body.add(getBodyPublisher(part.getInputStream(), false));
                }
            }
        }
        catch (IOException | ServletException ex)
        {
            // I/O and servlet errors raised while reading the parts become ManagedClientException.
            logger.error(ex.getMessage(), ex);
            throw new ManagedClientException(ex.getMessage());
        }
        body.add(boundaryHeader);
        body.add(END);
        // Uploads get a ten-minute timeout, and the publishers are concatenated in the order they
        // were added.
        HttpRequest.Builder proxyRequestBuilder = HttpRequest.newBuilder().timeout(Duration.ofMinutes(10l)).uri(requestUri).POST(HttpRequest.BodyPublishers.concat(body.stream().toArray(HttpRequest.BodyPublisher[]::new)));
        // The method is fixed to POST, and an empty pair list is passed, unlike the GET and DELETE
        // path, which passes the parsed query parameters.
        processRequest(HttpMethod.POST, proxy, session, request, requestHeaders, List.of(), response, queryUri, route, isModUrl, requestUri, proxyRequestBuilder);
    }
}
