/*
 * Holds the key names and header names used in configuration JSON, along with a recursive search
 * for fat layer ids. seekForFats walks the tree of maps and lists that a parsed JSON document
 * forms. At any depth, the value under the key "fatLayerId" is recorded when it is a non-blank
 * string. The two overloads call each other: the map form checks keys, and the list form only
 * descends. Found ids become keys of target, so a repeated id is stored once.
 */
package ee.belbevia.dogis.configuration;

import ee.belbevia.dogis.exception.HttpStatusException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ConfigurationConstants {
  public final static String SUPERAPP_ID = "coreAppId";
  public final static String SUPERAPP_TAG = "_coreApp";
  public final static String FATLAYER_ID = "fatLayerId";
  public final static String FATLAYER_TAG = "_fatLayer";
  public final static String STORAGEURL_TAG = "_storageUrl";
  public final static String LANGUAGES_TAG = "_languages";
  public final static String AUTHORIZED_TAG = "_authorized";
  public final static String USERNAME_TAG = "_username";
  public final static String BOOKMARK_TAG = "_bookmark";
  public final static String BOOKMARK_SOURCE = "_sourceAppId";
  public final static String MODULES_TAG = "_mods";
  public final static String LAYER_WFS_TAG = "WFS";
  public final static String LAYER_WFS_EDIT_TAG = "edit";
  public final static String APPLICATION_LAYER_EDIT_GEOMETRY_TAG = "geomRedig";
  public final static String APPLICATION_LAYER_EDIT_ATTRIBUTE_TAG = "attributeRedig";
  public final static String DEPLOY_HEADER = "X-D6-Deploy";
  public final static String DEPLOY_APP = "application";
  public final static String DEPLOY_LAYERS = "layers";

  private ConfigurationConstants() {
    super();
  }

  /**
   * Collect the fat layer ids of the configuration.
   *
   * @param objectMap - the configuration.
   * @param target    - the collected fat layer ids.
   */
  public static void seekForFats(
      final Map<String, Object> objectMap,
      final Map<String, Object> target) throws HttpStatusException {
    // Given {"a":[{"fatLayerId":"L1"},{"b":{"fatLayerId":"L1"}}]}, the list and both nested maps
    // are visited, and target ends with the single entry L1 -> fatLayerId.
    for (final Map.Entry<String, Object> entry : objectMap.entrySet()) {
      final Object value = entry.getValue();
      if (value == null) {
        // nothing to do
      } else if (value instanceof String) {
        final String text = (String) value;
        if (!StringUtils.isBlank(text)) {
          // Non-string values under fatLayerId, such as numbers, fall through the type checks and
          // are ignored.
          if (FATLAYER_ID.equals(entry.getKey())) {
            // The marker value FATLAYER_ID shows how the id was found; any entry already in target
            // under the same id is overwritten.
            target.put(text, FATLAYER_ID);
          }
        }
      } else if (value instanceof Map) {
        // The cast assumes nested maps come from JSON parsing with string keys.
        seekForFats((Map<String, Object>) value, target);
      } else if (value instanceof List) {
        seekForFats((List<Object>) value, target);
      }
    }
  }

  /**
   * Collect the fat layer ids of the configuration list.
   *
   * @param items  - the configuration.
   * @param target - the collected fat layer ids.
   */
  protected static void seekForFats(
      final List<Object> items,
      final Map<String, Object> target) throws HttpStatusException {
    // Plain strings in a list are skipped, because only a map entry supplies the key that marks a
    // fat layer id.
    for (final Object value : items) {
      if (value == null) {
        // nothing to do
      } else if (value instanceof Map) {
        seekForFats((Map<String, Object>) value, target);
      } else if (value instanceof List) {
        seekForFats((List<Object>) value, target);
      }
    }
  }
}
