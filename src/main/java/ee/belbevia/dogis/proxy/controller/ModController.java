/*
 * Reverse-proxies HTTP requests under /mod to backend modules whose URLs come from ModService. The
 * four verb endpoints all go through handleRequest, while the UI endpoint does the same lookup
 * against a separate UI table. Both look up the module name by binary search in a two-row table,
 * cut the routing prefix off the servlet path to get the forwarded path, and store the module URL
 * and public proxy prefix as request attributes. They then call sendResponse, which chooses the
 * GET/DELETE, POST/PUT or multipart proxy service by method and content type. Failures surface as
 * HttpStatusException, with the response content type set to JSON.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.oauth.OAuthTokenService;
import ee.belbevia.dogis.proxy.service.JdkProxyGetDeleteService;
import ee.belbevia.dogis.proxy.service.JdkProxyMultipartService;
import ee.belbevia.dogis.proxy.service.JdkProxyPostPutService;
import ee.belbevia.dogis.proxy.service.ModService;
import ee.belbevia.dogis.utils.CommonUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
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

/**
 * Controller for module proxy
 *
 */
@RequestMapping(value = ModController.PROXYPATH)
@RestController
public class ModController {
    public static final String MAINMODULE = "main";
    /**
     * Besides being the base mapping, its length is used in the substring offsets of both request
     * handlers, so changing it shifts where the forwarded path starts.
     */
    public static final String PROXYPATH = "/mod";
    private final Logger logger = LoggerFactory.getLogger(ModController.class);
    private final JdkProxyGetDeleteService proxyGetDeleteService;
    private final JdkProxyPostPutService proxyPostPutService;
    private final JdkProxyMultipartService proxyMultipartService;
    private final ModService modules;
    private final OAuthTokenService oauthService;
    /**
     * Public prefix for module URLs, built once in the constructor from the optional proxy path,
     * the application name and PROXYPATH, in that order; the module name is appended per request.
     */
    private final String modPath;

    protected ModController(ModService mods,
                            OAuthTokenService oauthService,
                            @Value("${server.servlet.proxy-path:}") String proxyPath,
                            @Value("${spring.application.name}") String appname,
                            JdkProxyGetDeleteService proxyGetDeleteService,
                            JdkProxyPostPutService proxyPostPutService,
                            JdkProxyMultipartService proxyMultipartService) {
        this.proxyGetDeleteService = proxyGetDeleteService;
        this.proxyPostPutService = proxyPostPutService;
        this.proxyMultipartService = proxyMultipartService;
        this.modules = mods;
        this.oauthService = oauthService;
        this.modPath = CommonUtils.concatenate(proxyPath, "/", appname, PROXYPATH, "/");
    }

    /**
     * Handle a GET request for module
     *
     * @param version module version
     * @param module module request
     * @param queryParams query parameters
     * @param requestHeaders request headers
     * @param request request reference
     * @param response where to write the response
     * @throws HttpStatusException in case of error
     */
    @GetMapping(value = """
        /{version}/{module}/**""", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy module request endpoint", operationId = "MODULE-GET", tags = "proxy", summary = "Proxy module request endpoint")
    @ApiResponse(description = "Proxied response", content = @Content(mediaType = MediaType.ALL_VALUE))
    public void handleGetModRequest(@PathVariable String version,
                                    @PathVariable String module,
                                    @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
                                    @RequestHeader HttpHeaders requestHeaders,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws HttpStatusException {
        // The four verb handlers differ only in the HttpMethod they pass; lookup, path extraction
        // and dispatch all happen in handleRequest and sendResponse.
        handleRequest(HttpMethod.GET, version, module, queryParams, requestHeaders, request, response);
    }

    /**
     * Handle a POST request for module
     *
     * @param version module version
     * @param module module request
     * @param queryParams query parameters
     * @param requestHeaders request headers
     * @param request request reference
     * @param response where to write the response
     * @throws HttpStatusException in case of error
     */
    @PostMapping(value = """
        /{version}/{module}/**""" , produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy module request endpoint", operationId = "MODULE-POST", tags = "proxy", summary = "Proxy module request endpoint",
        requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(mediaType = MediaType.ALL_VALUE), required = false))
    @ApiResponse(description = "Proxied response", content = @Content(mediaType = MediaType.ALL_VALUE))
    public void handlePostModRequest(@PathVariable String version,
                                     @PathVariable String module,
                                     @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
                                     @RequestHeader HttpHeaders requestHeaders,
                                     HttpServletRequest request,
                                     HttpServletResponse response) throws HttpStatusException {
        // POST is the only verb whose service also depends on the request Content-Type; see
        // sendResponse.
        handleRequest(HttpMethod.POST, version, module, queryParams, requestHeaders, request, response);
    }

    /**
     * Handle a PUT request for module
     *
     * @param version module version
     * @param module module request
     * @param queryParams query parameters
     * @param requestHeaders request headers
     * @param request request reference
     * @param response where to write the response
     * @throws HttpStatusException in case of error
     */
    @PutMapping(value = """
        /{version}/{module}/**""", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy module request endpoint", operationId = "MODULE-PUT", tags = "proxy", summary = "Proxy module request endpoint",
        requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(mediaType = MediaType.ALL_VALUE), required = false))
    @ApiResponse(description = "Proxied response", content = @Content(mediaType = MediaType.ALL_VALUE))
    public void handlePutModRequest(@PathVariable String version,
                                    @PathVariable String module,
                                    @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
                                    @RequestHeader HttpHeaders requestHeaders,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws HttpStatusException {
        handleRequest(HttpMethod.PUT, version, module, queryParams, requestHeaders, request, response);
    }

    /**
     * Handle a DELETE request for module
     *
     * @param version module version
     * @param module module request
     * @param queryParams query parameters
     * @param requestHeaders request headers
     * @param request request reference
     * @param response where to write the response
     * @throws HttpStatusException in case of error
     */
    @DeleteMapping(value = """
        /{version}/{module}/**""", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy module request endpoint", operationId = "MODULE-DELETE", tags = "proxy", summary = "Proxy module request endpoint")
    @ApiResponse(description = "Proxied response", content = @Content(mediaType = MediaType.ALL_VALUE))
    public void handleDeleteModRequest(@PathVariable String version,
                                       @PathVariable String module,
                                       @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
                                       @RequestHeader HttpHeaders requestHeaders,
                                       HttpServletRequest request,
                                       HttpServletResponse response) throws HttpStatusException {
        handleRequest(HttpMethod.DELETE, version, module, queryParams, requestHeaders, request, response);
    }

    /**
     * Handle generic module proxy request
     * @param method HTTP method
     * @param version module version
     * @param module module request
     * @param queryParams query parameters
     * @param requestHeaders request headers
     * @param request request reference
     * @param response where to write the response
     * @throws HttpStatusException in case of error
     */
    protected void handleRequest(HttpMethod method,
                                 String version,
                                 String module,
                                 @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
                                 @RequestHeader HttpHeaders requestHeaders,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws HttpStatusException {
        // Row 0 holds module names and row 1 the URL at the same index; Arrays.binarySearch only
        // finds names reliably if row 0 is sorted ascending. A missing table is reported as a 500,
        // not a 404.
        String[][] mods = modules.get();
        if (mods == null) {
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Modules configuration error");
        }
        // Skips "/mod" (4 characters), the version, the module and the two slashes between them:
        // for /mod/v1/users/list/5 the offset is 4+2+5+2=13, leaving "/list/5" with its leading
        // slash.
        String pathString = request.getServletPath().substring(PROXYPATH.length() + version.length() + module.length() + 2);
        // A request for the bare module path, such as /mod/v1/users, leaves an empty remainder and
        // gets 404 instead of being forwarded.
        if (StringUtils.isBlank(pathString)) {
            throw new Http404Exception(null);
        }
        int modIdx = Arrays.binarySearch(mods[0], module);
        // A negative index means the name is not configured.
        if (modIdx < 0) {
            throw new Http404Exception(null);
        }
        String modUrl = mods[1][modIdx];
        // A configured name with a blank URL is treated the same as an unknown module.
        if (StringUtils.isBlank(modUrl)) {
            throw new Http404Exception(null);
        }
        // Only authenticated callers get a session, and the servlet getSession() call creates one
        // if none exists yet; anonymous requests pass null to the proxy services.
        final HttpSession session = ProxyAuthentication.isAuthenticated() ? request.getSession() : null;
        // The target URL is stored under this class's fully qualified name, and X-D6-ProxyUrl
        // carries modPath plus the module name, for example modPath followed by "users".
        request.setAttribute(ModController.class.getName(), modUrl);
        request.setAttribute("X-D6-ProxyUrl", CommonUtils.concatenate(modPath, module));
        // The configured version for this URL is compared in sendResponse with the version
        // requested in the path.
        ModService.ModVersion modVersion = modules.getModVersion(modUrl);
        // The OAuth token attribute is set only on this API path; the UI handler below does not
        // set it.
        request.setAttribute("DoGIS:OAuthToken", oauthService.getToken());
        sendResponse(method, version, module, queryParams, requestHeaders, request, response, pathString, session, modVersion);
    }

    /**
     * Handle a GET request for module UI
     *
     * @param version module version
     * @param module module request
     * @param queryParams query parameters
     * @param requestHeaders request headers
     * @param request request reference
     * @param response where to write the response
     * @throws HttpStatusException in case of error
     */
    @GetMapping(value = """
        /ui/{version}/{module}/**""", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Proxy module UI request endpoint", operationId = "MODULE-UI", tags = "proxy", summary = "Proxy module UI request endpoint")
    @ApiResponse(description = "Proxied response", content = @Content(mediaType = MediaType.ALL_VALUE))
    public void handleModUiRequest(@PathVariable String version,
                                   @PathVariable String module,
                                   @Schema(hidden = true) @RequestParam MultiValueMap<String, String> queryParams,
                                   @RequestHeader HttpHeaders requestHeaders,
                                   HttpServletRequest request,
                                   HttpServletResponse response) throws HttpStatusException {
        // Same two-row layout and sort requirement as the table in handleRequest, but read from
        // the UI configuration.
        String[][] modsUi = modules.getUi();
        if (modsUi == null) {
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Modules configuration error");
        }
        // The extra 3 characters account for "/ui": for /mod/ui/v1/users/app.js the offset is
        // 4+2+5+5=16, leaving "/app.js".
        String pathString = request.getServletPath().substring(PROXYPATH.length() + version.length() + module.length() + 5);
        if (StringUtils.isBlank(pathString)) {
            throw new Http404Exception(null);
        }
        int modIdx = Arrays.binarySearch(modsUi[0], module);
        if (modIdx < 0) {
            throw new Http404Exception(null);
        }
        String modUiUrl = modsUi[1][modIdx];
        if (StringUtils.isBlank(modUiUrl)) {
            throw new Http404Exception(null);
        }
        final HttpSession session = ProxyAuthentication.isAuthenticated() ? request.getSession() : null;
        request.setAttribute(ModController.class.getName(), modUiUrl);
        request.setAttribute("X-D6-ProxyUrl", CommonUtils.concatenate(modPath, module));
        ModService.ModVersion modVersion = modules.getModVersion(modUiUrl);
        // UI requests are always forwarded as GET.
        sendResponse(HttpMethod.GET, version, module, queryParams, requestHeaders, request, response, pathString, session, modVersion);
    }

    @SuppressWarnings("java:S3776")
    private void sendResponse(HttpMethod method, String version, String module, MultiValueMap<String, String> queryParams,
                              HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response,
                              String pathString, final HttpSession session, ModService.ModVersion modVersion) throws HttpStatusException {
        // When the requested version differs from the configured one (for example, v1 requested
        // while v2 is configured), Expires is set to the epoch so clients do not cache the answer;
        // Objects.equals means a null configured version does not throw here.
        if (!Objects.equals(version, modVersion.version())) {
            response.setDateHeader(HttpHeaders.EXPIRES, 0L);
        }
        try {
            // Only the four verbs mapped above reach this switch; any other method falls to the
            // default arm, whose IllegalArgumentException the generic catch turns into a 500.
            switch (method.name()) {
                case "GET", "DELETE" ->
                    proxyGetDeleteService.proxy(method, pathString, module, queryParams, requestHeaders, session, request, response);
                case "POST" -> {
                    // Any multipart/form-data Content-Type, whatever its boundary, goes to the
                    // multipart service, and break ends the switch so the plain POST call is
                    // skipped; Spring's isCompatibleWith returns false for a null type, so a POST
                    // without Content-Type goes through the POST/PUT service.
                    if (MediaType.MULTIPART_FORM_DATA.isCompatibleWith(requestHeaders.getContentType())) {
                        proxyMultipartService.proxy(pathString, module, requestHeaders, session, request, response);
                        break;
                    }
                    proxyPostPutService.proxy(method, pathString, module, requestHeaders, session, request, response);
                }
                case "PUT" ->
                    proxyPostPutService.proxy(method, pathString, module, requestHeaders, session, request, response);
                default -> throw new IllegalArgumentException(method.name());
            }
        }
        catch (HttpStatusException ex) {
            // The JSON content type is set before rethrowing, so the error body is labelled JSON
            // while the original status is kept.
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            throw ex;
        }
        catch (ManagedException ex) {
            // Managed errors are mapped to 500 with their own message and are not logged here,
            // unlike the generic case below.
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        catch (Exception ex) {
            // Unexpected failures are logged with their stack trace and returned as 500 carrying
            // the exception message.
            logger.error(ex.getMessage(), ex);
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }
}
