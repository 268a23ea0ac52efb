/*
 * Reaches the external export service when application.proxy.ogr.url is set. The configured URL is
 * reduced to a base without "/api" or a trailing slash, and OGRExportService reuses that base and
 * the OAuth service. Export formats are fetched from the service's types endpoint and cached for
 * ten minutes under one key. They are kept only if listed in application.export.formats and are
 * ordered as listed there. Multipart shapefile requests are forwarded through the multipart proxy
 * with an OAuth token attached, and export file names are built from the current date, the layer
 * name and the format.
 */
package ee.belbevia.dogis.proxy.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedClientException;
import ee.belbevia.dogis.proxy.oauth.OAuthTokenService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
@Lazy
@ConditionalOnExpression("'${application.proxy.ogr.url:}'!=''")
public class OGRService {
    static final String OGC_SERVICE = "OGCService";
    /**
     * Produces a date prefix that already ends with a dash, for example "yyyyMMdd-".
     */
    protected final DateTimeFormatter namer = DateTimeFormatter.ofPattern("yyyyMMdd-");

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final String serviceUri;
    private final URI typesUri;
    private final Map<String, Integer> formatRanks;
    private final JdkProxyMultipartService multipartService;
    private final OAuthTokenService oauthService;
    private final RestClient restClient;
    /**
     * Entries are dropped ten minutes after they are written, so changes to the remote format list
     * appear within that time.
     */
    private final Cache<String, List<OGRExportType>> typeCache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(10))
            .build();

    public OGRService(@Value("${application.proxy.ogr.url}") String serviceUri,
                      JdkProxyMultipartService multipartService,
                      OAuthTokenService oauthService,
                      @Value("${application.export.formats:}") List<String> formats,
                      RestClient restClient) {
        String uri = serviceUri.replace("/api", "");
        if (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        this.serviceUri = uri;
        this.multipartService = multipartService;
        this.oauthService = oauthService;
        this.restClient = restClient;
        typesUri = URI.create(uri + "/api/types").normalize();
        AtomicInteger idx = new AtomicInteger();
        formatRanks = new HashMap<>();
        // Duplicates are removed before ranking, so each format keeps the index of its first
        // listing. For example, [SHP, KML, SHP, XLSX] gives SHP=0, KML=1, XLSX=2.
        formats.stream().distinct().forEach(format -> formatRanks.put(format, idx.getAndIncrement()));
        logger.info("OGC service: {} formats {}", uri, formats);
    }

    String getServiceUri() {
        return serviceUri;
    }

    OAuthTokenService getOauthService() {
        return oauthService;
    }

    public void proxyShpfile(String servletPath, HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response) throws ManagedClientException, HttpStatusException {
        // The token is fetched before forwarding and stored on the request under this attribute
        // name for the multipart proxy.
        request.setAttribute("DoGIS:OAuthToken", oauthService.getToken());
        multipartService.serviceProxy(serviceUri, servletPath, OGC_SERVICE, requestHeaders, null, request, response);
    }

    public List<OGRExportType> getExportFormats() {
        // Every caller shares the single "TYPES" entry. A remote format whose name is not
        // configured is dropped, and the rest are sorted by configured rank.
        return typeCache.get("TYPES", key -> {
            try {
                OGRExportType[] formats = getOGRFormats();
                // formatRanks is never null. When no formats are configured it is empty, so every
                // remote format is filtered out.
                if (formatRanks == null) {
                    return Arrays.stream(formats).toList();
                }
                return Arrays.stream(formats)
                        .filter(type -> formatRanks.containsKey(type.name()))
                        .sorted((f, s) -> formatRanks.get(f.name()).compareTo(formatRanks.get(s.name())))
                        .toList();
            } catch (Exception e) {
                logger.error("{}: {}", e.getClass().getName(), e.getMessage());
                // Not cached: the caller sees the failure and the next call asks again.
                throw e;
            }
        });
    }

    protected OGRExportType[] getOGRFormats() {
        return restClient.get()
                .uri(typesUri)
                .retrieve()
                .body(OGRExportType[].class);
    }

    /**
     * Deserialized from the JSON array returned by the types endpoint; name is matched against the
     * configured format list.
     */
    public record OGRExportType(String name, String typeName) {
    }

    /**
     * type must not be null, because switching on null throws NullPointerException. Matching is
     * case-sensitive, so "kml" falls to the default. The layer name is URL-encoded, so for type
     * "SHP" and layer "Roads A" the result is the date prefix + "Roads+A_shp.zip".
     */
    public String getExportFileName(String type, String layerName) throws UnsupportedEncodingException {
        var date = LocalDateTime.now().format(namer);
        var extension = "";

        switch (type) {
            case "KML" -> {
                // KML exports use the zipped ".kmz" extension instead of the "_type.zip" default.
                extension = extension + ".kmz";
            }
            case "XLSX" -> {
                extension = extension + "." + type.toLowerCase();
            }
            case "PARQUET" -> {
                extension = extension + "." + type.toLowerCase();
            }
            default -> {
                extension = extension + "_" + type.toLowerCase() + ".zip";
            }
        }

        return date + URLEncoder.encode(layerName, "UTF-8") + extension;
    }

}
