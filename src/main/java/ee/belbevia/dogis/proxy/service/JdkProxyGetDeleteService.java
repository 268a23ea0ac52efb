/*
 * Proxies GET and DELETE requests by resolving the upstream route, building the upstream query,
 * and then serving either a cached response or a fresh upstream call. A route stored as a request
 * attribute under the ModController class name replaces the cache lookup and also skips the
 * response cache. Otherwise the route comes from the proxy key and the session. The built request
 * goes to processRequest for execution and response handling.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedClientException;
import ee.belbevia.dogis.model.NameValueRecord;
import ee.belbevia.dogis.proxy.controller.ModController;
import ee.belbevia.dogis.proxy.model.CachedResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class JdkProxyGetDeleteService extends JdkProxyService
{
    protected JdkProxyGetDeleteService(JdkProxyCommon proxyCommon)
    {
        super(proxyCommon);
    }

    public void proxy(HttpMethod method, String pathString, String proxy, MultiValueMap<String, String> queryParams, HttpHeaders requestHeaders, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws HttpStatusException, ManagedClientException
    {
        String modUrl = (String) request.getAttribute(ModController.class.getName());
        String route = modUrl == null ? proxyCommon.getCache().getRemoteUrlFromKey(proxy, session) : modUrl;
        // A null route from either source ends in a 404.
        if (route == null)
        {
            throw new Http404Exception(null);
        }
        // Each value of a multi-valued parameter becomes its own pair, in order, and a null value
        // becomes "". For example, a=[1,2] gives a=1 and a=2.
        List<NameValueRecord> queryParameters = queryParams.entrySet().stream().map(p -> p.getValue().stream().map(v -> new NameValueRecord(p.getKey(), v == null ? "" : v))).flatMap(a -> a).toList();
        String queryUri = JdkProxyCommon.getQuery(route, pathString, queryParameters);
        // Only non-mod requests consult the response cache, keyed by the full built query URI.
        Optional<CachedResponse> cached = modUrl == null ? proxyCommon.getCache().getCachedResponse(queryUri) : Optional.empty();
        if (cached.isEmpty())
        {
            doProxy(method, proxy, requestHeaders, session, request, queryParameters, response, queryUri, route, modUrl != null);
        }
        else
        {
            proxyCommon.responseFromCache(method, session, request, response, queryUri, cached.get(), queryParameters);
        }
    }

    protected void doProxy(HttpMethod method, String proxy, HttpHeaders requestHeaders, HttpSession session, final HttpServletRequest request, List<NameValueRecord> queryStringPairs, final HttpServletResponse response, final String queryUri, final String route, final boolean isModUrl) throws HttpStatusException
    {
        URI requestUri;
        try
        {
            // A query URI that does not parse is logged and reported as a 500.
            requestUri = URI.create(queryUri).normalize();
        }
        catch (IllegalArgumentException e)
        {
            logger.error("{}\n{}", queryUri, e.getMessage(), e);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal error");
        }
        // The request times out after 5 seconds, in addition to the client's 5 second connect
        // timeout.
        HttpRequest.Builder proxyRequestBuilder = HttpRequest.newBuilder().timeout(Duration.ofSeconds(5l)).uri(requestUri);
        switch (method.name())
        {
            case "GET" -> proxyRequestBuilder.GET();
            case "DELETE" -> proxyRequestBuilder.DELETE();
            // Any method other than GET or DELETE is rejected with IllegalArgumentException.
            default -> throw new IllegalArgumentException("Method:" + method);
        }
        processRequest(method, proxy, session, request, requestHeaders, queryStringPairs, response, queryUri, route, isModUrl, requestUri, proxyRequestBuilder);
    }
}
