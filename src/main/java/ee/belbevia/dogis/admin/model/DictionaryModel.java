/*
 * Holds one dictionary key (category, entity, property, telos) and its translations keyed by
 * language, and bean validation rejects any blank key part. The static factories build it from
 * separate parts, from a string array, or from one DictionaryEntry. The translate map is created
 * lazily on read, so callers get an empty map and never null.
 */
package ee.belbevia.dogis.admin.model;

import ee.belbevia.dogis.dictionary.DictionaryEntry;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Schema(description = "Dictionary phraze unit in all supportrd languages", name = "DictionaryUnit")
public class DictionaryModel implements Serializable{
	private static final long serialVersionUID = 1L;
	
    @NotBlank(message="Missing category")
    private String category;
    @NotBlank(message="Missing entity")
    private String entity;
    @NotBlank(message="Missing property")
    private String property;
    @NotBlank(message="Missing telos")
    private String telos;
    private Map<String, String> translate;
    
    /**
     * Only the first four elements are used. A shorter array throws
     * ArrayIndexOutOfBoundsException, and any extra elements are ignored.
     */
    public static DictionaryModel of(String[] key) {
    	return of(key[0], key[1], key[2], key[3]);
    }
        
    public static DictionaryModel of(String category, String entity, String property, String telos) {
    	DictionaryModel res = new DictionaryModel();
    	res.category = category;
    	res.entity = entity;
    	res.property = property;
    	res.telos = telos;
    	return res;
    }
    
    public static DictionaryModel of(String category, String entity, String property, String telos, String language, String translation) {
    	DictionaryModel res = of(category, entity, property, telos);
    	// A singleton map is immutable, so callers must swap it out through setTranslate before
    	// they can add more languages.
    	res.translate = Collections.singletonMap(language, translation);
    	return res;
    }

    public static DictionaryModel of(DictionaryEntry data) {
        DictionaryModel mod = of(data.category(), data.entity(), data.property(), data.telos());
        mod.translate = Collections.singletonMap(data.language(), data.translated());
    	return mod;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @return the entity
     */
    public String getEntity() {
        return entity;
    }

    /**
     * @return the property
     */
    public String getProperty() {
        return property;
    }

    /**
     * @return the telos
     */
    public String getTelos() {
        return telos;
    }

    /**
     * @return the translate
     */
    public Map<String, String> getTranslate() {
    	// A LinkedHashMap keeps the languages in the order they are added.
    	if(translate == null) {
    		translate = new LinkedHashMap<>();
    	}
        return translate;
    }

    /**
     * @param translate the translate to set
     * @return this model
     */
    public DictionaryModel setTranslate(Map<String, String> translate) {
        // Returns this so the call can be chained inside stream mappings, as translateDictionary
        // does.
        this.translate = translate;
        return this;
    }
}
