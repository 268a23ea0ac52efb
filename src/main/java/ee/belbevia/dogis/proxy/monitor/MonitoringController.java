/*
 * Exposes a JSON health report with the application name, version and build time from
 * configuration. It also reports uptime since this controller was created, deadlock status, the
 * database probe result and module versions. Each request builds a fresh Report, so the database
 * probe and module lookup run on every call.
 */
package ee.belbevia.dogis.proxy.monitor;

import ee.belbevia.dogis.proxy.service.ModService;
import ee.belbevia.dogis.utils.DeadlockDetector;

import java.time.Duration;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MonitoringController {

	private final MonitorRepository dbMonitor;
	private final ModService modules;
	private final DeadlockDetector deadlockDetector;
    private final LocalDateTime start = LocalDateTime.now();

    @Value("${spring.jmx.default-domain}")
    private String projectName;
    @Value("${application.version}")
    private String projectVersion;
    @Value("${application.build.timestamp}")
    private String projectBuildtime;

    
	public MonitoringController(final MonitorRepository dbMonitor, final ModService modules, final DeadlockDetector deadlockDetector) {
		this.dbMonitor = dbMonitor;
		this.modules = modules;
		this.deadlockDetector = deadlockDetector;
	}

	@GetMapping (value = "/monitooring", produces = "application/json")
	public Report getReport() {
		// Splits elapsed seconds into days, hours, minutes and seconds by successive division; for
		// example, 90061 seconds gives 1d 1h 1m 1s.
		long s = Duration.between(start, LocalDateTime.now()).getSeconds();
		long m = s / 60;
		s = s % 60;
		long h = m / 60;
		m = m % 60;
		long d = h / 24;
		h = h % 24;
		return new Report(projectName, projectVersion, projectBuildtime, deadlockDetector.isDeadlockDetected() ? "DEADLOCK" : "OK",
				String.format("%dd %dh %dm %ds", d, h, m, s), dbMonitor, modules);
	}

}
