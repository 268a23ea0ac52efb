/*
 * Builds the CSV conversion arguments. They hold the common format arguments, three layer creation
 * options (BOM, semicolon separator, CRLF lines), the target .csv named after the feature in the
 * output directory, and then the source data file.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.List;

class ExportCsvProvider extends ExportOutputZipper {

    @Override
    protected void executeGdal() throws ManagedException {
        final List<String> cmd = getCommonParameters();
        cmd.add("-lco");
        cmd.add("WRITE_BOM=YES");
        cmd.add("-lco");
        cmd.add("SEPARATOR=SEMICOLON");
        cmd.add("-lco");
        cmd.add("LINEFORMAT=CRLF");
        cmd.add(getOutputPath().resolve(getFeatureName() + ".csv").toString());
        cmd.add(getDatafile().toString());
        this.gdal(cmd);
    }
}
