/*
 * Builds the GeoJSON conversion arguments. They hold the common format arguments, RFC 7946 output
 * with seven-digit coordinate precision, the target .geojson named after the feature, the source
 * file, and a spatial reference assigned from the EPSG code.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.List;

class ExportGeojsonProvider extends ExportOutputZipper {

    @Override
    protected void executeGdal() throws ManagedException {
        final List<String> cmd = getCommonParameters();
        cmd.add("-lco");
        cmd.add("RFC7946=YES");
        cmd.add("-lco");
        cmd.add("COORDINATE_PRECISION=7");
        cmd.add(getOutputPath().resolve(getFeatureName() + ".geojson").toString());
        cmd.add(getDatafile().toString());
        cmd.add("-a_srs");
        cmd.add("EPSG:" + getEpsg());
        this.gdal(cmd);
    }
}
