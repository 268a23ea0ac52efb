/*
 * Holds the caller's identity for the current thread. initState builds a snapshot from session
 * attributes, the static getters read it, and clearState drops it. Before any initState on a
 * thread, or after clearState, every getter sees the shared anonymous snapshot: null user fields
 * and an empty permission matrix. The set getters never return null.
 */
package ee.belbevia.dogis.proxy.authorize;

import jakarta.servlet.http.HttpSession;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ProxyAuthentication {

    private static final Authentication ANONYMOUS = new Authentication();

    /**
     * Because of withInitial, get() never returns null, and after remove() the next get() falls
     * back to ANONYMOUS.
     */
    private static final ThreadLocal<Authentication> CURRENT = ThreadLocal.withInitial(() -> ANONYMOUS);

    public static void initState(HttpSession session) {
        // A session counts as authenticated only if its X-D6-IDCode attribute is a non-blank
        // string. Otherwise, including when the session is null, the anonymous snapshot is used.
        CURRENT.set(session != null && StringUtils.isNotBlank((String) session.getAttribute("X-D6-IDCode")) ? new Authentication(session) : ANONYMOUS);
    }

    public static void clearState() {
        CURRENT.remove();
    }

    public static String getUserIdCode() {
        return CURRENT.get().useridcode;
    }

    public static String getMapsession() {
        return CURRENT.get().mapsession;
    }

    public static String getUserName() {
        return CURRENT.get().username;
    }

    public static boolean isAuthenticated(){
        return CURRENT.get().authenticated;
    }

    public static Set<String> getOrganizations(){
        var map = CURRENT.get().matrix.get("#ORGANIZATION#");
        return map == null? Set.of() : map.keySet();
    }

    /**
     * The organizations whose entry in the matrix is true: the user manages their bookmarks.
     */
    public static Set<String> getManageBookmarks(){
        var map = CURRENT.get().matrix.get("#ORGANIZATION#");
        return map == null? Set.of() : map.entrySet().stream().filter(e -> Boolean.TRUE.equals(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Gives a three-way answer: empty when the resource has no matrix entry or the entry lacks
     * droit, otherwise the stored Boolean. For example, matrix {layerA:{read:true}} gives
     * Optional[true] for (layerA, read) and empty for (layerA, write).
     */
    public static Optional<Boolean> hasRightOn(String resourceName, String droit) {
         var map = CURRENT.get().matrix.get(resourceName);
        return map == null? Optional.empty() : Optional.ofNullable(map.get(droit));
    }

    private static final class Authentication {

        protected final boolean authenticated;
        protected final String useridcode;
        protected final String username;
        protected final String mapsession;
        // readonly; lookup[resourceName][droit]
        protected final Map<String, Map<String, Boolean>> matrix;

        protected Authentication() {
            this.authenticated = false;
            this.username = null;
            this.mapsession = null;
            this.useridcode = null;
            this.matrix = Map.of();
        }

        protected Authentication(HttpSession session) {
            this.authenticated = true;
            this.useridcode = (String) session.getAttribute("X-D6-IDCode");
            this.username = (String) session.getAttribute("X-D6-User-Name");
            String mapsession = (String) session.getAttribute("X-D6-Mapsession");
            this.mapsession = StringUtils.isNotBlank(mapsession) ? mapsession : null;
            Object mx = session.getAttribute("my#matrix");
            // The session's map is cast without checks and kept as the same instance, so it must
            // map resource names to right-to-Boolean maps.
            this.matrix = mx == null ? Map.of() : (Map) mx;
        }
    }

    private ProxyAuthentication() {
    }
}
