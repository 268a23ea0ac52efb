/*
 * Accepts uploaded ZIP archives and deploys them in the background. saveApplication checks that an
 * upload opens as a ZIP file system, then moves it into the store's "deploy" folder as
 * "<appid>.zip". A scheduled task lists the ZIP files in that folder and opens each one. It passes
 * the archive's "application" folder, and its "layers" folder when present, to
 * ConfigurationManager, then moves the archive to the "bak" subfolder, or deletes it if that
 * folder is unset. One lock serialises uploads with the scan. When deployment is off, confSrv and
 * fileStore are null and the scheduled task returns at once.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.utils.FilePathCleaner;
import ee.belbevia.dogis.utils.TempFilesUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DeployService {

    private final Logger logger = LoggerFactory.getLogger(DeployService.class);
    /**
     * Empty option map, so the zip provider only opens an existing archive and never creates one.
     */
    private final Map<String, String> env = new HashMap<>();
    /**
     * Guards the deploy folder, so an upload cannot be moved in while a scan and deploy is
     * running.
     */
    private final Lock lock = new ReentrantLock();

    private final ConfigurationManager confSrv;
    private final FilePathCleaner cleaner;
    private final boolean deployable;
    protected final Path fileStore;
    /**
     * Not final because init sets it after construction; it stays null when deployment is off.
     */
    private Path bakFileStore;

    protected DeployService(ConfigurationManager confSrv, TempFilesUtils temp, FilePathCleaner cleaner) {
        this.cleaner = cleaner;
        if (confSrv.isDeployable()) {
            this.confSrv = confSrv;
            this.deployable = true;
            logger.info("Is deployable");
            Path store = confSrv.getStorePath();
            // With no configured store path, the temporary folder is used, so archives go to
            // "<temp>/deploy".
            if (store == null) {
                store = temp.getTempPath();
            }
            fileStore = store.resolve("deploy");
        } else {
            this.confSrv = null;
            this.deployable = false;
            this.fileStore = null;
            this.bakFileStore = null;
            logger.info("Is NOT deployable");
        }
    }

    /**
     * Проверяет, включён ли режим развёртывания приложений.
     *
     * @return <code>true</code>, когда режим развёртывания включён, <code>false</code> в противном случае
     */
    public boolean isDeployable() {
        return deployable;
    }

    /**
     * Сохраняет ZIP в папке store, если он является валидным ZIP-архивом.
     * Попытка выполнения функции, когда сервис не в deploy режиме, не имеет смысла.
     *
     * @param appid    application ID
     * @param jarFile  файл в формате ZIP
     * @throws HttpStatusException если ZIP файл поврежден или не переносится в папку store
     */
    public void saveApplication(String appid, Path jarFile) throws HttpStatusException {
        URI uri = URI.create("jar:" + jarFile.toUri().toString());
        try {
            // Opening and closing at once only proves the file reads as a ZIP; an IOException here
            // is reported as Http404Exception and any other failure as 500.
            FileSystem zipFile = FileSystems.newFileSystem(uri, env);
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException ex) {
            logger.error("Invalid ZIP file {} - {}", jarFile, ex.getMessage(), ex);
            throw new Http404Exception(ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        // The ".zip" suffix is what the scheduled scan filters on; REPLACE_EXISTING makes a second
        // upload with the same appid overwrite a still pending one.
        Path store = fileStore.resolve(appid + ".zip");
        lock.lock();
        try {
            Files.move(jarFile, store, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * fixedDelay counts from the end of the previous run: the first run is 20 s after startup,
     * then each run starts 60 s after the last one finished.
     */
    @Scheduled(fixedDelay = 60_000, initialDelay = 20_000)
    void scheduled() {
        if (!deployable) return;
        List<Path> zips = null;
        lock.lock();
        try {
            // The listing is not recursive, and the "bak" folder is a directory, so isRegularFile
            // leaves it out.
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(fileStore)) {
                zips = StreamSupport.stream(directoryStream.spliterator(), false)
                        .filter(file -> Files.isRegularFile(file))
                        .filter(path -> path.getFileName().toString().endsWith(".zip")).toList();
            }
            // under the lock, so an upload arriving meanwhile waits and is not moved away undeployed
            doDeploy(zips);
        } catch (IOException ex) {
            // Only a failure to list the folder reaches here, since doDeploy handles its own
            // errors; the whole round is skipped until the next run.
            logger.error(ex.getMessage(), ex);
            return;
        } finally {
            lock.unlock();
        }
    }


    protected boolean doDeploy(List<Path> zips) {
        for (Path zip: zips) {
            URI uri = URI.create("jar:" + zip.toUri().toString());
            try (FileSystem zipFile = FileSystems.newFileSystem(uri, env)) {
                String fname = zip.getFileName().toString();
                // cut ".zip"
                String appid = fname.substring(0, fname.length() - 4);
                Path root = zipFile.getRootDirectories().iterator().next();
                doSaveApplication(appid, root);
                logger.info("Deployed application [{}]", appid);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                // Skipping moveToBak leaves the archive in the folder, so it is tried again on the
                // next run.
                continue;
            }
            // Moving the deployed archive out of the folder keeps the next scan from deploying it
            // again.
            moveToBak(zip);
        }
        return true;
    }

    protected void moveToBak(Path zip) {
        try {
            // bakFileStore is null before init has run; the archive is then deleted instead of
            // kept.
            if (bakFileStore != null) {
                Path bak = bakFileStore.resolve(zip.getFileName());
                // REPLACE_EXISTING keeps only the latest backup for each file name.
                Files.move(zip, bak, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.delete(zip);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    protected void doSaveApplication(String appid, Path root) throws IOException {
        Path dir = root.resolve("application");
        // The "application" folder is passed unconditionally, unlike "layers" below.
        confSrv.deployApplication(appid, dir);
        // "layers" folder is optional
        dir = root.resolve("layers");
        if (Files.exists(dir)) {
            confSrv.deployLayers(dir);
        }
    }

    /**
     * Runs after construction, so bakFileStore exists before the first scheduled run at 20 s. A
     * failure to create it is only logged, and later moves into it then fail and are logged by
     * moveToBak.
     */
    @PostConstruct
    protected void init() {
        if (deployable) {
            bakFileStore = fileStore.resolve("bak");
            cleaner.addPath(bakFileStore);
            if (!bakFileStore.toFile().exists()) {
                try {
                    Files.createDirectories(bakFileStore);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

}
