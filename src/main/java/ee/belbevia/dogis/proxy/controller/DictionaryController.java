/*
 * Translates a list of dictionary keys for one application into a requested language. The posted
 * keys go to DictionaryService with the language, which is replaced by the default locale's
 * language when DogisUtils did not list it at construction. The translations become a set of
 * key/translation pairs, written as JSON through CommonUtils.getGzipOutputstream.
 * HttpStatusException passes through unchanged, and other failures become a 500.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.dictionary.DictionaryTranslated;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.service.DictionaryService;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.DogisUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config")
public class DictionaryController {

	private final Logger logger = LoggerFactory.getLogger(DictionaryController.class);
	private final DictionaryService provider;
	private final JsonParserService serializer;
	/**
	 * Supported language codes from DogisUtils. Each request checks this set to decide whether the
	 * requested language is used as given.
	 */
	private final Set<String> langs;

	protected DictionaryController(final DictionaryService provider, final JsonParserService serializer, final DogisUtils utils) {
		this.provider = provider;
		this.serializer = serializer;
		this.langs = utils.getLanguages();
	}

	@PostMapping(value = "/dictionary/{appid}/{language}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Translates application dictionary units", summary = "Translates dictionary", operationId = "export-formats", tags = "api")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Translated key-value pairs", content = @Content(array = @ArraySchema(schema = @Schema(implementation = Map.Entry.class)))),
		@ApiResponse(responseCode = "404", description = "Unsuported language", content = @Content),
		@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public void getAppDictionaryList(
		@Schema(description = "Application ID")
		@PathVariable
		final String appid,
		@Schema(description = "Language code")
		@PathVariable
		final String language,
		@Schema(description = "List of dictionary keys to translate")
		@RequestBody
		final String[] keys,
		final HttpServletRequest request,
		final HttpServletResponse response
	) throws HttpStatusException {
		try {
			// An unknown language does not fail here, because getDictionary falls back to the
			// default language.
			final Set<Map.Entry<String, String>> dict = getDictionary(appid, language, keys);
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			try (final OutputStream gout = CommonUtils.getGzipOutputstream(request, response, response.getOutputStream())) {
				// Serialized with the shared ObjectMapper straight into the response stream, which
				// try-with-resources closes.
				serializer.getObjectMapper().writeValue(gout, dict);
			}
		} catch (final HttpStatusException ex) {
			// Rethrown unchanged so that a status chosen by the service keeps its code instead of
			// becoming a 500.
			throw ex;
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	/**
	 * Returns each translated key paired with its translation. For example, a language "xx" that
	 * is not in langs is replaced by the default locale's language before the lookup.
	 * Collectors.toMap throws IllegalStateException if the service returns the same key twice, and
	 * NullPointerException on a null translation; getAppDictionaryList turns either into a 500.
	 * The set's order follows the map that toMap builds, not the order of the keys sent.
	 */
	protected Set<Map.Entry<String, String>> getDictionary(final String appid, final String language, final String[] keys) throws IOException {
		var lang = language;
		if (!langs.contains(language)) {
			// unsupported language falls back to the default one
			lang = DogisUtils.defaultLocale().getLanguage();
		}
		return provider.getDictionary(appid, lang, keys).stream().collect(Collectors.toMap(DictionaryTranslated::key, DictionaryTranslated::translated)).entrySet();
	}

}
