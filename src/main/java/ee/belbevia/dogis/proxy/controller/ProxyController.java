package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.HttpUnauthorizedException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.service.JdkProxyCommon;
import ee.belbevia.dogis.proxy.service.JdkProxyGetDeleteService;
import ee.belbevia.dogis.proxy.service.JdkProxyMultipartService;
import ee.belbevia.dogis.proxy.service.JdkProxyPostPutService;
import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;
import ee.belbevia.dogis.proxy.service.ResetCachesService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("unused")
@RequestMapping(ProxyController.PROXYPATH)
@RestController
public class ProxyController {
    /**
     * Used both as the request mapping prefix and to measure how much of the servlet path to strip
     * in handleRequest.
     */
    public static final String PROXYPATH = "/service";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final JdkProxyGetDeleteService proxyGetDeleteService;
    private final JdkProxyPostPutService proxyPostPutService;
    private final JdkProxyMultipartService proxyMultipartService;
    private final ResetCachesService resetCaches;

    protected ProxyController(JdkProxyGetDeleteService proxyGetDeleteService,
            JdkProxyPostPutService proxyPostPutService,
            JdkProxyMultipartService proxyMultipartService, ResetCachesService resetCaches) {
        this.proxyGetDeleteService = proxyGetDeleteService;
        this.proxyPostPutService = proxyPostPutService;
        this.proxyMultipartService = proxyMultipartService;
        this.resetCaches = resetCaches;
    }

    /**
     * Left out of the API docs; answers "Ok" once resetCaches.clearCache() returns.
     */
    @Hidden
    @DeleteMapping(value = "/reset-caches", produces = MediaType.APPLICATION_JSON_VALUE)
    public String clearCache() {
        resetCaches.clearCache();
        return "Ok";
    }

    /**
     * The four handlers differ only in the HttpMethod they pass to handleRequest.
     */
    @GetMapping(value = "/{proxy}/**", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy request endpoint", operationId = "PROXY-GET", tags = "proxy", summary = "Proxy request endpoint")
    @ApiResponse(content = @Content(mediaType = "*/*"), description = "Proxied response")
    public void handleGetProxyRequest(
            @PathVariable String proxy,
            @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
            @RequestHeader HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response)
            throws HttpStatusException {
        handleRequest(HttpMethod.GET, proxy, queryParams, requestHeaders, request, response);
    }

    @PostMapping(value = "/{proxy}/**", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy request endpoint", operationId = "PROXY-POST", tags = "proxy", summary = "Proxy request endpoint", requestBody = @RequestBody(content = @Content(mediaType = "*/*"), required = false))
    @ApiResponse(content = @Content(mediaType = "*/*"), description = "Proxied response")
    public void handlePostProxyRequest(
            @PathVariable String proxy,
            @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
            @RequestHeader HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response)
            throws HttpStatusException {
        handleRequest(HttpMethod.POST, proxy, queryParams, requestHeaders, request, response);
    }

    @PutMapping(value = "/{proxy}/**", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy request endpoint", operationId = "PROXY-PUT", tags = "proxy", summary = "Proxy request endpoint", requestBody = @RequestBody(content = @Content(mediaType = "*/*"), required = false))
    @ApiResponse(content = @Content(mediaType = "*/*"), description = "Proxied response")
    public void handlePutProxyRequest(
            @PathVariable String proxy,
            @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
            @RequestHeader HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response)
            throws HttpStatusException {
        handleRequest(HttpMethod.PUT, proxy, queryParams, requestHeaders, request, response);
    }

    @DeleteMapping(value = "/{proxy}/**", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy request endpoint", operationId = "PROXY-DELETE", tags = "proxy", summary = "Proxy request endpoint")
    @ApiResponse(content = @Content(mediaType = "*/*"), description = "Proxied response")
    public void handleDeleteProxyRequest(
            @PathVariable String proxy,
            @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
            @RequestHeader HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response)
            throws HttpStatusException {
        handleRequest(HttpMethod.DELETE, proxy, queryParams, requestHeaders, request, response);
    }

    protected void handleRequest(HttpMethod method, String proxy, MultiValueMap<String, String> queryParams,
            HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response)
            throws HttpStatusException {

        // Cuts off "/service", the key and the slash before the key: for "/service/1a/wms/x" with
        // proxy "1a" this is 8 + 2 + 1 = 11 characters, leaving "/wms/x", and an empty string when
        // nothing follows the key.
        String pathString = request.getServletPath().substring(PROXYPATH.length() + proxy.length() + 1);

        // Runs before any other check, so a key that does not parse answers 404 and a protected
        // key without login answers 401 before GetCapabilities is considered.
        HttpSession session = authorize(proxy, request);

        if ("GET".equals(method.name())) {
            // Both parameters are lowercased before comparing, so "WFS" and "GetCapabilities" in
            // any case are caught; only GET requests are checked.
            if ("wfs".equals(JdkProxyCommon.getLowercase(queryParams.getFirst("service"))) &&
                    "getcapabilities".equals(JdkProxyCommon.getLowercase(queryParams.getFirst("request")))) {
                throw new HttpStatusException(HttpStatus.FORBIDDEN, "WFS GetCapabilities is forbidden");
            }
        }

        try {
            switch (method.name()) {
                case "GET", "DELETE" -> proxyGetDeleteService.proxy(
                        method, pathString, proxy, queryParams, requestHeaders, session, request, response);
                case "POST" -> {
                    // Spring's isCompatibleWith returns false for a null content type, so a POST
                    // without Content-Type goes to the post/put service.
                    if (MediaType.MULTIPART_FORM_DATA.isCompatibleWith(requestHeaders.getContentType())) {
                        proxyMultipartService.proxy(pathString, proxy, requestHeaders, session, request, response);
                    } else {
                        proxyPostPutService.proxy(
                                method, pathString, proxy, requestHeaders, session, request, response);
                    }
                }
                case "PUT" -> proxyPostPutService.proxy(
                        method, pathString, proxy, requestHeaders, session, request, response);
                // Unreachable through the four mapped handlers, which only pass GET, POST, PUT or
                // DELETE.
                default -> throw new IllegalArgumentException(method.name());
            }
        } catch (HttpStatusException ex) {
            // The content type is set to JSON before re-throwing, so error answers are sent as
            // JSON even if the proxy service had set another type.
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            throw ex;
        } catch (ManagedException ex) {
            // ManagedException keeps its message as a 500 and is not logged; only unexpected
            // exceptions below are logged.
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    /**
     * A key with all AUTHORIZED bits set requires ProxyAuthentication.isAuthenticated(), otherwise
     * HttpUnauthorizedException follows. For such a key getSession() creates a session if none
     * exists; any other key yields null, so no session reaches the proxy services.
     */
    protected HttpSession authorize(String proxy, HttpServletRequest request) throws HttpStatusException {
        boolean isAuthorized = false;
        try {
            // Letters, an empty segment or a value beyond the long range throw
            // NumberFormatException, which becomes a 404 with no message.
            long key = Long.parseLong(proxy, ProxyHostMapperService.KEYRADIX);
            isAuthorized = (key & ProxyHostMapperService.AUTHORIZED) == ProxyHostMapperService.AUTHORIZED;
        } catch (NumberFormatException ex) {
            throw new Http404Exception(null);
        }
        if (isAuthorized && !ProxyAuthentication.isAuthenticated()) {
            throw new HttpUnauthorizedException();
        }
        return isAuthorized ? request.getSession() : null;
    }

}
