/*
 * Returns translated labels for applications and layers. getDictionary checks the language against
 * a set read once at construction. It translates the requested keys through DictionaryProvider and
 * overlays the application's own properties from ConfigurationManager. The name and title getters
 * build a dictionary key from fixed prefixes and suffixes around an id and translate that single
 * key.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.dictionary.DictionaryProvider;
import ee.belbevia.dogis.dictionary.DictionaryTranslated;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.DogisUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DictionaryService {

    public final static String ALL_LANGUAGES_KEY = "all-languages";
    public final static String WRONGLANGUAGE = "Unsupported language";

    public final static String LABEL_KEY = ".label";

    protected final static String APPLICATION_KEY = "application.";
    protected final static String LAYER_KEY = "layer.";

    protected final static String LAYER_NAME_KEY = ".layer-name";
    protected final static String APP_NAME_KEY = ".name";
    protected final static String TITLE_KEY = ".title";
    protected final static String META_NAME_KEY = ".layer-metainfo";

    private final Logger logger = LoggerFactory.getLogger(DictionaryService.class);

    private final ConfigurationManager provider;
    private final DictionaryProvider dictionary;

    // cached languages
    private final Set<String> langs;

    protected DictionaryService(ConfigurationManager provider, DictionaryProvider dictionary, DogisUtils utils) {
        this.provider = provider;
        this.dictionary = dictionary;
        this.langs = utils.getLanguages();
    }

    public List<DictionaryTranslated> getDictionary(String appid, String language, String[] keys) throws IOException {
        // An unknown language fails with Http404Exception before any translation is done.
        if (!langs.contains(language)) {
            throw new Http404Exception(WRONGLANGUAGE);
        }
        List<DictionaryTranslated> tree = dictionary.translate(keys, language);
        try {
            Properties props = provider.getAppDictionary(appid, language);
            // With no application entries, the shared translation is returned in the provider's
            // order.
            if (props.isEmpty()) return tree;
            List<DictionaryTranslated> add = props.entrySet().stream().map(
                    entry -> new DictionaryTranslated(entry.getKey().toString(), entry.getValue().toString())).toList();
            // Each entry equal to an application entry is removed before all application entries
            // are added, so the application's instance wins. The result follows HashSet iteration
            // order, not the order of keys.
            HashSet<DictionaryTranslated> merge = new HashSet<>(tree);
            add.stream().forEach(merge::remove);
            merge.addAll(add);
            return merge.stream().toList();
        } catch (IOException ex) {
            // A failure reading the application dictionary is only logged, and the shared
            // translation is returned.
            logger.error(ex.getMessage(), ex);
        }
        return tree;
    }

    public String getLayerMeta(String layer, String language) {
        // Built from the parts "layer.", the layer id, ".layer-metainfo" and ".label"; the getters
        // below differ only in prefix and suffixes.
        String key = CommonUtils.concatenate(LAYER_KEY, layer, META_NAME_KEY, LABEL_KEY);
        return translateKey(language, key);
    }

    public String getLayerTitle(String layer, String language) {
        String key = CommonUtils.concatenate(LAYER_KEY, layer, LAYER_NAME_KEY, TITLE_KEY);
        return translateKey(language, key);
    }

    public String getLayerName(String layer, String language) {
        String key = CommonUtils.concatenate(LAYER_KEY, layer, LAYER_NAME_KEY, LABEL_KEY);
        return translateKey(language, key);
    }

    public String getApplicationName(String appid, String language) {
        String key = CommonUtils.concatenate(APPLICATION_KEY, appid, APP_NAME_KEY, LABEL_KEY);
        return translateKey(language, key);
    }

    public String getApplicationTitle(String appid, String language) {
        String key = CommonUtils.concatenate(APPLICATION_KEY, appid, APP_NAME_KEY, TITLE_KEY);
        return translateKey(language, key);
    }

    protected String translateKey(String language, String key) {
        return dictionary.translate(key, language);
    }

}
