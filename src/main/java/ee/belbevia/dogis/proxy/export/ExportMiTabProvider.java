/*
 * Exports to MapInfo TAB through the shared gdal call, with hooks that subclasses override: addMif
 * adds extra dataset options and getExtension sets the target suffix. Before the inherited
 * zipping, prepareOutputFile runs encodeFile, and any IOException raised there becomes a
 * ManagedServerException.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

class ExportMiTabProvider extends ExportOutputZipper {

    private static final byte[] REPLACE = new byte[] {0x5f}; // _

    /**
     * Picks windows-1257 when the EPSG code string is exactly "3301" and ISO-8859-2 otherwise.
     * Characters the charset cannot map are written as the REPLACE byte instead of failing.
     */
    protected CharsetEncoder getEncoder() {
        return Charset.forName("3301".equals(getEpsg()) ? "windows-1257" : "ISO-8859-2").newEncoder()
                .onUnmappableCharacter(CodingErrorAction.REPLACE).replaceWith(REPLACE);
    }

    protected void encodeFile() throws IOException {
        try (final Stream<Path> files = Files.walk(getOutputPath(), 1)){
            final Optional<Path> first = findTheFile(files, ".dat");
            if (first.isPresent()) {
                final Path datFile = first.get();
                final Path tmp = getOutputPath().getParent().resolve(getNameBase() + ".dat");
                convertFile(datFile, tmp);
            }
        }
    }

    private void convertFile(final Path datFile, final Path tmp) {
    }

    /**
     * Matches by name suffix only and is case-sensitive, in walk order. An empty Optional results
     * when nothing matches.
     */
    protected Optional<Path> findTheFile(final Stream<Path> files, final String extension) {
        return files.filter(ent -> ent.getFileName().toString().endsWith(extension)).findFirst();
    }

    @Override
    protected Path prepareOutputFile() throws ManagedException {
        try {
            this.encodeFile();
        } catch (final IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
        return super.prepareOutputFile();
    }

    @Override
    protected void executeGdal() throws ManagedException {
        // Option order is the common arguments, the addMif hook, two dataset options, a bounds
        // layer option only for EPSG "3301", and then target path, source file and -a_srs.
        final List<String> cmd = getCommonParameters();
        this.addMif(cmd);
        cmd.add("-dsco");
        cmd.add("SPATIAL_INDEX_MODE=QUICK");
        cmd.add("-dsco");
        cmd.add("BLOCKSIZE=16384");
        if ("3301".equals(getEpsg())) {
            cmd.add("-lco");
            cmd.add("BOUNDS=365000,6375000,740000,6635000");
        }
        cmd.add(this.getOutputPath().resolve(this.getFeatureName() + getExtension()).toString());
        cmd.add(getDatafile().toString());
        cmd.add("-a_srs");
        cmd.add("EPSG:" + getEpsg());
        this.gdal(cmd);
    }

    protected String getExtension() {
        return ".tab";
    }

    protected void addMif(final List<String> cmd) {
        // Nothing here
    }
}
