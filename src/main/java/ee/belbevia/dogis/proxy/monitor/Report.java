/*
 * Assembles the monitoring response, which Jackson serializes with upper-case property names.
 * Building a Report runs the database probe and turns each name and version pair into a Module. A
 * Module's status is NOK when its version is the string err and OK otherwise.
 */
package ee.belbevia.dogis.proxy.monitor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import ee.belbevia.dogis.proxy.service.ModService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Report {

	@JsonProperty("APPLICATION")
	private String application;
	@JsonProperty("VERSION")
	private String version;
	@JsonProperty("BUILD")
	private String build;
	@JsonProperty("UPTIME")
	private String uptime;
	@JsonProperty("STATUS")
	private String status;
	@JsonProperty("DATABASE")
	private Database database;
	@JsonProperty("MODULES")
	private List<Module> modules;

	public Report(final String application, final String version, final String build,
			final String status, final String duration, final MonitorRepository dbMonitor, final ModService modulesSrv) {
		this.application = application;
		this.version = version;
		this.build = build;
		this.status = status;
		this.uptime = duration;
		this.database = new Database(dbMonitor);
		
		final Map<String, String> mods = modulesSrv.getModVersions();
		this.modules = new ArrayList<>();
		
	    // Module order follows the iteration order of the map returned by getModVersions.
	    mods.entrySet().forEach(en -> {
	    	this.modules.add(new Module(en.getKey(), en.getValue()));
	    });
	}

	public List<Module> getModules() {
		return modules;
	}
		
	public static class Module {
	
		private String name;
		/**
		 * Leaves version out of the JSON when it is null or empty, so a failed module appears
		 * without a version.
		 */
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		private String version;
		private String status;

		Module (final String name, final String version) {
			this.name = name;
			if (Objects.equals("err", version)) {
				this.status = "NOK";
			} else {
				this.version = version;
				this.status = "OK";
			}
		}

		/**
		 * Leaves every field null; this no-argument constructor lets Jackson create a Module when
		 * reading JSON.
		 */
		public Module() {
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public String getStatus() {
			return status;
		}
		
	}
}
