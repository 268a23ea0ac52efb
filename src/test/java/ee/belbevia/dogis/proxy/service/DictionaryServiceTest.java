package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.dictionary.DictionaryProvider;
import ee.belbevia.dogis.dictionary.DictionaryTranslated;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.utils.DogisUtils;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DictionaryServiceTest {

  @Test
  void applicationMessagesWinOverTheDictionary() throws IOException {
    Properties messages = new Properties();
    messages.setProperty("toolbar.search", "Find");
    messages.setProperty("welcome.text", "Hello");
    ConfigurationManager store = (ConfigurationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ConfigurationManager.class}, (proxy, method, args) -> messages);
    DictionaryProvider dictionary = new DictionaryProvider() {
      @Override
      public List<DictionaryTranslated> translate(String[] keys, String language) {
        return Arrays.stream(keys).map(key -> new DictionaryTranslated(key, language + " " + key)).toList();
      }

      @Override
      public String translate(String key, String language) {
        return key;
      }

      @Override
      public void clearCache() {
      }
    };
    DictionaryService service = new DictionaryService(store, dictionary, new DogisUtils(null, "et,en") { });
    String[] keys = {"toolbar.search", "layer.roads.layer-name.label"};

    Map<String, String> english = service.getDictionary("demo", "en", keys).stream()
        .collect(Collectors.toMap(DictionaryTranslated::key, DictionaryTranslated::translated));

    assertEquals(Map.of("toolbar.search", "Find", "welcome.text", "Hello",
        "layer.roads.layer-name.label", "en layer.roads.layer-name.label"), english);
    assertThrows(Http404Exception.class, () -> service.getDictionary("demo", "fr", keys));
  }
}
