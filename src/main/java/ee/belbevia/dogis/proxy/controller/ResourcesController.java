/*
 * Serves read-only lists under /resources: application names from the configuration, layer names
 * taken as the keys of the configuration's layer map, and a combined label list. The label list
 * wraps each application and then each layer in a DictionaryModel. It fills each item's
 * per-language translations through DictionaryService, trying every language that DogisUtils
 * reports.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.proxy.model.DictionaryModel;
import ee.belbevia.dogis.proxy.service.DictionaryService;
import ee.belbevia.dogis.utils.DogisUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/resources")
public class ResourcesController {
	/**
	 * Key parts passed to each DictionaryModel; APP_NAME_KEY, LAYER_NAME_KEY and LABEL_KEY also
	 * build the key string that marks a missing translation.
	 */
	public static final String APPLICATION_KEY = "application";
	public static final String LAYER_KEY = "layer";
	public static final String LAYER_NAME_KEY = "layer-name";
	public static final String APP_NAME_KEY = "name";
	public static final String LABEL_KEY = "label";

	private final ConfigurationManager configuration;
	private final DictionaryService dictionary;
	private final DogisUtils utils;

	protected ResourcesController(ConfigurationManager configuration, DictionaryService dictionary, DogisUtils utils) {
		this.configuration = configuration;
		this.dictionary = dictionary;
		this.utils = utils;
	}

	@GetMapping("/applications")
	@Operation(
			summary = "Retrieve applications list",
			description = "Retrieve map applications list",
			operationId = "rs-apps",
			tags = "api")
	@ApiResponse(
			responseCode = "200",
			description = "Applications list")
	public List<String> getApplicationsList() {
		return configuration.getApplicationsList();
	}

	@GetMapping("/layers")
	@Operation(
			description = "Retrieve map layers list",
			summary = "Retrieve layers list",
			operationId = "layers",
			tags = "api")
	@ApiResponse(
			responseCode = "200",
			description = "Layers list")
	public List<String> getLayers() {
		// Layer order follows the iteration order of the map that getFatLayerList returns.
		return configuration.getFatLayerList().keySet().stream().toList();
	}

	@GetMapping("/labels")
	@Operation(
			description = "Retrieve map applications and layers labels in all supported languages",
			summary = "Retrieve applications and layers labels",
			operationId = "labels",
			tags = "api")
	@ApiResponse(
			responseCode = "200",
			description = "Labels list")
	public List<DictionaryModel> getLabels() {
		// Both lists come from the endpoint methods called directly, so the labels cover exactly
		// what /applications and /layers return.
		List<String> apps = getApplicationsList();
		Stream<DictionaryModel> appNames = apps.stream()
				.map(app -> new DictionaryModel(APPLICATION_KEY, app, APP_NAME_KEY, LABEL_KEY))
				.map(this::translateApp);
		List<String> layers = getLayers();
		Stream<DictionaryModel> layerNames = layers.stream()
				.map(layer -> new DictionaryModel(LAYER_KEY, layer, LAYER_NAME_KEY, LABEL_KEY))
				.map(this::translateLayer);
		// The streams are lazy, so the dictionary lookups run here, and applications come before
		// layers in the result.
		return Stream.concat(appNames, layerNames).toList();
	}

	/**
	 * Collects one label per language in the order getLanguages gives; when no language yields a
	 * usable label, setTranslate is never called and the item comes back unchanged.
	 */
	protected DictionaryModel translateLayer(DictionaryModel item) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (String lang : utils.getLanguages()) {
			String value = dictionary.getLayerName(item.entity(), lang);
			// A value equal to the composed key, e.g. "roads.layer-name.label" when entity() is
			// "roads", counts as no translation and is left out; a null value is not equal to it
			// and is kept.
			if (!"%s.%s.%s".formatted(item.entity(), LAYER_NAME_KEY, LABEL_KEY).equals(value)) map.put(lang, value);
		}
		if (!map.isEmpty()) item.setTranslate(map);
		return item;
	}

	protected DictionaryModel translateApp(DictionaryModel item) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (String lang : utils.getLanguages()) {
			String value = dictionary.getApplicationName(item.entity(), lang);
			// Same rule as translateLayer with the application key parts, e.g. "demo.name.label"
			// for entity "demo".
			if (!"%s.%s.%s".formatted(item.entity(), APP_NAME_KEY, LABEL_KEY).equals(value)) map.put(lang, value);
		}
		if (!map.isEmpty()) item.setTranslate(map);
		return item;
	}

}
