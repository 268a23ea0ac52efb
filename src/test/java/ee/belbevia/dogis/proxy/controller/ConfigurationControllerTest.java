/*
 * Unit-tests the layer search of ConfigurationController without a running program, passing null
 * for all three constructor arguments, since filterLayers works only on the map it is given. Each
 * case shows which layers, keyed by id with a label and tags, match a search text.
 */
package ee.belbevia.dogis.proxy.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigurationControllerTest {

  private final ConfigurationController controller = new ConfigurationController(null, null, null);

  /**
   * Three layers: two have a label and tags, and one has a label only.
   */
  private final Map<String, Map<String, String>> all = Map.of(
      "roads", Map.of("label", "Teed", "tags", "transport"),
      "buildings", Map.of("label", "Hooned", "tags", "ehitised"),
      "notes", Map.of("label", "Märkmed"));

  @Test
  void searchMatchesIdLabelOrTagsIgnoringCaseAndOuterPercentSigns() {
    assertEquals(Set.of("roads"), search("%TEED%"));
    assertEquals(Set.of("roads"), search("transp"));
    assertEquals(Set.of("buildings"), search("build"));
    // a layer without tags is never found
    assertEquals(Set.of(), search("märk"));
    // nothing left to search for: every layer
    assertEquals(all.keySet(), search("%"));
  }

  /**
   * Wraps the text in a SearchReq and keeps only the ids of the matching layers.
   */
  private Set<String> search(String text) {
    return controller.filterLayers(all, new ConfigurationController.SearchReq(text)).keySet();
  }
}
