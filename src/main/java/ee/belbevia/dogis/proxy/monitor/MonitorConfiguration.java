package ee.belbevia.dogis.proxy.monitor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The program keeps no database: the monitor's database check is a lambda that fails, which the
 * report shows as NOK without logging an error.
 */
@Configuration(proxyBeanMethods = false)
public class MonitorConfiguration {

	@Bean
	protected MonitorRepository monitorRepository() {
		return () -> {
			throw new IllegalStateException("No database");
		};
	}
}
