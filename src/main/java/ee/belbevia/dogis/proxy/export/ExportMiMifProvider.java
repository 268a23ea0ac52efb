/*
 * MapInfo TAB export variant that writes MIF output and re-encodes the resulting .mid file. The
 * inherited prepareOutputFile calls encodeFile before zipping, so the .mid file is already in the
 * target charset when it is archived.
 */
package ee.belbevia.dogis.proxy.export;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

class ExportMiMifProvider extends ExportMiTabProvider {

    @Override
    protected void encodeFile() throws IOException {
        // Only the output directory and its direct entries are scanned. The first name ending in
        // .mid is used and any others are left alone.
        try (final Stream<Path> files = Files.walk(getOutputPath(), 1)){
            final Optional<Path> first = findTheFile(files, ".mid");
            if (first.isPresent()) {
                final Path midFile = first.get();
                // The original file is moved beside the output directory, named after the name
                // base. It is then read back as UTF-8, the default of Files.newBufferedReader, and
                // written to its original path through the EPSG-dependent encoder.
                final Path tmp = getOutputPath().getParent().resolve(getNameBase() + ".mid");
                Files.move(midFile, tmp);
                final CharsetEncoder codec = getEncoder();
                try (final BufferedReader rd = Files.newBufferedReader(tmp);
                     OutputStreamWriter wrt = new OutputStreamWriter(new BufferedOutputStream(
                             Files.newOutputStream(midFile, StandardOpenOption.CREATE)), codec)) {
                    final char[] buffer = new char[8192];
                    int len;
                    while((len = rd.read(buffer)) != -1) {
                        if (len > 0) {
                            wrt.write(buffer, 0, len);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getExtension() {
        return ".mif";
    }

    @Override
    protected void addMif(List<String> cmd) {
        cmd.add("-dsco");
        cmd.add("FORMAT=MIF");
    }
}
