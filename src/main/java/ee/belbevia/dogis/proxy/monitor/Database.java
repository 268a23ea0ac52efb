/*
 * Probes the database once at construction through the monitor repository, recording OK on success
 * and NOK on any exception; the value returned is ignored.
 */
package ee.belbevia.dogis.proxy.monitor;

import org.slf4j.LoggerFactory;

class Database {

	private String status;

	public Database(final MonitorRepository dbMonitor) {
		try {
			dbMonitor.getStatus();
			this.status = "OK";
		} catch (final Exception ex) {
			// Failures from lambda-based repository implementations are not logged, but they still
			// yield NOK.
			if (!dbMonitor.getClass().getSimpleName().contains("$$Lambda")) LoggerFactory.getLogger(MonitoringController.class).error(ex.getMessage(), ex);
			this.status = "NOK";
		}
	}
	public String getStatus() {
		return status;
	}
	
}
