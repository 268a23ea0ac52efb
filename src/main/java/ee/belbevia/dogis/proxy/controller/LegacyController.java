/*
 * Exposes a GET endpoint that asks an optional LegacyService to create a map session for the
 * current request, then answers with a fixed OK result. When no LegacyService bean exists, the
 * endpoint still answers OK but does nothing.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.model.OperationResult;
import ee.belbevia.dogis.proxy.service.LegacyService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Lazy
public class LegacyController {

	/**
	 * Built once in the constructor and returned by every call, so one OperationResult instance is
	 * shared across requests.
	 */
	private final OperationResult okResult;
	private final LegacyService service;

	protected LegacyController(@Autowired(required = false)  final LegacyService service) {
		this.okResult = new OperationResult("OK");
		this.service = service;
		// "initiated" is logged only when a LegacyService was injected.
		if (service != null) {
			LoggerFactory.getLogger(LegacyController.class).info("initiated");
		}
	}

	@GetMapping(value = "/legacy/mapsession", produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Creates legacy mepsession", operationId = "mapsession", tags = "api", summary = "Creates legacy mepsession")
	@ApiResponse(description = "Operation result report")
	public OperationResult generateMapsession(final HttpServletRequest request) throws HttpStatusException {
		// The service's outcome is not inspected. OK is returned whether or not the service ran,
		// and only an exception thrown by it changes the response.
		if (service != null) {
			service.generateMapsession(request);
		}
		return okResult;
	}

}
