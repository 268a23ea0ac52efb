/*
 * Builds the KML conversion arguments. Unlike the other formats, the target is always document.kml
 * whatever the feature name, followed by the source file and the assigned EPSG spatial reference.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.List;

class ExportKmlProvider extends ExportOutputZipper {

    @Override
    protected void executeGdal() throws ManagedException {
        final List<String> cmd = getCommonParameters();
        cmd.add(this.getOutputPath().resolve("document.kml").toString());
        cmd.add(getDatafile().toString());
        cmd.add("-a_srs");
        cmd.add("EPSG:" + getEpsg());
        this.gdal(cmd);
    }
}
