package ee.belbevia.dogis.proxy.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Update object for export (ogr) operations.
 *
 * @param application application id
 * @param layer       layer id
 * @param wfsRequest  WFS service query
 * @param type        result object type
 */
@Schema(description = "Export request object")
public record OGRExportRequest(
        @Schema(description = "Application ID")
        @NotBlank(message = "Missing application id")
        String application,

        @Schema(description = "Layer ID")
        @NotBlank(message = "Missing layer id")
        @JsonProperty("_fatLayer")
        String layer,

        @Schema(description = "WFS xml request")
        @NotBlank(message = "Missing WFS request")
        String wfsRequest,

        @Schema(description = "Export format", enumAsRef = true)
        @NotNull(message = "Missing result type")
        String type) {
}
