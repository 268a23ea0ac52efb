package ee.belbevia.dogis.security;

/**
 * Organization metadata values.
 *
 * @param code THe administrative code of organization.
 * @param name The lable or title of organization.
 */
public record OrganizationName(String code, String name) {}
