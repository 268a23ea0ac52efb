/*
 * Packs every regular file in the working directory into a zip archive beside the data file, in
 * place of the base prepareOutputFile step. The archive is written through the JDK zip file
 * system, and its path is returned instead of a single output file.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * Zipping executable output
 */
abstract class ExportOutputZipper extends ExportOutputTypeProvider {

    /**
     * The "create" flag lets the zip file system make the archive when it does not exist yet.
     */
    private static final Map<String, String> ZIP_ENV = Collections.singletonMap("create", "true");

    @Override
    protected Path prepareOutputFile() throws ManagedException {
        try {
            final Path zipFile = this.getDatafile().getParent().resolve(this.getNameBase() + ".zip");
            final URI uri = URI.create("jar:" + zipFile.toUri().toString());
            try (final FileSystem zip = FileSystems.newFileSystem(uri, ZIP_ENV);
                 final DirectoryStream<Path> files = Files.newDirectoryStream(this.getOutputPath(), path -> path.toFile().isFile())) {
                // Closing the file system at the end of this block is what writes the archive.
                // IOExceptions inside the lambda arrive wrapped in RuntimeException and end in the
                // catch below.
                files.forEach(file -> this.addIntoZip(file, zip));
            }
            return zipFile;
        } catch (RuntimeException | IOException ex) {
            this.logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
    }

    private void addIntoZip(final Path file, final FileSystem zip) {
        // Entries go into the archive root under their own file names. With no replace option,
        // Files.copy fails if that name is already in the archive.
        final Path zipped = zip.getPath("/", file.getFileName().toString());
        try {
            Files.copy(file, zipped);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
