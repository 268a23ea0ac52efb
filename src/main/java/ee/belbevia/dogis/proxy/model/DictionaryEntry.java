/*
 * Pairs a translation with a key that is lowercased at construction, using the default locale.
 * Ordering, equality and hashing use only that key, so ("Road", "A") and ("road", "B") are equal
 * and sort together. A null key throws NullPointerException in the constructor.
 */
package ee.belbevia.dogis.proxy.model;

import java.io.Serializable;
import java.util.Objects;

public class DictionaryEntry implements Comparable<DictionaryEntry>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String translate;
	private final String lowerKey;

	public DictionaryEntry(String key, String translate) {
		this.translate = translate;
		this.lowerKey = key.toLowerCase();
	}

	public String getKey() {
		return lowerKey;
	}

	public String getTranslate() {
		return translate;
	}

	@Override
	public int compareTo(DictionaryEntry other) {
		return lowerKey.compareTo(other.lowerKey);
	}

	@Override
	public int hashCode() {
		return lowerKey.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DictionaryEntry))
			return false;
		return Objects.equals(lowerKey, ((DictionaryEntry) obj).lowerKey);
	}
}
