/*
 * Replaces the actuator info endpoint's web response, only when dogis6.version is set, with a
 * single "build" section. That section holds the delegate's build entries plus a "dogis6" entry
 * for the version. The map is built once in the constructor, so info that the delegate reports
 * later is not reflected, and other info sections are left out.
 */
package ee.belbevia.dogis.proxy.health;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.WebEndpointResponse;
import org.springframework.boot.actuate.endpoint.web.annotation.EndpointWebExtension;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${dogis6.version:}' != ''")
@EndpointWebExtension(endpoint = InfoEndpoint.class)
public class InfoWebEndpointExtension {
	private final WebEndpointResponse<Map<String, Object>> info;

	@SuppressWarnings("unchecked")
	protected InfoWebEndpointExtension(InfoEndpoint delegate, @Value("${dogis6.version}") String version) {
		Stream<Map.Entry<String, ? extends Object>> stream = Stream
				.concat(((Map<String, Object>) delegate.info().get("build")).entrySet().stream(),
						Map.of("dogis6", version).entrySet().stream());
		// toMap throws IllegalStateException if the build section already has a "dogis6" key.
		Map<String, Object> map = stream.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		info = new WebEndpointResponse<>(Map.of("build", map));
	}

	@ReadOperation
	public WebEndpointResponse<Map<String, Object>> info() {
		return info;
	}
}
