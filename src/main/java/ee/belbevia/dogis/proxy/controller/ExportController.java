/*
 * Handles POST /export: parses the JSON request, checks the layer's export settings, restricts the
 * client's WFS query, fetches the features and streams the converted file back as a download.
 * Authorizing the application decides only whether the session goes to the WFS fetch. Layer access
 * is checked separately through the configuration service with the same session. validateWfs
 * parses the query XML without DOCTYPE, requires exactly one Query for the configured feature
 * type, caps the count and replaces requested properties with the configured fields. Bad JSON or
 * XML gives 404, missing layer or export settings 403, other failures 500.
 */
package ee.belbevia.dogis.proxy.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthorizer;
import ee.belbevia.dogis.proxy.model.ExportRequest;
import ee.belbevia.dogis.proxy.service.ConfigurationService;
import ee.belbevia.dogis.proxy.service.ExportService;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.xml.sax.SAXException;

/**
 * Download service for exported features list.
 * Does credential fetches and valid application search.
 * Request for WFS and pass result for exporter.
 * Exporter needs definition of export parameters and type of export.
 * Configuration service is used as data provider for export parameters.
 */
@RestController
@ConditionalOnBean(ExportService.class)
public class ExportController {
    private static final String INVALID_WFS_QUERY = "Invalid wfs query";

    private final Logger logger = LoggerFactory.getLogger(ExportController.class);
    private final ProxyAuthorizer authorizer;
    private final ExportService exporter;
    private final ConfigurationService provider;
    /**
     * Prefix for download names: the current date as yyyyMMdd followed by a hyphen.
     */
    private final DateTimeFormatter namer;
    private final ObjectMapper mapper;

    public ExportController(ProxyAuthorizer authorizer, ExportService export, ConfigurationService provider, ObjectMapper mapper) {
        this.authorizer = authorizer;
        this.provider = provider;
        this.exporter = export;
        this.mapper = mapper;
        namer = DateTimeFormatter.ofPattern("yyyyMMdd-");
    }

    /**
     * Exported features file download
     *
     * @param request    Export request
     * @param httpRequest HTTP request
     * @param response   HTTP response
     * @throws HttpStatusException WFS Access forbidden or invalid configuration usage
     */
    @PostMapping(value = "/export", produces = MediaType.APPLICATION_JSON_VALUE)
    public void export(@RequestParam("json") String request, HttpServletRequest httpRequest, HttpServletResponse response)
        throws HttpStatusException {
        ExportRequest exportRequest = null;
        try {
            // A JSON parse failure is only logged; the null check below turns it into a 404.
            exportRequest = mapper.readValue(request, ExportRequest.class);
        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
        }
        if (exportRequest == null)
            throw new Http404Exception(INVALID_WFS_QUERY);
        // getSession(false) never creates a session, so callers without one pass null to the
        // authorizer and the layer lookup.
        HttpSession httpSession = httpRequest.getSession(false);
        boolean authorized = authorizer.authorizeApplication(exportRequest.getApplication());
        // Runs before any WFS call, so an unknown or non-exportable layer fails with 403 without
        // contacting the service.
        Map<String, Object> export = validateAndGet(exportRequest, httpSession);

        // Validate WFS
        String wfsRequest = validateWfs(exportRequest.getWfsRequest(),
            (String) export.get("name"),
            (Integer) export.get("maxCount"),
            (String) export.get("fields")
        );
        try {
            // When the application is not authorized, the session is withheld from the fetch.
            Path result = exporter.getWfsData((String) export.get("href"), wfsRequest, authorized ? httpSession : null);

            // convert WFS result to exported features file
            Path file = exporter.getExportedFeatures(export, result, exportRequest.getType(), "3301");
            String date = LocalDateTime.now().format(namer);
            String extension = "";
            // KML is delivered as .kmz and XLSX as .xlsx. Every other type gets _<type>.zip, e.g.
            // a type named X would give _x.zip.
            switch (exportRequest.getType()) {
            case KML:
                extension += ".kmz";
                break;
            case XLSX:
                extension += "." + exportRequest.getType().name().toLowerCase();
                break;

            default:
                extension += "_" + exportRequest.getType().name().toLowerCase() + ".zip";
                break;
            }
            // The layer name is URL-encoded; e.g. "Roads" stays plain, while "Tänavad" becomes
            // T%C3%A4navad, so the extended filename* form with a UTF-8 charset is chosen.
            String filename = date + URLEncoder.encode(export.get("name").toString(), "UTF-8") + extension;
            if (filename.indexOf('%') >= 0)
                response.setHeader("Content-Disposition", "attachment; filename*=utf-8''" + filename);
            else
                response.setHeader("Content-Disposition", "attachment; filename=" + filename);
            // Content cache is explicitly prohibited
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control", "must-revalidate");
            response.setHeader("Pragma", "no-cache");

            // download
            response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
            // The whole file is copied to the response stream, which is closed afterwards; all
            // headers must be set before this point.
            try (OutputStream out = response.getOutputStream()) {
                Files.copy(file, out);
            }
        } catch (HttpStatusException ex) {
            // Status exceptions keep their own code; anything else is logged and becomes a 500
            // carrying its message.
            throw ex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);

            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    /**
     * Works on the parsed query and returns it serialized again. Every rejection is a 404 with the
     * same message, so a caller cannot tell which check failed. Versions starting with 1 get
     * maxFeatures and others get count, set to maxCount or to 100 when it is null. Either
     * attribute overwrites any value the client sent.
     */
    static String validateWfs(String wfs, String featureName, Integer maxCount, String fields) throws HttpStatusException {
        Document document;
        try {
            // DOCTYPE declarations are refused to prevent external entity resolution
            SAXReader reader = new SAXReader();
            // With this feature set, any DOCTYPE makes read throw, which the catch below reports
            // as an invalid query.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = reader.read(new StringReader(wfs));
        } catch (DocumentException | SAXException ex) {
            // Invalid XML
            throw new Http404Exception(INVALID_WFS_QUERY);
        }
        Element root = document.getRootElement();
        Attribute version = root.attribute("version");
        // Fail only if version is not found
        if (version == null)
            throw new Http404Exception(INVALID_WFS_QUERY);

        // Only one query element
        Iterator<Element> queries = root.elementIterator("Query");
        if (!queries.hasNext())
            throw new Http404Exception(INVALID_WFS_QUERY);
        Element query = queries.next();
        // maximal 1 Query
        if (queries.hasNext())
            throw new Http404Exception(INVALID_WFS_QUERY);

        // Typename verification // namespace Query
        Attribute typeName = query.attribute("typeName");
        if (typeName == null || StringUtils.isBlank(typeName.getValue()))
            throw new Http404Exception(INVALID_WFS_QUERY);
        String name = typeName.getValue();
        // Matches an exact name or any prefixed form, e.g. for feature "parcels" both parcels and
        // ns:parcels pass, while myparcels does not.
        if (!featureName.equals(name) && !name.endsWith(":" + featureName))
            throw new Http404Exception(INVALID_WFS_QUERY);

        // add count restriction
        if (version.getValue().startsWith("1"))
            root.addAttribute("maxFeatures", (maxCount == null ? Integer.valueOf(100) : maxCount).toString());
        else
            root.addAttribute("count", (maxCount == null ? Integer.valueOf(100) : maxCount).toString());

        // Fields restriction
        if (StringUtils.isNotBlank(fields)) {
            // The configured comma-separated field names each become one PropertyName element.
            String[] list = CommonUtils.split(fields, ',');

            Iterator<Element> propertyNames = query.elementIterator("PropertyName");
            if (propertyNames.hasNext()) {
                // Matches are copied to a list before removal, since removing elements while the
                // iterator walks the live content could fail.
                List<Element> remove = new ArrayList<>();
                propertyNames.forEachRemaining(remove::add);
                remove.forEach(query::remove);
            }
            // New elements reuse the Query element's namespace so they match the surrounding WFS
            // markup.
            QName qname = DocumentHelper.createQName("PropertyName", query.getNamespace());
            Arrays.stream(list).forEach(field -> {
                Element prop = DocumentHelper.createElement(qname);
                prop.setText(field);
                query.add(prop);
            });
        }
        return document.asXML();
    }

    /**
     * Walks layer, then WFS, then export in the map from getFilteredFatLayer, which takes the
     * session into account. A missing level, or a blank href or name in export, gives 403.
     */
    private Map<String, Object> validateAndGet(ExportRequest request, HttpSession httpSession) throws HttpStatusException {
        // WFS has access restrictions is layer public or does user have credentials
        Map<String, Object> layer = provider.getFilteredFatLayer(request.getLayer(), httpSession);
        if (layer == null)
            throw new Http403Exception();
        @SuppressWarnings("unchecked")
        Map<String, Object> wfs = (Map<String, Object>) layer.get("WFS");
        if (wfs == null)
            throw new Http403Exception();
        // feature may not be editable, but it can be exportable
        @SuppressWarnings("unchecked")
        Map<String, Object> export = (Map<String, Object>) wfs.get("export");
        if (export == null || StringUtils.isBlank((String) export.get("href")) || StringUtils.isBlank((String) export.get("name")))
            throw new Http403Exception();

        // The returned map also supplies maxCount, fields and the parameters passed on to the
        // exporter.
        return export;
    }

}
