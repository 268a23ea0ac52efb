package ee.belbevia.dogis.proxy.oauth;

import javax.security.auth.login.CredentialNotFoundException;

/**
 * Token source used both to authenticate outgoing calls and to validate incoming introspection
 * requests.
 */
public interface OAuthTokenService {
    /**
     * Blocker bean keyword.
     */
    String OAUTH_TOKEN = "DoGIS:OAuthToken";

    /**
     * Access token getter.
     *
     * @return access token
     */
    String getToken();

    /**
     * Check for existence of provided token.
     *
     * @param token token to check
     * @throws CredentialNotFoundException if token not valid
     */
    void existsToken(String token) throws CredentialNotFoundException;

}
