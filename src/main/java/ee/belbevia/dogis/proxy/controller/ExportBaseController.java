/*
 * Serves GET /export/{language}, listing the export formats that ExportService offers as pairs of
 * enum name and a label translated into the given language.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.dictionary.DictionaryProvider;
import ee.belbevia.dogis.proxy.export.ExportType;
import ee.belbevia.dogis.proxy.service.ExportService;
import ee.belbevia.dogis.utils.CommonUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/export")
@ConditionalOnBean(ExportService.class)
public class ExportBaseController {
    private final DictionaryProvider dictionary;
    private final ExportService export;

    public ExportBaseController(DictionaryProvider dictionary, ExportService export) {
        this.dictionary = dictionary;
        this.export = export;
    }

    /**
     * Get list of supported export formats
     *
     * @param language Locale of user
     * @return Localized list of formats
     */
    @GetMapping(value = "/{language}", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<Pair<String, String>> getExportTypes(@PathVariable("language") String language) {

        // Format order follows the array returned by getExportFormats.
        return Arrays.stream(export.getExportFormats()).map(em -> Pair.of(em.name(), translate(em, language))).toList();
    }

    protected String translate(ExportType type, String language) {
        // The dictionary key is built from the enum name, e.g. KML gives
        // components.export.KML.label.
        String name = dictionary.translate(CommonUtils.concatenate("components.export.", type.name(), ".label"), language);

        // A result starting with "export." is taken as untranslated and replaced by the enum's
        // toString, so such a text never appears as a label.
        return name.startsWith("export.") ? type.toString() : name;
    }
}
