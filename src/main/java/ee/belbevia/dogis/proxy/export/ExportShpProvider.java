/*
 * Builds the Shapefile conversion arguments with UTF-8 attribute encoding and a spatial index. The
 * target .shp named after the feature, the source file and the assigned EPSG spatial reference
 * follow, and the zipper then packs the sibling files together.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.List;

class ExportShpProvider extends ExportOutputZipper {

    @Override
    protected void executeGdal() throws ManagedException {
        final List<String> cmd = getCommonParameters();
        cmd.add("-lco");
        cmd.add("ENCODING=UTF-8");
        cmd.add("-lco");
        cmd.add("SPATIAL_INDEX=YES");
        cmd.add(getOutputPath().resolve(getFeatureName() + ".shp").toString());
        cmd.add(getDatafile().toString());
        cmd.add("-a_srs");
        cmd.add("EPSG:" + getEpsg());
        this.gdal(cmd);
    }
}
