package ee.belbevia.dogis.proxy.config;

import ee.belbevia.dogis.dictionary.DictionaryProviderCommon;
import ee.belbevia.dogis.dictionary.DictionaryReader;

/**
 * Dictionary provider backed by the given dictionary reader.
 */
public class DictionaryContentStoreProvider extends DictionaryProviderCommon {

    /**
     * All behaviour comes from DictionaryProviderCommon; this class only supplies the reader.
     */
    public DictionaryContentStoreProvider(DictionaryReader reader) {
        super(reader);
    }

}
