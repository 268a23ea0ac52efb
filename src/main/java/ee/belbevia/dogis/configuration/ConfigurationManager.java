/*
 * Defines the storage contract for application configurations, shared layers, manuals, message
 * dictionaries and archive deployment, with implementations supplying the reads and writes. The
 * only shared logic links an application to its parent. getApplicationConfiguration reads through
 * the implementation and records the configuration's coreAppId in a map shared by all
 * implementations, and getSuperApplication later reads that map. A parent is therefore known only
 * after that application has been fetched once through getApplicationConfiguration, not through
 * readApplicationConfiguration.
 */
package ee.belbevia.dogis.configuration;

import ee.belbevia.dogis.exception.HttpStatusException;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;

public interface ConfigurationManager {
    String APPROOT = "applications";
    String FATROOT = "layers";
    String CONF_FILENAME = "application.json";
    String MESSAGES = "messages_";
    String MANUAL = "manual_";
    String JSON = ".json";
    String PROPS = ".properties";
    String PDF = ".pdf";
    String HTML = ".html";
    String METAINFO = "metainfo";
    String TAGS = "tags";
    String VISUAL = "visual";
    String HIDDEN = "hidden";
    String NOTDEPLOYABLE = "Not deployable configuration storage";

    /**
     * Nested holder that keeps the parent map out of the public interface constants; its protected
     * field is reachable from this package, and the private constructor blocks instances.
     */
    class Local {
        protected static final Map<String, Optional<String>> applicationParent = new ConcurrentHashMap<>();

        private Local() {
        }
    }

    default Optional<String> getSuperApplication(String appid) {
        return Local.applicationParent.getOrDefault(appid, Optional.empty());
    }

    boolean isDeployable();

    default Map<String, Object> getApplicationConfiguration(String appid, HttpSession session) throws HttpStatusException {
        Map<String, Object> app = readApplicationConfiguration(appid, session);
        // Values are wrapped in Optional because ConcurrentHashMap rejects nulls, so a
        // configuration without coreAppId is stored as empty. computeIfAbsent keeps the first
        // value seen for an appid, so a later coreAppId change is not picked up here.
        Local.applicationParent.computeIfAbsent(appid, a -> Optional.ofNullable((String) app.get("coreAppId")));
        return app;
    }

    Map<String, Object> readApplicationConfiguration(String appid, HttpSession session) throws HttpStatusException;

    Map<String, Object> getFatLayer(String layerName, HttpSession session) throws HttpStatusException;

    Resource getApplicationManual(String appid, String language) throws HttpStatusException;

    Resource getApplicationManual(String appid, String language, String manualName) throws HttpStatusException;

    Properties getAppDictionary(String appid, String language) throws IOException;

    List<String> getApplicationsList();

    List<String> getApplicationsSelectableList();

    Map<String, Map<String, String>> getFatLayerList();

    void deployApplication(String appid, Path archive) throws IOException;

    void deployLayers(Path archive) throws IOException;

    Path getStorePath();

    void addLayers(Set<String> layers, Path archive) throws IOException;

    void addApplication(String appid, Path archive) throws IOException;

    void saveLayer(String layerName, String content) throws IOException;

    String getApplicationTimestamp(String appid);

    String getLayerTimestamp(String layerName);

    void clearCache();
}
