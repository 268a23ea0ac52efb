/*
 * Serves three endpoints: a zipped shapefile upload that OGRService converts to GeoJSON, a list of
 * export formats with translated labels, and a feature export. An export parses the JSON request,
 * checks the format, looks up the layer's export settings for the caller's session, and rewrites
 * the client's WFS query to those settings. It then has OGRExportService fetch the WFS data into a
 * temp directory and convert it, using the bbox and projection from the application configuration.
 * Finally it streams the file back as an attachment, and every failure leaves as an
 * HttpStatusException.
 */
package ee.belbevia.dogis.proxy.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.dictionary.DictionaryProvider;
import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthorizer;
import ee.belbevia.dogis.proxy.model.OGRExportRequest;
import ee.belbevia.dogis.proxy.service.ConfigurationService;
import ee.belbevia.dogis.proxy.service.OGRExportService;
import ee.belbevia.dogis.proxy.service.OGRService;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.TempFilesUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean is built lazily and only when both OGRService and OGRExportService beans exist; all
 * collaborators arrive through the constructor and are kept in final fields.
 */
@SuppressWarnings("unused")
@RestController
@Lazy
@ConditionalOnBean({ OGRService.class, OGRExportService.class })
public class OGRServiceController {

    // Shared by two cases: request JSON that cannot be parsed (400) and every rejection inside
    // validateWfs.
    private static final String INVALID_WFS_QUERY = "Invalid wfs query";
    // Sent with 400 when the requested type matches no name() among service.getExportFormats().
    private static final String INVALID_FORMAT = "Invalid format";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final OGRService service;
    private final OGRExportService exportService;

    private final DictionaryProvider dictionary;
    private final ProxyAuthorizer authorizer;
    private final ConfigurationService provider;
    private final ObjectMapper mapper;
    private final TempFilesUtils tempFiles;

    protected OGRServiceController(OGRService service, DictionaryProvider dictionary,
            ConfigurationService provider, ObjectMapper mapper, ProxyAuthorizer authorizer,
            TempFilesUtils tempFiles, OGRExportService exportService) {

        this.service = service;
        this.exportService = exportService;
        this.dictionary = dictionary;
        this.authorizer = authorizer;
        this.provider = provider;
        this.mapper = mapper;
        this.tempFiles = tempFiles;
    }

    @PostMapping(value = "/api/shpfile", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Converts SHP (in zip container) to GeoJSON", operationId = "shpfile", tags = { "api" })
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "GeoJSON FeatureCollection"),
            @ApiResponse(responseCode = "400", description = "Not a SHP zip", content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE, schema = @Schema(type = "string"))),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content(mediaType = MediaType.TEXT_PLAIN_VALUE, schema = @Schema(type = "string"))), })
    public void handleFileUpload(
            @RequestHeader HttpHeaders requestHeaders, HttpServletRequest request, HttpServletResponse response)
            throws HttpStatusException {
        // The whole servlet request is passed on and the service writes the response body itself,
        // so nothing is returned here.
        try {
            service.proxyShpfile(request.getServletPath(), requestHeaders, request, response);
        } catch (HttpStatusException ex) {
            // the service's headers were copied already; the error answer is JSON
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            throw ex;
        } catch (ManagedException ex) {
            // A ManagedException is turned into a 500 carrying its message, without logging; only
            // unexpected exceptions below are logged.
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    @GetMapping(value = "/export/{language}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Retrieve supperted export formats list", summary = "Retrieve export formats list", operationId = "export-formats", tags = { "api" })
    @ApiResponse(responseCode = "200", description = "Formats and their labels table")
    public Set<Map.Entry<String, String>> getExportTypes(
            @Schema(description = "Language code") @PathVariable String language) {
        // A LinkedHashMap keeps the order of getExportFormats(), keyed by enum name; if a name
        // repeats, the merge function keeps the later label. For example, formats A and B give the
        // entries A=label of A and B=label of B.
        return service.getExportFormats().stream().collect(Collectors.toMap(
                OGRService.OGRExportType::name, exportType -> translate(exportType, language), (x, y) -> y,
                LinkedHashMap::new)).entrySet();
    }

    protected String translate(OGRService.OGRExportType type, String language) {
        // The dictionary key is built as "components.export.<NAME>.label" from the enum name.
        String name = dictionary.translate(CommonUtils.concatenate("components.export.", type.name(), ".label"),
                language);
        // A translation that begins with "export." is not used as a label; the type's typeName()
        // is returned in its place.
        return name.startsWith("export.") ? type.typeName() : name;
    }

    @PostMapping(value = "/export", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(description = "Features export request endpoint", operationId = "export", tags = "api", summary = "Export request")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", content = @Content(mediaType = "*/*"), description = "Export download file"),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
            @ApiResponse(responseCode = "404", description = "Unknown application or layer", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content) })
    public void export(
            @Schema(description = "Request object in json", name = "json", implementation = OGRExportRequest.class) @RequestParam String json,
            HttpServletRequest httpRequest, HttpServletResponse response) throws HttpStatusException {
        // Stays null when parsing fails, since the IOException is only logged; the null check
        // below then turns it into a 400.
        OGRExportRequest exportRequest = null;
        try {
            exportRequest = mapper.readValue(json, OGRExportRequest.class);
        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
        }

        if (exportRequest == null) {
            throw new HttpStatusException(HttpStatus.BAD_REQUEST, INVALID_WFS_QUERY);
        }

        // The type must equal a format's name() exactly, because equals is case-sensitive.
        String type = exportRequest.type();

        if (service.getExportFormats().stream().noneMatch(format -> format.name().equals(type))) {
            throw new HttpStatusException(HttpStatus.BAD_REQUEST, INVALID_FORMAT);
        }

        // The result only decides whether the session is handed to the WFS fetch below; it does
        // not stop the request.
        boolean authorized = authorizer.authorizeLayer(exportRequest.layer());
        // getSession(false) gives null when no session exists, and that null also goes to the
        // layer lookup in validateAndGet.
        HttpSession httpSession = httpRequest.getSession(false);
        // Throws 403 unless the layer, its WFS section and an export section with non-blank href
        // and name are all present.
        Map<String, Object> export = validateAndGet(exportRequest, httpSession);
        // The query's typeName must match the configured export name; maxCount and fields come
        // from the same export map and are cast as read.
        String wfsRequest = validateWfs(exportRequest.wfsRequest(), (String) export.get("name"),
                (Integer) export.get("maxCount"), (String) export.get("fields"));
        try {
            // A fresh directory under the configured temp path, prefixed "export", holds the
            // downloaded WFS data.
            Path temp = Files.createTempDirectory(tempFiles.getTempPath(), "export");
            // Only an authorized layer sends the session along; otherwise the fetch gets null.
            Path result = exportService.getWfsData((String) export.get("href"), wfsRequest,
                    authorized ? httpSession : null, temp);

            Map<String, Object> app = provider.readRawApplicationConfiguration(exportRequest.application(), null);
            // Copies the export settings so bbox can be added without changing the map returned by
            // validateAndGet.
            HashMap<String, Object> params = new HashMap<>(export);
            params.put("bbox", getBbox(app));

            Path file = exportService.getExportedFeatures(params, result, type, getSrs(app));

            // The conversion returns null when it produced no file, and this is reported as a 500
            // "GDAL error".
            if (file == null) {
                logger.error("GDAL error - not converted file!");
                throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "GDAL error");
            }

            String filename = service.getExportFileName(type, export.get("name").toString());

            // A '%' in the name is taken to mean it is already percent-encoded, so the filename*
            // form with utf-8 is used; for example "a%20b.zip" gives filename*=utf-8''a%20b.zip.
            if (filename.indexOf('%') >= 0) {
                response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=utf-8''" + filename);
            } else {
                response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + filename);
            }
            // Headers and content type are set before the body is written, since writing can
            // commit the response.
            response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
            try (OutputStream out = response.getOutputStream()) {
                Files.copy(file, out);
            }
        } catch (HttpStatusException ex) {
            // Re-thrown as is, so a status raised inside the try (such as the GDAL 500) is not
            // wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    // If the application has no "bbox", the lookup follows "coreAppId" to that application's
    // configuration, recursively, and gives null when neither exists; for example [21.5, 57.5,
    // 28.2, 59.7] becomes "21.5,57.5,28.2,59.7".
    protected String getBbox(Map<String, Object> app) throws HttpStatusException {
        List<Object> bbox = (List<Object>) app.get("bbox");
        if (bbox == null) {
            String appid = (String) app.get("coreAppId");
            return appid != null ? getBbox(provider.readRawApplicationConfiguration(appid, null)) : null;
        }
        return bbox.stream().map(Object::toString).collect(Collectors.joining(","));
    }

    // Uses the same coreAppId fallback as getBbox, then keeps only the text after the first colon:
    // "EPSG:3301" gives "3301", and a value without a colon is returned whole, because indexOf
    // gives -1 and substring(0) follows.
    protected String getSrs(Map<String, Object> app) throws HttpStatusException {
        String epsg = (String) app.get("projection");
        if (epsg == null) {
            String appid = (String) app.get("coreAppId");
            return appid != null ? getSrs(provider.readRawApplicationConfiguration(appid, null)) : null;
        }
        return epsg.substring(epsg.indexOf(':') + 1);
    }

    // Accepts only XML whose root has a version attribute and exactly one Query child with a
    // non-blank typeName. That typeName must equal featureName or end with ":" plus featureName,
    // so for featureName "roads" the name "ns:roads" passes and "ns:mainroads" fails. Any
    // violation throws Http404Exception with INVALID_WFS_QUERY; otherwise the document is
    // rewritten and serialized.
    protected static String validateWfs(String wfs, String featureName, Integer maxCount, String fields)
            throws HttpStatusException {
        Document document;
        try {
            // reader with external entities and DTD loading disabled
            SAXReader reader = SAXReader.createDefault();
            document = reader.read(new StringReader(wfs));
        } catch (DocumentException ex) {
            throw new Http404Exception(INVALID_WFS_QUERY);
        }
        Element root = document.getRootElement();
        Attribute version = root.attribute("version");
        if (version == null) {
            throw new Http404Exception(INVALID_WFS_QUERY);
        }
        Iterator<Element> queries = root.elementIterator("Query");
        if (!queries.hasNext()) {
            throw new Http404Exception(INVALID_WFS_QUERY);
        }
        Element query = queries.next();
        if (queries.hasNext()) {
            throw new Http404Exception(INVALID_WFS_QUERY);
        }

        Attribute typeName = query.attribute("typeName");
        if (typeName == null || StringUtils.isBlank(typeName.getValue())) {
            throw new Http404Exception(INVALID_WFS_QUERY);
        }

        String name = typeName.getValue();
        if (!(featureName.equals(name) || name.endsWith(":" + featureName))) {
            throw new Http404Exception(INVALID_WFS_QUERY);
        }

        // set max features
        if (version.getValue().startsWith("1")) {
            root.addAttribute("maxFeatures", (maxCount == null ? Integer.valueOf(100) : maxCount).toString());
        } else {
            root.addAttribute("count", (maxCount == null ? Integer.valueOf(100) : maxCount).toString());
        }

        // set properties (fields) list
        if (StringUtils.isNotBlank(fields)) {
            String[] list = CommonUtils.split(fields, ',');

            // Existing PropertyName elements are gathered first and removed after iteration, not
            // while the iterator is live.
            Iterator<Element> propertyNames = query.elementIterator("PropertyName");
            if (propertyNames.hasNext()) {
                List<Element> remove = new ArrayList<>();
                propertyNames.forEachRemaining(remove::add);
                remove.forEach(query::remove);
            }
            // The new elements take the Query's namespace and go at the end of Query; for example
            // fields "id,name" add two PropertyName elements, id and name.
            QName qname = DocumentHelper.createQName("PropertyName", query.getNamespace());
            Arrays.stream(list).forEach(field -> {
                Element prop = DocumentHelper.createElement(qname);
                prop.setText(field);
                query.add(prop);
            });
        }

        return document.asXML();
    }

    // Resolves the layer through the provider for the given session (which may be null) and
    // returns the layer's own WFS export map, not a copy, after checking its href and name.
    protected Map<String, Object> validateAndGet(OGRExportRequest request, HttpSession httpSession)
            throws HttpStatusException {

        Map<String, Object> layer = provider.getFilteredFatLayer(request.layer(), httpSession);
        if (layer == null) {
            throw new Http403Exception();
        }

        Map<String, Object> wfs = (Map<String, Object>) layer.get("WFS");
        if (wfs == null) {
            throw new Http403Exception();
        }

        Map<String, Object> export = (Map<String, Object>) wfs.get("export");
        if (export == null || StringUtils.isBlank((String) export.get("href"))
                || StringUtils.isBlank((String) export.get("name"))) {
            throw new Http403Exception();
        }

        return export;
    }

}
