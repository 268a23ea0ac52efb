/*
 * Read and write operations over dictionary phrases. A default method looks up several dotted keys
 * and returns each one with one translation per requested language.
 */
package ee.belbevia.dogis.admin.service;

import ee.belbevia.dogis.admin.model.DictionaryModel;
import ee.belbevia.dogis.utils.CommonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface DictionaryService {

	DictionaryModel getTranslates(String category, String entity, String property, String telos);

	List<DictionaryModel> getLabels(String category, String entity, String[] property, String telos, String currentLang);

	List<DictionaryModel> getLabels(String category, String[] entity, String property, String telos, String currentLang);

	void saveNewOne(String category, String entity, String property, String telos, String currentLang);

	String translateOne(String category, String entity, String property, String telos, String currentLang);

	void deleteOne(String category, String entity, String property, String telos);

	void saveTranslate(DictionaryModel model);

	List<String> getCategory();

	List<String> getEntity(String category);

	List<String> getProperty(String category, String entity);

	List<String> getTelos(String category, String entity, String property);

	Object getLanguages();

	default List<DictionaryModel> translateDictionary(String[] keys, String[] languages) {
		// Each key is split on '.' and must give at least four parts, as in "cat.ent.prop.tel". A
		// key with fewer parts fails inside DictionaryModel.of.
		return Arrays.stream(keys).map(s -> CommonUtils.split(s, '.')).map(DictionaryModel::of).map(en -> {
			return en.setTranslate(Translator.translateDictionaryItem(this.getTranslates(en.getCategory(),
					en.getEntity(), en.getProperty(), en.getTelos()), languages));
		}).toList();
	}

	static class Translator {
		private Translator() {
		}

		protected static Map<String, String> translateDictionaryItem(DictionaryModel model, String[] languages) {
			// Every requested language gets an entry, with "" when no translation exists, so the
			// languages array fixes the shape of the result. A language listed twice makes toMap
			// throw IllegalStateException.
			return Arrays.stream(languages).collect(Collectors.toMap(lang -> {
				return lang;
			}, lang -> {
				// getTranslate never returns null, so a model with no translations just yields
				// empty strings.
				String val = model.getTranslate().get(lang);
				return val == null ? "" : val;
			}));
		}

	};

}
