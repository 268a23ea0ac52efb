/*
 * Reports the statistics collector's health to Spring Boot actuator under the name statistics-api,
 * and only when a StatisticsCollectorService bean exists. It calls the collector's own actuator
 * health endpoint and copies the remote status and components into the local result.
 */
package ee.belbevia.dogis.proxy.health;

import ee.belbevia.dogis.proxy.service.StatisticsCollectorService;

import java.net.URI;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Component("statistics-api")
@ConditionalOnBean(StatisticsCollectorService.class)
public class StatisticsCollectorHealthIndicator implements HealthIndicator {
	protected final URI collectorUrl;
	private final RestTemplate restTemplate;

	public StatisticsCollectorHealthIndicator(@Value("${application.collect.statistics.url}") URI uri,
			RestTemplate restTemplate) {
		this.collectorUrl = uri.resolve("../actuator/health").normalize();
		this.restTemplate = restTemplate;
	}

	@Override
	public Health health() {
		try {
			ModuleHealth health = restTemplate.getForObject(collectorUrl, ModuleHealth.class);
			// An empty body reports DOWN. An HTTP error status reports DOWN with the status code.
			// Any other exception is logged and reported as DOWN with the exception attached.
			return health == null ? Health.down().build()
					: Health.status(health.status()).withDetails(health.components() == null ? Map.of() : health.components()).build();
		} catch (HttpStatusCodeException ex) {
			return Health.down().withDetail("error", ex.getStatusCode().toString()).build();
		} catch (Exception ex) {
			LoggerFactory.getLogger(ModulesApiHealthIndicatorCreator.ModuleHealthIndicator.class)
					.error(ex.getMessage(), ex);
			return Health.down(ex).build();
		}
	}
}
