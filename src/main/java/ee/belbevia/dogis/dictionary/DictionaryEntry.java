/*
 * Holds one translation, identified by a language and a four-part dotted key
 * category.entity.property.telos. The six-argument constructor builds that key from its parts, and
 * the accessors split it back on the dots. Ordering and equality use language and key only, so two
 * entries that differ only in translated text count as the same.
 */
package ee.belbevia.dogis.dictionary;

import ee.belbevia.dogis.utils.CommonUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

public record DictionaryEntry(String language, String key, String translated) implements Serializable, Comparable<DictionaryEntry> {

    public DictionaryEntry(String language, String category, String entity, String property, String telos, String value) {
        this(language, CommonUtils.concatenate(category, ".", entity, ".", property, ".", telos), value);
    }

    public static Comparator<DictionaryEntry> comparingByKey() {
        return (Comparator<DictionaryEntry> & Serializable) DictionaryEntry::compareTo;
    }


    public String translated() {
        // A missing translation falls back to the key without its first part; for example,
        // layer.road.name.label gives road.name.label.
        return translated == null ? key.substring(key.indexOf('.') + 1) : translated;
    }

    public String category() {
        return key.substring(0, key.indexOf('.'));
    }

    public String entity() {
        int pos = key.indexOf('.') + 1;
        return key.substring(pos, key.indexOf('.', pos));
    }

    public String property() {
        int pos = key.indexOf('.') + 1;
        return key.substring(key.indexOf('.', pos) + 1, key.lastIndexOf('.'));
    }

    public String telos() {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /**
     * Sorting of dictionary book. First sorting is by language, when equal then by key.
     */
    @Override
    public int compareTo(final DictionaryEntry co) {
        if (language.equals(co.language)) {
            return key.equals(co.key) ? 0 : key.compareTo(co.key);
        } else {
            return language.compareTo(co.language);
        }
    }

    @Override
    public int hashCode() {
        // Every entry hashes alike, so hashed sets tell entries apart by equals alone.
        return DictionaryEntry.class.getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof DictionaryEntry is) {
            return Objects.equals(language, is.language)
                    && Objects.equals(key, is.key);
        } else {
            return false;
        }
    }
}
