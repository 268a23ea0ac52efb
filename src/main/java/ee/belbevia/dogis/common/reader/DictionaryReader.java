package ee.belbevia.dogis.common.reader;

import ee.belbevia.dogis.exception.HttpStatusException;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Dictionary.
 *
 */
public interface DictionaryReader {

  /**
   * Translated fields dictionary.
   * 
   * @param fields input
   * @return translated
   */
  Set<Pair<String, String>> translate(String[] fields, String lang) throws HttpStatusException;

  /**
   * Translate key.
   * 
   * @param key input
   * @return translated
   */
  String translate(String key, String lang);

}
