package ee.belbevia.dogis.common.reader;

/**
 * Holds the shared names of app parameters, message payload tags, the deploy header and its
 * values, so every reader agrees on one spelling. CONFSTORENAME is a property placeholder rather
 * than a path, so it has to be resolved before use. The class is final and has only static
 * constants.
 */
public final class ConfigurationConstants {
	/**
	 * The private constructor prevents instances, since the class only groups constants and has no
	 * state.
	 */
	private ConfigurationConstants() {}
	
	/** App parameter name for superapp id */
	public static final String SUPERAPP_ID  = "coreAppId";
	/** Tag for Superapp list in the message payload */
	public static final String SUPERAPP_TAG = "_coreApp";
	/** App parameter name for fatlayer id */
	public static final String FATLAYER_ID = "fatLayerId";
	/** Tag for Fatlayer list in the message payload */
	public static final String FATLAYER_TAG = "_fatLayer";
	/** Tag for languages list in the message payload */
	public static final String LANGUAGES_TAG = "_languages";
	/** Tag for authentication in the message payload */
	public static final String AUTHORIZED_TAG = "_authorized";
	/** Tag for username in the message payload */
	public static final String USERNAME_TAG = "_username";
	/** Tag for saving bookmarks */
	public static final String BOOKMARK_TAG = "_bookmark";
	/** Source application */
	public static final String BOOKMARK_SOURCE = "_sourceAppId";
	/** TAG for active modules */
	public static final String MODULES_TAG = "_mods";
	/** Tag for WFS layers */
	public static final String LAYER_WFS_TAG = "WFS"; 
	/** Tag for WFS layers in edit mode */
	public static final String LAYER_WFS_EDIT_TAG = "edit";
	/** Attribute name for geometry editing */
	public static final String APPLICATION_LAYER_EDIT_GEOMETRY_TAG = "geomRedig";
	/** Attribute name for attribute editing */
	public static final String APPLICATION_LAYER_EDIT_ATTRIBUTE_TAG = "attributeRedig";
	/** Header name for identifying things to be deployed */ 
	public static final String DEPLOY_HEADER = "X-D6-Deploy";
	/** Value in deploy header, i.e. define that application details need to be deployed */
	public static final String DEPLOY_APP = "application";
	/** Value in deploy header, i.e. define that layer details need to be deployed */
	public static final String DEPLOY_LAYERS = "layers";
	/** Store name for configuration elements */
	public static final String CONFSTORENAME = "${application.proxy.configuration.store.path}";
}
