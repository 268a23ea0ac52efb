/*
 * Translates dotted keys into one language, singly or in batches, and clears cached translations.
 */
package ee.belbevia.dogis.dictionary;

import ee.belbevia.dogis.exception.HttpStatusException;

import java.util.List;

public interface DictionaryProvider {

    List<DictionaryTranslated> translate(String[] keys, String language) throws HttpStatusException;

    String translate(String key, String language);

    void clearCache();
}
