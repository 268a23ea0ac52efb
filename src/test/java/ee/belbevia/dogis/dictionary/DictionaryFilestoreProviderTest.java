package ee.belbevia.dogis.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.utils.JsonParserService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryFilestoreProviderTest {

  @Test
  void missingKeysAreWrittenBackToTheDictionaryFile(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("dictionary.json");
    Files.writeString(file, "[{\"category\":\"layer\",\"entity\":\"roads\",\"property\":\"layer-name\",\"telos\":\"label\","
        + "\"translate\":{\"et\":\"Teed\"}}]");
    DictionaryFilestoreProvider provider = new DictionaryFilestoreProvider(new DictionaryFileReader(file, new JsonParserService()));

    Map<String, String> translated = provider.translate(new String[] {"layer.roads.layer-name.label", "layer.parks.layer-name.label"}, "et")
        .stream().collect(Collectors.toMap(DictionaryTranslated::key, DictionaryTranslated::translated));
    assertEquals(Map.of("layer.roads.layer-name.label", "Teed", "layer.parks.layer-name.label", "parks.layer-name.label"), translated);

    provider.checkBook();

    String saved = Files.readString(file);
    assertTrue(saved.contains("{\"language\":\"et\",\"key\":\"layer.parks.layer-name.label\",\"translated\":\"parks.layer-name.label\"}"), saved);
    assertTrue(saved.contains("{\"language\":\"et\",\"key\":\"layer.roads.layer-name.label\",\"translated\":\"Teed\"}"), saved);
  }
}
