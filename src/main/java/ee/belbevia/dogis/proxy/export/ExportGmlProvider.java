/*
 * Builds the GML conversion arguments by adding six dataset creation options through addCommand.
 * The target .gml named after the feature, the source file and a spatial reference assigned from
 * the EPSG code follow.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;

import java.util.List;

class ExportGmlProvider extends ExportOutputZipper {

    private static final String DSCO = "-dsco";

    @Override
    protected void executeGdal() throws ManagedException {
        final List<String> cmd = getCommonParameters();
        addCommand(cmd, "XSISCHEMA=OFF");
        addCommand(cmd, "STRIP_PREFIX=TRUE");
        addCommand(cmd, "FORMAT=GML3.2");
        addCommand(cmd, "GML_FEATURE_COLLECTION=NO");
        addCommand(cmd, "SRSNAME_FORMAT=OGC_URL");
        addCommand(cmd, "WRITE_FEATURE_BOUNDED_BY=NO");
        cmd.add(this.getOutputPath().resolve(this.getFeatureName() + ".gml").toString());
        cmd.add(getDatafile().toString());
        cmd.add("-a_srs");
        cmd.add("EPSG:" + getEpsg());
        this.gdal(cmd);
    }

    /**
     * Appends a -dsco flag followed by its value, so each option stays paired in list order.
     */
    protected void addCommand(final List<String> cmd, final String value) {
        cmd.add(DSCO);
        cmd.add(value);
    }
}
