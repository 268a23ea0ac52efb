/*
 * Shape of a remote actuator health response, nested through components; unknown JSON fields are
 * ignored when it is read.
 */
package ee.belbevia.dogis.proxy.health;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.springframework.boot.actuate.health.Status;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ModuleHealth(Status status, Map<String, ModuleHealth> components, Map<String, Object> details) {
}
