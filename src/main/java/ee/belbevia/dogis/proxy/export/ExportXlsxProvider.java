/*
 * Builds an XLSX export command from the shared parameters, then the output file excel.xlsx under
 * the output path, then the data file, and runs it.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.List;

class ExportXlsxProvider extends ExportOutputTypeProvider {
	@Override
	protected void executeGdal() throws ManagedException {
		List<String> cmd = getCommonParameters();
		cmd.add(this.getOutputPath().resolve("excel.xlsx").toString());
		cmd.add(this.getDatafile().toString());

		gdal(cmd);
	}
}
