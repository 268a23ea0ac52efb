/*
 * Produces a DXF export by running an external Python script instead of the shared gdal call, and
 * relies on the inherited zipping step to pack the result. getParameters builds the script
 * arguments. executeGdal starts the process, waits for it, and turns its exit code into either an
 * exception or a normal return.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class ExportDxfProvider extends ExportOutputZipper {

    /**
     * Returns the base argument list, which is immutable, unless both label fields are non-blank;
     * in that case a mutable copy gets -x and -y appended. For example, label X "a" with a blank
     * label Y returns the base list unchanged. List.of rejects null elements, so a null
     * field-names value fails here.
     */
    protected List<String> getParameters() {
        final List<String> params = List.of("python3", "expdxf.py", "-i", getDatafile().toString(), //
                "-o", this.getOutputPath().resolve(getFeatureName() + ".dxf").toString(), //
                "-l", this.getFeatureName(), "-t", this.getFieldNames());
        if (StringUtils.isAnyBlank(this.getLabelFieldX(), this.getLabelFieldY())) {
            return params;
        }
        final ArrayList<String> lst = new ArrayList<>(params);
        lst.add("-x");
        lst.add(this.getLabelFieldX());
        lst.add("-y");
        lst.add(this.getLabelFieldY());
        return lst;
    }

    @Override
    protected void executeGdal() throws ManagedException {
        final List<String> parameters = getParameters();
        if (logger.isDebugEnabled()) {
            logger.debug(parameters.stream().collect(Collectors.joining(" ")));
        }
        // The script's output goes to this JVM's standard output, and its error stream is merged
        // into it. The script name is relative, so it resolves against the inherited working
        // directory.
        final ProcessBuilder processBuilder = new ProcessBuilder() //
                .redirectOutput(ProcessBuilder.Redirect.INHERIT) //
                .redirectErrorStream(true) //
                .command(parameters);
        final Process process;
        try {
            process = processBuilder.start();
        } catch (final IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
        try {
            // Blocks until the script exits. Exit codes 0 and 5 both return normally; codes 1 to 4
            // and any other code raise a ManagedServerException.
            final int code = process.waitFor();
            switch (code) {
                case 0 -> {
                }
                case 1 -> {
                    throw new ManagedServerException("Sisendparameetritega mingi segadus");
                }
                case 2 -> {
                    throw new ManagedServerException("Sisendfaili ei leitud");
                }
                case 3 -> {
                    throw new ManagedServerException("Väljundfaili ei õnnestunud salvestada");
                }
                case 4 -> {
                    throw new ManagedServerException("layerit ei leitud");
                }
                case 5 -> {
                }
                default -> {
                    throw new ManagedServerException("ERROR CODE " + code);
                }
            }
        } catch (final InterruptedException ex) {
            // On interruption the thread's interrupt flag is restored, and the method returns
            // without throwing.
            Thread.currentThread().interrupt();
        }
    }

}
