/*
 * Tests the file-backed dictionary. DictionaryFilestoreProvider translates keys through a
 * DictionaryFileReader over a JSON file, remembers the keys it had no entry for, and checkBook
 * writes the known and missing keys back into the file. The tests cover that write-back, the
 * refusal to overwrite a file that no longer parses, and the error raised when the target cannot
 * be written.
 */
package ee.belbevia.dogis.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.utils.JsonParserService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryFilestoreProviderTest {

  @Test
  void missingKeysAreWrittenBackToTheDictionaryFile(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("dictionary.json");
    // Book entries are grouped by category, entity, property and telos; as the expected
    // translations show, a key is those four parts joined by dots.
    Files.writeString(file, "[{\"category\":\"layer\",\"entity\":\"roads\",\"property\":\"layer-name\",\"telos\":\"label\","
        + "\"translate\":{\"et\":\"Teed\"}}]");
    DictionaryFilestoreProvider provider = new DictionaryFilestoreProvider(new DictionaryFileReader(file, new JsonParserService()));

    Map<String, String> translated = provider.translate(new String[] {"layer.roads.layer-name.label", "layer.parks.layer-name.label"}, "et")
        .stream().collect(Collectors.toMap(DictionaryTranslated::key, DictionaryTranslated::translated));
    // A key with no entry comes back as itself without its leading category part, so
    // layer.parks.layer-name.label becomes parks.layer-name.label.
    assertEquals(Map.of("layer.roads.layer-name.label", "Teed", "layer.parks.layer-name.label", "parks.layer-name.label"), translated);

    // After checkBook the file holds flat entries with language, key and translated text, for the
    // key that was found and for the one that was missing.
    provider.checkBook();

    String saved = Files.readString(file);
    assertTrue(saved.contains("{\"language\":\"et\",\"key\":\"layer.parks.layer-name.label\",\"translated\":\"parks.layer-name.label\"}"), saved);
    assertTrue(saved.contains("{\"language\":\"et\",\"key\":\"layer.roads.layer-name.label\",\"translated\":\"Teed\"}"), saved);
  }

  @Test
  void aBookThatDoesNotParseIsNotOverwritten(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("dictionary.json");
    String book = "[{\"category\":\"layer\",\"entity\":\"roads\",\"property\":\"layer-name\",\"telos\":\"label\","
        + "\"translate\":{\"et\":\"Teed\"}},{\"category\":\"layer\",\"entity\":5,\"property\":\"layer-name\","
        + "\"telos\":\"label\",\"translate\":{\"et\":\"Viis\"}}]";
    // Starts from an empty book so that the first translate records a missing key and gives
    // checkBook something to write.
    Files.writeString(file, "[]");
    DictionaryFileReader reader = new DictionaryFileReader(file, new JsonParserService());
    DictionaryFilestoreProvider provider = new DictionaryFilestoreProvider(reader);
    provider.translate("layer.parks.layer-name.label", "et");

    // Replaces the file with one whose second entry has a numeric entity, then clears the reader's
    // cached dictionary so the next read goes back to the file.
    Files.writeString(file, book);
    reader.dictionary.set(null);
    provider.checkBook();

    // The book that does not parse must come back unchanged, byte for byte.
    assertEquals(book, Files.readString(file));
  }

  @Test
  void aBookThatCannotBeWrittenIsReported(@TempDir Path dir) {
    // The reader is pointed at the temporary folder itself rather than a file inside it, so saving
    // cannot write and must raise ManagedServerException.
    DictionaryFileReader reader = new DictionaryFileReader(dir, new JsonParserService());

    assertThrows(ManagedServerException.class,
        () -> reader.saveBook(Set.of(new DictionaryEntry("et", "layer.parks.layer-name.label", null))));
  }
}
