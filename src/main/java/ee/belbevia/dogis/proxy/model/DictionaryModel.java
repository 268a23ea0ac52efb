/*
 * Carries one dictionary term (category, entity, property and telos) with a map from language to
 * translation. Which constructor builds the record decides whether setTranslate can later add
 * languages to that map.
 */
package ee.belbevia.dogis.proxy.model;

import ee.belbevia.dogis.dictionary.DictionaryEntry;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dictionary phrase unit.
 *
 * @param category  concept category
 * @param entity    entity name
 * @param property  property name
 * @param telos     entity telos as formal name
 * @param translate language table
 */
@Schema(description = "Dictionary phraze unit", name = "DictionaryUnit")
public record DictionaryModel(
        @Schema(description = "Category name")
        String category,
        @Schema(description = "Entity name")
        String entity,
        @Schema(description = "Property name")
        String property,
        @Schema(description = "Telos name")
        String telos,
        @Schema(description = "Language and translation table")
        Map<String, String> translate) {

    public DictionaryModel(String category, String entity, String property, String telos) {

        // Starts with an empty mutable LinkedHashMap, so setTranslate can add entries and
        // iteration keeps insertion order.
        this(category, entity, property, telos, new LinkedHashMap<>());
    }

    public DictionaryModel(String category, String entity, String property, String telos, String language,
                           String translation) {

        // Map.of gives an immutable one-entry map and rejects null keys or values; calling
        // setTranslate on such an instance throws UnsupportedOperationException.
        this(category, entity, property, telos, Map.of(language, translation));
    }

    public DictionaryModel(DictionaryEntry data) {

        // Builds the same immutable one-entry map from the entry's language and translated text.
        this(data.category(), data.entity(), data.property(), data.telos(), Map.of(data.language(), data.translated()));
    }

    public void setTranslate(Map<String, String> translate) {

        // Merges into the existing map because the record component itself cannot be reassigned; a
        // language already present is overwritten by the new value.
        this.translate.putAll(translate);
    }


}
