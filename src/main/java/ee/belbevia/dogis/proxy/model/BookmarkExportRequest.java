package ee.belbevia.dogis.proxy.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Bookmark Export Request.
 *
 * @param layerName layer name
 * @param gml       layer GIS data
 */
@Schema(description = "Bookmark Export Request")
public record BookmarkExportRequest(
        @Schema(description = "Layer name")
        String layerName,

        @Schema(description = "Layer GIS data")
        @JsonProperty("GML")
        String gml) {


}
