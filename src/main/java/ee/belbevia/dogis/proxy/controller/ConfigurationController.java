/*
 * Serves JSON configuration: one application's configuration, the list of applications, one
 * layer's configuration and a searchable list of layers. Each handler delegates to
 * ConfigurationService. It passes the HTTP session only when the caller is authenticated, and uses
 * the session-less variant otherwise. Bodies written directly to the servlet stream go through
 * CommonUtils.getGzipOutputstream. The application endpoint also records a statistics event and
 * supports ETag revalidation, and unexpected failures are logged and turned into a 500.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.authorize.ProxyAuthentication;
import ee.belbevia.dogis.proxy.model.CachedResponse;
import ee.belbevia.dogis.proxy.service.ConfigurationService;
import ee.belbevia.dogis.proxy.service.StatisticsCollectorService;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config")
public class ConfigurationController {

	private final Logger logger = LoggerFactory.getLogger(ConfigurationController.class);
	private final ConfigurationService provider;
	private final JsonParserService serializer;
	/**
	 * Optional: this is null when no StatisticsCollectorService bean exists, and application loads
	 * are then not recorded.
	 */
	private final StatisticsCollectorService statisticsService;

	protected ConfigurationController(
		final ConfigurationService provider,
		final JsonParserService serializer,
		@Autowired(required = false)
		final StatisticsCollectorService statisticsService
	) {
		this.provider = provider;
		this.serializer = serializer;
		this.statisticsService = statisticsService;
	}


	@GetMapping(value = "/app/{appid}", produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Application configuration provider", summary = "Application configuration provider", operationId = "conf-app", tags = "api")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Application configuration object", content = @Content(schema = @Schema(type = "object"))),
		@ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
		@ApiResponse(responseCode = "404", description = "Unknown application", content = @Content),
		@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public void getAppConfiguration(
		@Schema(description = "Application ID")
		@PathVariable
		final String appid,
		@Schema(description = "Referer application ID")
		@RequestHeader(name = "xgis-previous-app", required = false)
		final String previous,
		final HttpServletRequest request,
		final HttpServletResponse response
	) throws HttpStatusException {
		// The event is logged before the configuration lookup, so it is recorded even when the
		// lookup then fails.
		if (statisticsService != null) {
			statisticsService.logApplicationEvent(appid, previous);
		}
		try {
			// getSession(false) returns the existing session or null and never creates one, so
			// anonymous requests do not start a session here.
			final CachedResponse conf = provider.getCachedConfiguration(appid, request.getSession(false));
			// max-age=0 makes clients revalidate on every load. The ETag below lets that
			// revalidation end in a bodyless 304 when the configuration is unchanged.
			response.addHeader(HttpHeaders.CACHE_CONTROL, "max-age=0");
			response.addHeader(HttpHeaders.ETAG, conf.etag());
			// Objects.equals is null-safe. A request without If-None-Match gives null, which does
			// not match a non-null etag, so the full body is sent.
			if (Objects.equals(request.getHeader(HttpHeaders.IF_NONE_MATCH), conf.etag())) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				response.setContentType(conf.contentType());
				// Closing the helper's stream in try-with-resources ends the body written through
				// it.
				try (final OutputStream gout = CommonUtils.getGzipOutputstream(request, response, response.getOutputStream())) {
					gout.write(conf.response());
				}
			}
		} catch (final HttpStatusException ex) {
			// Rethrown unchanged so that statuses raised by the service keep their code instead of
			// becoming a 500.
			throw ex;
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	@GetMapping(value = "/apps/{language}", produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Application list provider", summary = "Application list provider", operationId = "apps", tags = "api")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Application metadata list object", content = @Content(schema = @Schema(type = "object"))),
		@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public Object getAppList(
		@Schema(description = "Language code")
		@PathVariable
		final String language,
		final HttpServletRequest request
	) throws HttpStatusException {
		try {
			// Unlike the application endpoint, getSession() here creates a session if none exists.
			// There is no separate catch for HttpStatusException, so every exception, that one
			// included, is reported as 500.
			return ProxyAuthentication.isAuthenticated() ? provider.getAppList(language, request.getSession()) : provider.getAppList(language);
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	@GetMapping(value = "/layer/{layerid}", produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Layer configuration provider", summary = "Layer configuration provider", operationId = "layer", tags = "api")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Layer configuration object", content = @Content(schema = @Schema(type = "object"))),
		@ApiResponse(responseCode = "403", description = "Unauthorized", content = @Content),
		@ApiResponse(responseCode = "404", description = "Unknown layer", content = @Content),
		@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public void getFatLayerConfiguration(
		@Schema(description = "Layer ID")
		@PathVariable
		final String layerid,
		final HttpServletRequest request,
		final HttpServletResponse response
	) throws HttpStatusException {
		try {
			// The session goes to the service only for authenticated callers; otherwise null is
			// passed.
			final var conf = provider.getFilteredFatLayer(layerid, ProxyAuthentication.isAuthenticated() ? request.getSession() : null);
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			try (final OutputStream gout = CommonUtils.getGzipOutputstream(request, response, response.getOutputStream())) {
				// The layer object is serialized with the shared ObjectMapper straight into the
				// output stream rather than returned for Spring to convert.
				serializer.getObjectMapper().writeValue(gout, conf);
			}
		} catch (final HttpStatusException ex) {
			throw ex;
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	@PostMapping(value = "/layers/{mode}/{language}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Layers search service", summary = "Layers search service", operationId = "layers-srch", tags = "api")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Layers metadata list object", content = @Content(schema = @Schema(type = "object"))),
		@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
	})
	public Object getFatLayerList(
		@Schema(description = """
				Search mode
				* 1 - from all layers (admin use)
				* 0 - only visual layers (common)""")
		@PathVariable
		final Integer mode,
		@Schema(description = "Language code")
		@PathVariable
		final String language,
		@Schema(description = "Search phraze", implementation = SearchReq.class)
		@RequestBody
		final SearchReq search,
		final HttpServletRequest request
	) throws HttpStatusException {
		try {
			// Only a mode of exactly 1 selects all layers. A mode of 0, any other number, or a
			// missing value gives the visual-layer list, because Integer.valueOf(1).equals(mode)
			// is false for each of them. The result maps string keys to property maps, which
			// filterLayers reads for label and tags.
			final Map<String, Map<String, String>> all = ProxyAuthentication.isAuthenticated()
				? provider.getFatLayerList(Integer.valueOf(1).equals(mode), language, request.getSession())
				: provider.getFatLayerList(Integer.valueOf(1).equals(mode), language);
			// A null, empty or whitespace search skips filtering and returns the full map.
			return StringUtils.isBlank(search.search()) ? all : filterLayers(all, search);
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	/**
	 * Keeps the layers whose key, label or tags contain the search phrase, ignoring case. The
	 * phrase is trimmed and lowercased, then one leading and one trailing '%' are stripped, so "
	 * %Road% " becomes "road". A phrase left empty, as with "%" or "%%", returns the map
	 * unfiltered. Entries with a null or empty property map, or without label or tags, are
	 * dropped. The result is a new map from Collectors.toMap, so it need not keep the source
	 * order; its keys stay unique because they come from a map.
	 */
	protected Map<String, Map<String, String>> filterLayers(final Map<String, Map<String, String>> all, final SearchReq search) {
		var term = search.search().trim().toLowerCase();
		// A lone "%" becomes empty here, and the trailing check below is then skipped.
		if (!term.isEmpty() && term.charAt(0) == '%') {
			term = (term.length() > 1) ? term.substring(1) : "";
		}
		if (!term.isEmpty() && term.charAt(term.length() - 1) == '%') {
			term = term.substring(0, term.length() - 1);
		}
		// Copied to an effectively final variable because the lambda below cannot capture the
		// reassigned term.
		final var phrase = term;
		return phrase.isEmpty() ? all :
			all.entrySet().stream().filter(entry -> {
				// The null checks come first, so the label and tags lookups below never call
				// toLowerCase on null.
				return (entry.getValue() != null && !entry.getValue().isEmpty() && entry.getValue().get("label") != null && entry.getValue().get("tags") != null)
					&& (
					entry.getKey().toLowerCase().indexOf(phrase) >= 0
						|| entry.getValue().get("label").toLowerCase().indexOf(phrase) >= 0
						|| entry.getValue().get("tags").toLowerCase().indexOf(phrase) >= 0
				);
			}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Request body for the layer search: a single field holding the phrase, which may carry a '%'
	 * at either end for filterLayers to strip.
	 */
	protected record SearchReq(String search) {
	}

}
