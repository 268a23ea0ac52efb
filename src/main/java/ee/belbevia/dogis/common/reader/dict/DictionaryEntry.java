/*
 * One translation: a language, a dotted key of the form category.entity.property.telos, and an
 * optional translated text. Equality, hash code and ordering use only language and key, so two
 * entries that differ only in text count as the same. Sorted sets order entries by key and then by
 * language. The part getters slice the key at its dots and expect four parts.
 */
package ee.belbevia.dogis.common.reader.dict;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import ee.belbevia.dogis.utils.CommonUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * Translation unit.
 *
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DictionaryEntry implements Serializable, Comparable<DictionaryEntry> {

  private static final long serialVersionUID = 1L;

  @JsonProperty
  private String language;

  @JsonProperty
  private String key;

  @JsonProperty
  private String translated;

  public static Comparator<DictionaryEntry> comparingByKey() {
    // The intersection cast makes the lambda serializable, so a TreeSet built with this comparator
    // can be serialized together with its entries.
    return (Comparator<DictionaryEntry> & Serializable)
        (c1, c2) -> c1.compareTo(c2);
  }

  /**
   * Otsing keys.
   *
   * @param language
   *          lang
   * @param category
   *          kategoty
   * @param entity
   *          entity
   * @param property
   *          property
   * @param telos
   *          value-key
   * @param value value
   * @return DictionaryEntry
   */
  public static DictionaryEntry of(
      String language,
      String category,
      String entity,
      String property,
      String telos,
      String value) {
    return of(language,
        CommonUtils.concatenate(new CharSequence[] {category, ".", entity, ".", property, ".", telos}),
        value);
  }

  public static DictionaryEntry of(String language, String key, String translate) {
    DictionaryEntry dic = new DictionaryEntry();
    dic.language = language;
    dic.translated = translate;
    dic.key = key;
    return dic;
  }

  public String getKey() {
    return key;
  }

  public String getLanguage() {
    return language;
  }

  public String getTranslate() {
    // Without a translation, the key minus its first part is shown: "a.b.c.d" yields "b.c.d".
    return translated == null ? key.substring(key.indexOf('.') + 1) : translated;
  }

  public String getCategory() {
    return key.substring(0, key.indexOf('.'));
  }

  public String getEntity() {
    int pos = key.indexOf('.') + 1;
    return key.substring(pos, key.indexOf('.', pos));
  }

  public String getProperty() {
    int pos = key.indexOf('.') + 1;
    // Takes the text between the second dot and the last dot: "a.b.c.d" gives "c", and "a.b.c.d.e"
    // gives "c.d".
    return key.substring(key.indexOf('.', pos) + 1, key.lastIndexOf('.'));
  }

  public String getTelos() {
    return key.substring(key.lastIndexOf('.') + 1);
  }

  @Override
  public int compareTo(DictionaryEntry co) {
    boolean le = Objects.equals(language, co.language);
    boolean ke = Objects.equals(key, co.key);
    if (le && ke) {
      return 0;
    }
    // Languages are compared only when the keys match, so ordering is by key first.
    return ke
        ? language.compareTo(co.language)
        : key.compareTo(co.key);
  }

  @Override
  public int hashCode() {
    return Objects.hash(language, key);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    DictionaryEntry co = (DictionaryEntry) obj;
    return Objects.equals(language, co.language) && Objects.equals(key, co.key);
  }

}
