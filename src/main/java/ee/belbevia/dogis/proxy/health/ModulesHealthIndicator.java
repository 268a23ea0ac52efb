/*
 * Reports every UI module from ModService with its version and, where one is known, its API
 * version, each marked UP or DOWN. A version of "err" marks an entry DOWN with no version. The
 * overall health is always UP, whatever the modules report.
 */
package ee.belbevia.dogis.proxy.health;

import ee.belbevia.dogis.proxy.service.ModService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

@Component
public class ModulesHealthIndicator implements HealthIndicator {
	private final ModService modules;

	protected ModulesHealthIndicator(ModService modules) {
		this.modules = modules;
	}

	@Override
	public Health health() {
		LinkedHashMap<String, Object> details = new LinkedHashMap<>();
		String[][] ui = modules.getUi();
		Map<String, String> api = modules.getModApiVersions();
		Map<String, String> vers = modules.getModVersions();
		// For example, versions {"map": "1.2"} and API versions {"map": "err"} give map UP 1.2 and
		// map-api DOWN. A module missing from the versions map is still UP, with a null version.
		for (int i = 0; i < ui[0].length; i++) {
			String name = ui[0][i];
			if (Objects.equals("err", vers.get(name))) {
				details.put(name, new ModStatus(null, "DOWN"));
			} else {
				details.put(name, new ModStatus(vers.get(name), "UP"));
			}
			if (Objects.equals("err", api.get(name))) {
				details.put(name + "-api", new ModStatus(null, "DOWN"));
			} else if (api.get(name) != null) {
				details.put(name + "-api", new ModStatus(api.get(name), "UP"));
			}
		}
		return Health.up().withDetails(details).build();
	}

	/**
	 * Detail value that is exposed through its getters.
	 */
	protected static class ModStatus {
		private final String version;
		private final String status;

		public ModStatus(String version, String status) {
			this.version = version;
			this.status = status;
		}

		public String getVersion() {
			return version;
		}

		public String getStatus() {
			return status;
		}
	}
}
