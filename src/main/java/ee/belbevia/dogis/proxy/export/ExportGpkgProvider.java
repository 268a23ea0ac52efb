/*
 * Builds the GeoPackage conversion arguments: the common format arguments, the target .gpkg named
 * after the feature, the source file, and an assigned EPSG spatial reference.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.List;

class ExportGpkgProvider extends ExportOutputZipper {

    @Override
    protected void executeGdal() throws ManagedException {
        final List<String> cmd = getCommonParameters();
        cmd.add(getOutputPath().resolve(getFeatureName() + ".gpkg").toString());
        cmd.add(getDatafile().toString());
        cmd.add("-a_srs");
        cmd.add("EPSG:" + getEpsg());
        this.gdal(cmd);
    }
}
