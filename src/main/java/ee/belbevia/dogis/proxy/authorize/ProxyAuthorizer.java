/*
 * Contract for deciding which applications and layers the current session may use. It offers
 * single yes/no checks that may reject with Http403Exception, and filters over lists of
 * application ids or maps of layer properties.
 */
package ee.belbevia.dogis.proxy.authorize;

import ee.belbevia.dogis.exception.Http403Exception;

import jakarta.servlet.http.HttpSession;

import java.util.List;
import java.util.Map;

public interface ProxyAuthorizer {

    abstract boolean isAuthorizeableRessource(String name);

    /**
     * Authorisiert Session für die Applikation.
     */
    boolean authorizeApplication(String id) throws Http403Exception;

    /**
     * Authorisiert Session für das Layer.
     */
    boolean authorizeLayer(String id) throws Http403Exception;

    /**
     * Liefere liste von authorisierte applicationen
     */
    List<String> authorizeApplications(List<String> applicationIds, HttpSession session);

    Map<String, Map<String, String>> authorizeApplicationLayers(Map<String, Map<String, String>> layerProps, HttpSession session);
}
