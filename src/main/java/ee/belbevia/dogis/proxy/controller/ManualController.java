/*
 * Serves application manuals under /config. The first endpoint streams a whole manual for an
 * application and language, as PDF or HTML depending on the resource's file name. The second
 * returns a single HTML manual page as a Resource for Spring to write. Both endpoints get their
 * content from ManualService and set the same no-cache headers through setCacheHeaders. An
 * HttpStatusException raised inside an endpoint passes through with its own status, and any other
 * failure is logged and turned into a 500 HttpStatusException.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.service.ManualService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.nio.charset.StandardCharsets;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Lazy
@RequestMapping("/config")
public class ManualController {
    private final Logger logger = LoggerFactory.getLogger(ManualController.class);
    /**
     * Source of manual resources, with getManual called as (appid, language) for whole manuals and
     * as (appid, page, language) for single pages.
     */
    private final ManualService provider;

    protected ManualController(ManualService provider) {
        this.provider = provider;
    }

    /**
     * Every response header is set before the output stream is opened, because writing the body
     * can commit the response and later header changes would then be lost.
     */
    @GetMapping(value = "/manual/{appid}/{language}")
    @Operation(description = "Application manual in concrete language provider", operationId = "manual",
        tags = "api", summary = "Application manual provider")
    @ApiResponses({
        @ApiResponse(description = "Application manual", content = @Content(mediaType = "*/*")),
        @ApiResponse(responseCode = "404", description = "Unknown application", content = @Content),
        @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    public void getAppManual(@Schema(description = "Application ID") @PathVariable String appid,
                             @Schema(description = "Language code") @PathVariable String language,
                             HttpServletResponse response) throws HttpStatusException {
        try {
            Resource manual = provider.getManual(appid, language);
            if (manual == null) {
                // Thrown inside the try block, but the first catch rethrows it unchanged, so an
                // unknown application gives 404 rather than being wrapped into a 500.
                throw new HttpStatusException(HttpStatus.NOT_FOUND, null);
            }
            setCacheHeaders(response);
            // The length comes from the Resource before anything is written; if contentLength
            // fails with an IOException, the generic catch turns it into a 500.
            response.setContentLengthLong(manual.contentLength());
            String name = manual.getFilename();
            // The suffix test is case-sensitive: a file named guide.pdf is served as
            // application/pdf, while GUIDE.PDF, any other name, or a null file name is served as
            // UTF-8 text/html.
            if (name != null && name.endsWith(".pdf")) {
                response.setContentType(MediaType.APPLICATION_PDF_VALUE);
                // The download name comes from the path variables, not from the stored file name,
                // so appid crm with language et gives crm_et.pdf; both values go through the OWASP
                // HTML content encoder before being placed in the header.
                response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                    "inline; filename=\"" + Encode.forHtmlContent(appid) + "_" + Encode.forHtmlContent(language) + ".pdf\"");
            }
            else {
                response.setContentType(MediaType.TEXT_HTML_VALUE);
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            }
            // Try-with-resources closes both the servlet stream and the resource stream, including
            // when a read or write fails. The copy moves at most 8192 bytes per loop, so a large
            // manual is never held in memory at once.
            try (ServletOutputStream out = response.getOutputStream(); BufferedInputStream in = new BufferedInputStream(manual.getInputStream())) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }
        catch (HttpStatusException ex) {
            // Keeps the status chosen by the service or by the null check instead of replacing it
            // with 500.
            throw ex;
        }
        catch (Exception ex) {
            // Logged with its stack trace here; the exception's message becomes the message of the
            // 500 HttpStatusException.
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    /**
     * Unlike getAppManual, this endpoint writes no bytes itself: the returned Resource is written
     * by Spring as text/html, with the charset set to UTF-8 just before returning, and the result
     * is not checked for null.
     */
    @GetMapping(value = "/manual/{appid}/{page}/{language}", produces = MediaType.TEXT_HTML_VALUE)
    @Operation(description = "Application manual page in concrete language provider", operationId = "manual-page",
        tags = "api", summary = "Application manual page provider")
    @ApiResponses({
        @ApiResponse(description = "Application manual", content = @Content(mediaType = MediaType.TEXT_HTML_VALUE)),
        @ApiResponse(responseCode = "404", description = "Unknown application", content = @Content),
        @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    public Resource getAppManualPage(@Schema(description = "Application ID") @PathVariable String appid,
                                     @Schema(description = "Manual page name") @PathVariable String page,
                                     @Schema(description = "Language code") @PathVariable String language,
                                     HttpServletResponse response) throws HttpStatusException {
        try {
            Resource manual = provider.getManual(appid, page, language);
            setCacheHeaders(response);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            return manual;
        }
        catch (HttpStatusException ex) {
            throw ex;
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    /**
     * Marks the response as already expired (Expires 0) and requires revalidation, so a changed
     * manual is fetched again; both endpoints call this before any body is written.
     */
    protected void setCacheHeaders(HttpServletResponse response) {
        response.setHeader(HttpHeaders.EXPIRES, "0");
        response.setHeader(HttpHeaders.CACHE_CONTROL, "must-revalidate, post-check=0, pre-check=0");
        response.setHeader(HttpHeaders.PRAGMA, "public");
    }
}
