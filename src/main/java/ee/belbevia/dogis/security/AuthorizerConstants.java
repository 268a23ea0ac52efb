package ee.belbevia.dogis.security;

/**
 * Holds names only; the protected constructor keeps it from being instantiated outside the package
 * and subclasses.
 */
public final class AuthorizerConstants {

  /**
   * Header and attribute names carry the "X-D6-" prefix; changing one breaks every sender and
   * reader of that name.
   */
  public static final String MAPSESSION = "X-D6-Mapsession";

  /**
   * Gives rights to see identity number
   */
  public static final String IDENTITY = "X-D6-IDCode";

  /**
   * Name of the authorized session owner.
   */
  public static final String USER_FULLNAME = "X-D6-User-Name";

  /**
   * Key name under which the rights matrix is stored; it is not an HTTP header like the "X-D6-"
   * names.
   */
  public static final String USER_RIGHTS_MATRIX = "my#matrix";

  /**
   * Gives rights to see socially sensitive data
   */
  public static final String RIGHT_ON_DATA = "data";
  /**
   * Gives rights for creation, modification, deletion and also viewing of all social and all spatial data
   * <br/>See description for Layer
   */
  public static final String RIGHT_ON_GEOMETRY = "geometry";
  /**
   * Gives rights to administration of applications and sessions (server, not client part)
   */
  public static final String RIGHT_ON_APPLICATION = "#APP#";
  /**
   * Gives rights to administration of layers and their groups (server, not client part)
   */
  public static final String RIGHT_ON_LAYER = "#LAYER#";
  /**
   * Gives rights to administrate people (server, not client part)
   */
  public static final String RIGHT_ON_ORGANIZATION = "#ORGANIZATION#";
  /**
   * Gives rights to administrate people (server, not client part)
   */
  public static final String RIGHT_ON_ORGANIZE_ORGANIZATION = "#ORGANIZATION#";

  public static final String PROXYURL_NAME = "X-D6-ProxyUrl";

  public static final String AUTHORIZATION_NAME = "X-D6-Authorization";

  public static final String WORK_FOR_MODULE = "X-D6-ModWork";

  protected AuthorizerConstants() {
  }
}
