/*
 * Runs a data export in two steps. getWfsData decodes a WFS URL for the session, posts the XML
 * query to it and streams the reply into a temporary GML file. It then rejects replies that hold a
 * WFS exception report or no feature members, and rewrites schema locations into a gzipped copy.
 * getExportedFeatures takes that gzipped file and sends it, with JSON parameters, the format type
 * and the EPSG code, as a multipart POST to the export endpoint. The converted result is saved as
 * a zip file in the same directory. Each failure becomes an HttpStatusException carrying the HTTP
 * status the caller should return.
 */
package ee.belbevia.dogis.proxy.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.proxy.utils.FilterSchemaLocationExport;

import jakarta.servlet.http.HttpSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The bean is created lazily and only when an OGRService bean exists, so the export endpoint is
 * always derived from a configured service URL.
 */
@Service
@Lazy
@ConditionalOnBean(OGRService.class)
public class OGRExportService extends JdkProxyService {
    protected static final String GET_FEATURE = "GetFeature";
    static final String UNSPECIFIED_WFS_EXCEPTION = "Unspecified WFS exception";

    private final OGRService ogrService;
    private final URI ogrUri;
    private final ConfigurationClientFilter urldecoder;
    private final HttpClientService httpService;
    private final ObjectMapper objectMapper;

    protected OGRExportService(JdkProxyCommon proxyCommon, OGRService ogrService, ConfigurationClientFilter urldecoder, HttpClientService httpService,
                               ObjectMapper objectMapper) {
        super(proxyCommon);
        this.ogrService = ogrService;
        this.urldecoder = urldecoder;
        this.httpService = httpService;
        this.objectMapper = objectMapper;
        // The service URI has any "/api" already stripped by OGRService, so the export endpoint
        // becomes base + "/api/export".
        this.ogrUri = URI.create(ogrService.getServiceUri() + "/api/export").normalize();
    }

    /**
     * The temp directory must exist, because every intermediate file is created in it. The
     * returned path is the gzipped, schema-resolved copy, not the raw GML file.
     */
    public Path getWfsData(String wfsUrl, String wfsRequest, HttpSession session, Path temp) throws HttpStatusException {
        URI uri;
        try {
            // decodeWfsUrl reports a bad URL as an UncheckedIOException wrapping an
            // HttpStatusException (400), and this unwraps it so the caller gets the checked status
            // exception.
            uri = getUri(wfsUrl, session);
        } catch (UncheckedIOException e) {
            if (e.getCause() instanceof HttpStatusException ex) {
                throw ex;
            }
            throw e;
        }
        HttpRequest post = HttpRequest.newBuilder(uri)
                .POST(BodyPublishers.ofString(wfsRequest))
                .header("Content-Type", "text/xml")
                .build();
        Path response;
        try {
            // The raw reply goes to a "wfs-*.gml" file in the caller's directory and is later
            // filtered into a separate ".xml.gz" file.
            response = Files.createTempFile(temp, "wfs-", ".gml");
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(response, StandardOpenOption.CREATE))) {
            // An HttpStatusException from the client passes through unchanged; any other I/O error
            // while writing the file becomes a 500.
            httpService.executeJdkRequest(post, out);
        } catch (HttpStatusException ex) {
            throw ex;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        try {
            // The check must run on the fully written file before filtering, so that exception
            // reports and empty results become 400, 500 or 204 instead of being exported.
            checkException(response);
        } catch (UncheckedIOException e) {
            if (e.getCause() instanceof HttpStatusException ex) {
                throw ex;
            }
            throw e;
        }

        return resolveSchemaLocation(uri, response);
    }

    /**
     * wfsResult is expected to be the gzipped file from getWfsData, because the multipart part
     * names it "wfs.xml.gz". The zip result is created next to it.
     */
    public Path getExportedFeatures(Map<String, Object> export, Path wfsResult, String type, String epsg) throws HttpStatusException {
        var start = 0L;
        try {
            final var params = objectMapper.writeValueAsString(export);
            var proxyRequest = buildRequest(params, type, epsg, wfsResult).build();
            final var file = Files.createTempFile(wfsResult.getParent(), "res-", ".zip");
            // The start time is taken just before sending, so the timeout warning reports only the
            // time spent waiting on the export service.
            start = System.currentTimeMillis();
            var response = proxyCommon.getHttpClient().send(proxyRequest,
                    HttpResponse.BodyHandlers.ofFile(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE));
            // The body is already written to the file before the status is checked. A non-200
            // status is passed on as the same HTTP status with no message.
            if (response.statusCode() != HttpStatus.OK.value()) {
                logger.warn("Status: {}", response.statusCode());
                throw new HttpStatusException(HttpStatus.valueOf(response.statusCode()), null);
            }
            return file;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Interrupted");
        } catch (InterruptedIOException | HttpTimeoutException e) {
            logger.warn("Timeout: {}ms",
                    System.currentTimeMillis() - start);
            throw new HttpStatusException(HttpStatus.REQUEST_TIMEOUT, HttpStatus.REQUEST_TIMEOUT.getReasonPhrase());
        } catch (HttpStatusException e) {
            throw e;
        } catch (final Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    /**
     * The parts are written in the order params, type, epsg, then the file. Each part is preceded
     * by the same boundary publisher, and one more boundary plus the END marker closes the body.
     */
    protected HttpRequest.Builder buildRequest(String params, String type, String epsg, Path wfsResult) throws IOException {
        // A random UUID without dashes gives a 32-character lowercase hex boundary, which makes a
        // clash with the part contents unlikely.
        final String boundary = UUID.randomUUID().toString().replace("-", "").toLowerCase();
        BodyPublisher boundaryHeader = BodyPublishers.ofByteArray(("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII));
        ArrayList<BodyPublisher> body = new ArrayList<>();
        addBodyPart("params", params, boundaryHeader, body);
        addBodyPart("type", type, boundaryHeader, body);
        addBodyPart("epsg", epsg, boundaryHeader, body);
        addBodyFile(wfsResult, boundaryHeader, body);

        body.add(boundaryHeader);
        body.add(JdkProxyMultipartService.END);

        // A fresh OAuth token is requested for every export. The 20-minute timeout bounds the
        // whole exchange, and exceeding it ends up as a 408 in getExportedFeatures.
        return HttpRequest.newBuilder()
                .timeout(Duration.ofMinutes(20))
                .uri(ogrUri)
                .POST(BodyPublishers.concat(body.stream().toArray(BodyPublisher[]::new)))
                .headers(
                        "Content-Type", "%s; boundary=%s".formatted("multipart/form-data", boundary),
                        "Authorization", "Bearer " + ogrService.getOauthService().getToken());
    }

    /**
     * For name "epsg" and value "3301", the part becomes "\r\n--<boundary>\r\nContent-Disposition:
     * form-data; name=\"epsg\"\r\n\r\n3301". Headers are ASCII and the value is UTF-8.
     */
    protected void addBodyPart(String name, String value, BodyPublisher boundaryHeader, ArrayList<BodyPublisher> body) {
        body.add(boundaryHeader);
        body.add(BodyPublishers.ofByteArray("%sContent-Disposition: form-data; name=\"%s\""
                .formatted("\r\n", name)
                .getBytes(StandardCharsets.US_ASCII)));
        body.add(BodyPublishers.ofByteArray("%s%s%s"
                .formatted("\r\n", "\r\n", value)
                .getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The file part adds a filename and a Content-Type header before the blank line. The file
     * content is then streamed through getBodyPublisher instead of being read into memory.
     */
    protected void addBodyFile(Path wfsResult, BodyPublisher boundaryHeader, ArrayList<BodyPublisher> body) throws IOException {
        body.add(boundaryHeader);
        body.add(BodyPublishers.ofByteArray("%sContent-Disposition: form-data; name=\"%s\""
                .formatted("\r\n", "file")
                .getBytes(StandardCharsets.US_ASCII)));
        body.add(BodyPublishers.ofByteArray("; filename=\"%s\"%sContent-Type: %s%s%s"
                .formatted("wfs.xml.gz", "\r\n", "application/octet-stream",
                        "\r\n", "\r\n")
                .getBytes(StandardCharsets.UTF_8)));

        BufferedInputStream inp = new BufferedInputStream(Files.newInputStream(wfsResult, StandardOpenOption.READ));
        body.add(getBodyPublisher(inp, true));
    }

    /**
     * The decoded URL is built without further encoding, so it must already be a valid URI string.
     */
    protected URI getUri(String wfsUrl, HttpSession session) {
        String url = decodeWfsUrl(wfsUrl, session);
        return UriComponentsBuilder.fromUriString(url).build().toUri();
    }

    /**
     * Converts the checked ManagedException into an unchecked wrapper with status 400, so it can
     * leave getUri, and getWfsData unwraps it.
     */
    protected String decodeWfsUrl(String wfsUrl, HttpSession session) {
        try {
            return urldecoder.decodeHost(wfsUrl, session);
        } catch (ManagedException ex) {
            throw new UncheckedIOException(new HttpStatusException(HttpStatus.BAD_REQUEST, ex.getMessage()));
        }
    }

    /**
     * Only the first buffer of the file is inspected, at most 4096 characters from a single read,
     * so markers that appear later are not seen.
     */
    protected void checkException(Path file) {
        final char[] buff = new char[4096];
        String xml;
        try (BufferedReader rd = Files.newBufferedReader(file);) {
            int len = rd.read(buff);
            xml = len == -1 ? "" : String.copyValueOf(buff, 0, len);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new UncheckedIOException(new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage()));
        }
        // A capabilities document is accepted as is. Only other replies are checked for errors or
        // feature members.
        if (!xml.contains("WFS_Capabilities")) {   // if not capabilities, ie GetFeature query
            // ServiceExceptionReport must be tested first, because it also contains the text
            // "ExceptionReport" and would otherwise be parsed as WFS 2.
            if (xml.contains("ServiceExceptionReport")) {
                throwWfs1Exception(xml);
            } else if (xml.contains("ExceptionReport")) {
                throwWfs2Exception(xml);
            } else if (!(xml.contains(":featureMembers>") || xml.contains("<featureMembers>")
                    || xml.contains(":featureMember>") || xml.contains("<featureMember>")
                    || xml.contains(":member>") || xml.contains("<member>"))) {
                // No featureMember, featureMembers or member tag (plain or prefixed) in the
                // inspected text means no features, reported as 204.
                logger.info("Empty response");
                throw new UncheckedIOException(new HttpStatusException(HttpStatus.NO_CONTENT, "Empty response"));
            }
        }
    }

    protected void throwWfs1Exception(String xml) {
        int bg = xml.indexOf("ServiceExceptionReport");
        // The search starts one past the report tag, so it finds the next ServiceException
        // element. For "<ServiceExceptionReport><ServiceException code=\"x\">Bad
        // layer</ServiceException>" the message is "Bad layer".
        bg = xml.indexOf("ServiceException", ++bg);
        if (bg < 0) {
            throw new UncheckedIOException(new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, UNSPECIFIED_WFS_EXCEPTION));
        }
        bg = xml.indexOf('>', bg);
        int end = xml.indexOf('<', bg);
        throw new UncheckedIOException(new HttpStatusException(HttpStatus.BAD_REQUEST, getWfsExceptionMessage(xml, ++bg, end)));
    }

    protected void throwWfs2Exception(String xml) {
        int bg = xml.indexOf("ExceptionText");
        int end;
        if (bg < 0) {
            // With no ExceptionText, the value of the first locator attribute is used. For
            // locator="typeName" the start moves to the opening quote, the end to the closing one,
            // and ++bg skips the quote, giving "typeName".
            bg = xml.indexOf("locator=\"");
            if (bg < 0) {
                throw new UncheckedIOException(new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, UNSPECIFIED_WFS_EXCEPTION));
            }
            bg = xml.indexOf('"', bg);
            end = xml.indexOf('"', bg + 1);
        } else {
            // <ows:ExceptionText>Openlayers Enterprise WFS-T only supports one feature per transaction.</ows:ExceptionText>
            bg = xml.indexOf('>', bg);
            // The message is the text between the element's closing '>' and the next '<'.
            end = xml.indexOf('<', bg);
        }
        throw new UncheckedIOException(new HttpStatusException(HttpStatus.BAD_REQUEST, getWfsExceptionMessage(xml, ++bg, end)));
    }

    /**
     * A missing end (-1) means the rest of the string. The text is XML-unescaped and then cut at
     * the first carriage return, or at the first line feed if there is none. For example, "a &lt;
     * b\nmore" gives "a < b".
     */
    protected String getWfsExceptionMessage(String xml, int bg, int end) {
        end = end < 0 ? xml.length() : end;
        String msg = StringEscapeUtils.unescapeXml(xml.substring(bg, end));
        end = msg.indexOf('\r');
        end = end < 0 ? msg.indexOf('\n') : end;
        return end < 0 ? msg : msg.substring(0, end);
    }

    /**
     * The output is closed by try-with-resources before the path is returned, so the gzip trailer
     * is complete when the file is uploaded.
     */
    protected Path resolveSchemaLocation(URI uri, Path response) throws HttpStatusException {
        try {
            Path resolved = Files.createTempFile(response.getParent(), "wfs-", ".xml.gz");
            try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(response));
                 GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(resolved, StandardOpenOption.CREATE))) {
                FilterSchemaLocationExport filter = new FilterSchemaLocationExport(out, uri);
                filter.filter(in);
            }
            return resolved;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

}
