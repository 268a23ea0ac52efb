package ee.belbevia.dogis.proxy.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Operation status report.
 *
 * @param message report message
 */
@Schema(description = "Operation result report")
public record OperationResult(
        @Schema(description = "Report message")
        String message
) {
}
