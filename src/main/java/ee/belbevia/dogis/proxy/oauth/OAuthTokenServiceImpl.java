/*
 * Delegates token lookup and existence checks to the proxy mappings cache. When constructed, it
 * hooks into the given RestTemplate so outgoing requests carry a bearer token taken from that
 * cache.
 */
package ee.belbevia.dogis.proxy.oauth;

import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;

import java.util.ArrayList;

import javax.security.auth.login.CredentialNotFoundException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequestInitializer;
import org.springframework.web.client.RestTemplate;

public class OAuthTokenServiceImpl implements OAuthTokenService {

    private final ProxyMappingsCache cache;

    protected OAuthTokenServiceImpl(ProxyMappingsCache cache, RestTemplate restTemplate) {

        this.cache = cache;

        // Copies the existing initializers and appends one, so those already registered keep
        // running; the change applies to every user of this RestTemplate.
        ArrayList<ClientHttpRequestInitializer> initializers
                = new ArrayList<>(restTemplate.getClientHttpRequestInitializers());
        initializers.add(getClientHttpRequestInitializer());
        restTemplate.setClientHttpRequestInitializers(initializers);
    }

    protected ClientHttpRequestInitializer getClientHttpRequestInitializer() {

        return request -> {

            // A request that already has an Authorization header keeps it; otherwise the token is
            // fetched when the request is built, so it reflects the cache at that moment.
            if (!request.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
                request.getHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + getToken());
            }
        };
    }

    @Override
    public String getToken() {

        return cache.getToken();
    }

    @Override
    public void existsToken(String token) throws CredentialNotFoundException {

        // Any CredentialNotFoundException from the cache reaches the caller, which the
        // introspection filter reports as an inactive token.
        cache.existsToken(token);
    }
}
