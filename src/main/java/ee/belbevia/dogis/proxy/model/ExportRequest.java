/*
 * Export request body. Bean Validation rejects a blank application, layer or WFS request and a
 * missing result type. There are no setters, so Jackson fills the private fields through their
 * @JsonProperty annotations.
 */
package ee.belbevia.dogis.proxy.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import ee.belbevia.dogis.proxy.export.ExportType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class ExportRequest {
	@NotBlank(message = "Missing application id")
	@JsonProperty()
	private String application;
	
	/**
	 * The layer id is read from the JSON property _fatLayer, not from layer.
	 */
	@NotBlank(message = "Missing layer id")
	@JsonProperty("_fatLayer")
	private String layer;
	
	@NotBlank(message = "Missing WFS request")
	@JsonProperty
	private String wfsRequest;
	
	@NotNull(message = "Missing result type")
	@JsonProperty
	private ExportType type;

	public String getApplication() {
		return this.application;
	}

	public String getLayer() {
		return this.layer;
	}

	public String getWfsRequest() {
		return this.wfsRequest;
	}

	public ExportType getType() {
		return this.type;
	}
}
