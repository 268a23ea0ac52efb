/*
 * Holds the state and shared steps of one export conversion. convertToResult stores the request
 * values, derives a working directory from the data file name, checks the feature name and creates
 * the directory. It then calls the subclass's executeGdal and returns the result of
 * prepareOutputFile. setType must be called first, since getCommonParameters and gdal read the
 * type. The fields are per-call state, so an instance serves one conversion at a time.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for providing output file
 */
public abstract class ExportOutputTypeProvider {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private ExportType type;
    private Path datafile;
    private String epsg;
    /**
     * Data file name without its last extension. It also names the working directory and, in the
     * zipping subclass, the archive.
     */
    private String nameBase;
    /**
     * Working directory beside the data file, where the converters write their output files.
     */
    private Path outputPath;

    // From request
    private String featureName;

    /**
     * Field list from the request's "fields" entry, passed on by the DXF export.
     */
    private String fieldNames;
    /**
     * Label coordinate field names from the "mx" and "my" request entries; they may be null or
     * blank.
     */
    private String labelFieldX;
    private String labelFieldY;

    public ExportType getType() {
        return this.type;
    }

    void setType(final ExportType type) {
        this.type = type;
    }

    protected String getFeatureName() {
        return this.featureName;
    }

    protected String getNameBase() {
        return this.nameBase;
    }

    protected Path getOutputPath() {
        return this.outputPath;
    }

    protected Path getDatafile() {
        return this.datafile;
    }

    protected String getEpsg() {
        return this.epsg;
    }

    protected String getFieldNames() {
        return this.fieldNames;
    }

    public String getLabelFieldX() {
        return this.labelFieldX;
    }

    public String getLabelFieldY() {
        return this.labelFieldY;
    }

    /**
     * Request values are cast to String, so a non-string value under "name", "fields", "mx" or
     * "my" throws ClassCastException.
     */
    public Path convertToResult(final Map<String, Object> export, final Path datafile, final String epsg) throws ManagedException {
        // Get parameters
        this.featureName = (String) export.get("name");
        this.datafile = datafile;
        this.epsg = epsg;
        this.fieldNames = (String) export.get("fields");
        this.labelFieldX = (String) export.get("mx");
        this.labelFieldY = (String) export.get("my");

        // Create directory
        final String wfs = this.datafile.getFileName().toString();
        // For example, data file dir/a.b.gml gives name base a.b and working directory dir/a.b. A
        // file name with no dot makes lastIndexOf return -1, and substring then throws.
        this.nameBase = wfs.substring(0, wfs.lastIndexOf('.'));
        this.outputPath = this.datafile.getParent().resolve(this.nameBase);
        // A feature name such as ../other normalizes to a path outside the working directory and
        // is refused. A null name skips the check.
        if (this.featureName != null
                && !this.outputPath.resolve(this.featureName).normalize().startsWith(this.outputPath.normalize())) {
            this.logger.info("Illegal feature name [{}]", this.featureName);
            throw new ManagedServerException("Illegal feature name");
        }
        try {
            Files.createDirectories(this.outputPath);
        } catch (final IOException ex) {
            this.logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
        // Convert
        this.executeGdal();
        // Archive
        return this.prepareOutputFile();
    }

    /**
     * Returns a fresh mutable list starting with -f, the type's string form, and -dim XY, so
     * subclasses can append their own options.
     */
    protected List<String> getCommonParameters() {
        final ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-f");
        cmd.add(this.getType().toString());
        cmd.add("-dim");
        cmd.add("XY");
        return cmd;
    }

    /**
     * Walks to depth 1 only; the root directory itself is dropped by the isFile filter. Null is
     * returned when no regular file exists, and which file comes first depends on listing order.
     */
    protected Path prepareOutputFile() throws ManagedException {
        try (final Stream<Path> files = Files.walk(this.getOutputPath(), 1)) {
            final Optional<Path> first = files.filter(ent -> ent.toFile().isFile()).findFirst();
            return first.isPresent() ? first.get() : null;
        } catch (final IOException ex) {
            this.logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
    }

    /**
     * Any exception from Ogr2ogr.execute, runtime ones included, is logged and rethrown as a
     * ManagedServerException with the same message.
     */
    protected void gdal(final List<String> cmd) throws ManagedException {
        final String[] command = cmd.toArray(new String[cmd.size()]);

        try {
            Ogr2ogr.execute(this.getType(), command);
        } catch (final Exception ex) {
            this.logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
    }

    protected abstract void executeGdal() throws ManagedException;
}
