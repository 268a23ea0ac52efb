package ee.belbevia.dogis.dictionary;

/**
 * One dictionary key with its translated text. Two entries are equal when their keys are, so a
 * set holds one translation per key.
 */
public record DictionaryTranslated(String key, String translated) {

  @Override
  public boolean equals(Object obj) {
    return obj instanceof DictionaryTranslated other && key.equals(other.key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }
}
