/*
 * Packs an application's configuration, and optionally its layers, into a temporary zip and posts
 * it to every configured deploy URL. send builds the zip through prepareDeploy and computes its
 * CRC32. It then encrypts a date#crc#appid key into the X-D6-Deploy header and posts the same file
 * to each URL through sendFile. One result map is collected per URL, and the full list is passed
 * to EventRegistrarService. prepareExport builds a similar archive with a different folder layout.
 */
package ee.belbevia.dogis.admin.service;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.DeployCrypterService;
import ee.belbevia.dogis.utils.DogisUtils;
import ee.belbevia.dogis.utils.TempFilesUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class DeployService {
    private final Logger logger = LoggerFactory.getLogger(DeployService.class);
    /**
     * Tells the zip file system provider to create the archive, so a new zip is written at the
     * temp path.
     */
    private final Map<String, String>  zipEnv = Collections.singletonMap("create", "true"); 
    private final ConfigurationManager confSrv;
    private final DeployCrypterService crypter;
    private final RestTemplate restTemplate;
    private final TempFilesUtils temp;
    private final String[] urls;    
    private final EventRegistrarService eventRegistrar;
    
    protected DeployService(ConfigurationManager confSrv, DeployCrypterService crypter, RestTemplate restTemplate, 
            TempFilesUtils temp, @Value("${application.proxy.configuration.deploy.urls:}") String[] urls, EventRegistrarService eventRegistrar) {
        this.confSrv = confSrv;
        this.crypter = crypter;
        this.restTemplate = restTemplate;
        this.urls = urls;
        this.temp = temp;
        this.eventRegistrar = eventRegistrar;
        // Appends the deploy path, adding a slash only when one is missing: "base" and "base/"
        // both become "base/deploy/". The injected array is changed in place.
        for (int i = 0; i < urls.length; i++) {
            this.urls[i] = CommonUtils.concatenate(this.urls[i],
                    this.urls[i].charAt(this.urls[i].length() - 1) == '/' ? "deploy/" : "/deploy/");
        }
    }

    public List<Object> send(String appid) throws ManagedServerException, HttpStatusException {
        Path zip;
        try {
            zip = prepareDeploy(appid, true);
        } catch(HttpStatusException ex) {
            throw ex;
        } catch(IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
        long crc32;
        // The CRC32 is read from the finished zip, after prepareDeploy has closed its file system
        // and the archive has been written.
        try(InputStream in = new BufferedInputStream(Files.newInputStream(zip))) {
            crc32 = DogisUtils.getCrc32(in);
        } catch(IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ManagedServerException("CRC32 read error");
        }
        // The key is the current UTC date in ISO form, the CRC32 in decimal, and the appid, joined
        // by '#'. It is encrypted before it goes into the header.
        String key = CommonUtils.concatenate(
                LocalDate.now(ZoneId.of("Z")).toString(), "#",
                Long.toString(crc32), "#",
                appid
        );
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-D6-Deploy", crypter.encrypt(key));
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        ArrayList<Object> result = new ArrayList<>();
        // Every URL is tried even if earlier ones fail, because sendFile records errors instead of
        // throwing them.
        for (String url : urls) {
            sendFile(zip, url, headers, result);
        }
        eventRegistrar.registerDeploy(appid, result);
        return result;
    }

    public Path prepareExport(String appid) throws IOException {
        // Reads "_fatLayer" from the stored configuration, and its keys are the layer ids to copy.
        Map<String, Object> app = confSrv.getApplicationConfiguration(appid, null);
        Map<String, Object> fatz = (Map<String, Object> ) app.get("_fatLayer");
        Path zipFile = temp.getTempFilePath("todeploy-", ".zip");
        URI uri = URI.create("jar:" + zipFile.toUri().toString());
        // The archive is written when this file system closes, so zipFile is complete only after
        // the try block ends.
        try(FileSystem zip = FileSystems.newFileSystem(uri, zipEnv)) { 
            Path root = zip.getRootDirectories().iterator().next();
            // The export layout nests the application under applications/<appid>, while
            // prepareDeploy uses a single application folder.
            Path dir = root.resolve("applications").resolve(appid);
            Files.createDirectories(dir);
            confSrv.addApplication(appid, dir);
            // A layers folder is created whenever the map exists, even if it is empty, but layers
            // are copied only when it has entries.
            if(fatz != null){
                dir = root.resolve("layers");
                Files.createDirectory(dir);
                if(!fatz.isEmpty()) {
                    confSrv.addLayers(fatz.keySet(), dir);
                }
            }
        }
        return zipFile;
    }

    public Path prepareDeploy(String appid, boolean addFatz) throws IOException {
        // Without addFatz the map stays empty and no layers folder is made.
        Map<String, Object> fatz = Map.of();
        if(addFatz) {
            Map<String, Object> app = confSrv.getApplicationConfiguration(appid, null);
            fatz = (Map<String, Object> ) app.get("_fatLayer");
        }
        Path zipFile = temp.getTempFilePath("todeploy-", ".zip");
        URI uri = URI.create("jar:" + zipFile.toUri().toString());
        try(FileSystem zip = FileSystems.newFileSystem(uri, zipEnv)) {
            Path root = zip.getRootDirectories().iterator().next();
            Path dir = root.resolve("application");
            Files.createDirectory(dir);
            confSrv.addApplication(appid, dir);
            if(addFatz){
                dir = root.resolve("layers");
                Files.createDirectory(dir);
                // Unlike prepareExport, a missing "_fatLayer" map here still produces an empty
                // layers folder.
                if(fatz != null && !fatz.isEmpty()) {
                    confSrv.addLayers(fatz.keySet(), dir);
                }
            }
        }
        return zipFile;
    }
    
    protected void sendFile(Path zip, String url, HttpHeaders headers, List<Object> list){
        // The entry is added to the list first, so every URL shows up in the result with either
        // "result" set to OK or an "error" message.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        list.add(result);
        result.put("url", url);
        try(BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zip))) {
            // A fresh stream is opened for each URL, because a stream resource can be read only
            // once.
            InputStreamResource file = new InputStreamResource(in);
            HttpEntity<Resource> entity = new HttpEntity<>(file, headers);
            // The response body is thrown away. Any failure, whether an error status or a
            // transport problem, ends up in the catch block.
            restTemplate.exchange(url, HttpMethod.POST, entity, String.class).getBody();
            result.put("result", "OK");
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            result.put("error", ex.getMessage());
        }
    }

}
