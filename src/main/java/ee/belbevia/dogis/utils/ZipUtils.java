package ee.belbevia.dogis.utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ZipUtils {
    /**
     * Limit on the total unzipped bytes of one archive: 100 MiB, or 104,857,600 bytes.
     */
    protected static final long MAXSIZE = 100 * 1024 * 1024;

    private static final Logger logger = LoggerFactory.getLogger(ZipUtils.class);

    protected ZipUtils() {
    }

    /**
     * Unzips zip file located at `resource`, validates unzipped paths to be inside parent and saves the contents to target directory.
     *
     * @param tempPath target directory
     * @param resource zip-file
     * @throws IOException on error while unzip
     */
    public static void validateAndUnzip(Path tempPath, Resource resource) throws IOException {
        String stringPath = tempPath.toString();

        try(ZipInputStream zis = new ZipInputStream(resource.getInputStream())) {
            ZipEntry zipEntry;
            long totalSize = 0L;
            byte[] buffer = new byte[8192];

            while((zipEntry = zis.getNextEntry()) != null) {
                // Directory entries are skipped; the folders a file lies in are created before it is written.
                if(!zipEntry.isDirectory()) {
                    Path newFile = Paths.get(stringPath, zipEntry.getName())
                        .normalize();

                    // Normalizing first folds "../" segments, so an entry such as "../x" resolves
                    // outside tempPath and is rejected before any file is opened.
                    if(!newFile.startsWith(tempPath)) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);

                    Files.createDirectories(newFile.getParent());
                    totalSize = unzipFile(zis, totalSize, buffer, newFile);
                }
            }
        }
    }

    /**
     * Returns the running total so the limit carries across entries.
     */
    protected static long unzipFile(ZipInputStream zis, long totalSize, byte[] buffer, Path newFile) throws IOException {
        try(BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(newFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            int nBytes;
            // Returns -1 at the end of the current entry only, not of the whole archive.
            while((nBytes = zis.read(buffer)) != -1) {
                totalSize += nBytes;

                // The check runs before the write, so no bytes past the limit reach the disk; the
                // total spans all entries, not each one.
                if(totalSize > MAXSIZE) {
                    logger.info("Unzip size exeeds {}", MAXSIZE);

                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);
                }
                out.write(buffer, 0, nBytes);
            }
        }

        return totalSize;
    }
}
