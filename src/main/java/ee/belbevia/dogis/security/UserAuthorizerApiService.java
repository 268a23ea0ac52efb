/*
 * Client for an external authorizer REST service, created only when
 * application.authorizer.service.url is set. The constructor derives four endpoint URIs from that
 * base. Three readers fetch JSON arrays of user authorities, secured resources and organizations
 * and return them as lists, while registerSession posts a user's session id and names. Each call
 * throws StreamBreakerException when the status differs from the one it expects.
 */
package ee.belbevia.dogis.security;

import ee.belbevia.dogis.exception.StreamBreakerException;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@ConditionalOnExpression("'${application.authorizer.service.url:}'!=''")
@Service
public class UserAuthorizerApiService {

  private final RestTemplate restTemplate;

  protected final URI authoritiesUrl;

  protected final URI resourcesUrl;

  protected final URI organizationsUrl;

  protected final URI registerUrl;

  protected UserAuthorizerApiService(
      RestTemplate restTemplate,
      @Value("${application.authorizer.service.url}") String authorizerUrl) {
    this.restTemplate = restTemplate;
    URI uri = URI.create(authorizerUrl + "/").normalize();
    authoritiesUrl = uri.resolve("authority/");
    resourcesUrl = uri.resolve("secured-resources");
    organizationsUrl = uri.resolve("organizations");
    registerUrl = uri.resolve("register/");
  }
  /**
   * Get user authorities.
   *
   * @param userid The user login identifier.
   * @return Access rigths for the user.
   */
  public List<UserAuthority> getUserAuthorities(String userid) {
    ResponseEntity<UserAuthority[]> response =
        restTemplate.getForEntity(authoritiesUrl.resolve(userid), UserAuthority[].class);
    // Only 200 counts as success; any other status that reaches this check is raised as
    // StreamBreakerException carrying the status text.
    if (response.getStatusCode() == HttpStatus.OK) {
      return returnList(response.getBody());
    }
    throw new StreamBreakerException(response.getStatusCode().toString());
  }
  /**
   * Get list of secured resources.
   *
   * @return Resource access rights list.
   */
  public List<ResourceAuthority> getAuthorizedResources() {
    // rest response as-is
    ResponseEntity<ResourceAuthority[]> response =
        restTemplate.getForEntity(resourcesUrl, ResourceAuthority[].class);
    if (response.getStatusCode() == HttpStatus.OK) {
      return returnList(response.getBody());
    }
    throw new StreamBreakerException(response.getStatusCode().toString());
  }
  /**
   * Get organization metadata.
   *
   * @return The list of managed organizations.
   */
  public List<OrganizationName> getOrganizations() {
    // rest response as-is
    ResponseEntity<OrganizationName[]> response =
        restTemplate.getForEntity(organizationsUrl, OrganizationName[].class);
    if (response.getStatusCode() == HttpStatus.OK) {
      return returnList(response.getBody());
    }
    throw new StreamBreakerException(response.getStatusCode().toString());
  }

  public void registerSession(String userid, String sessionid) {
    // Registers the session with both names passed as null.
    registerSession(userid, null, null, sessionid);
  }
  /**
   * Register user session identifier by stream API.
   *
   * @param userid The login identifier of user.
   * @param firstName The user first name.
   * @param lastName The user last name.
   * @param sessionid key to send
   */
  public void registerSession(String userid, String firstName, String lastName, String sessionid) {
    RegistrationInfo info = new RegistrationInfo(firstName, lastName, sessionid);
    URI uri = registerUrl.resolve(userid);
    RequestEntity<RegistrationInfo> request =
        RequestEntity.post(uri).contentType(MediaType.APPLICATION_JSON).body(info);
    ResponseEntity<Void> response = restTemplate.exchange(request, Void.class);
    // Registration must answer 202 Accepted; even a 200 is treated as a failure.
    if (response.getStatusCode() != HttpStatus.ACCEPTED) {
      throw new StreamBreakerException(response.getStatusCode().toString());
    }
  }

  /**
   * Returns an immutable list in both branches; the array must be non-null, and List.of throws on
   * null elements.
   */
  protected <T> List<T> returnList(T[] rest) {
    if (rest.length == 0) {
      return List.of();
    }
    return List.of(rest);
  }

  /**
   * Request body for registerSession; its components become the JSON fields firstName, lastName
   * and sessionId.
   */
  protected record RegistrationInfo(String firstName, String lastName, String sessionId) {}
}
