/*
 * Parses JSON text into maps or lists through one Jackson ObjectMapper that allows comments. The
 * Reader variants first copy the whole input into a caller-supplied StringBuilder, so the caller
 * keeps the raw text, and then parse that text as one document.
 */
package ee.belbevia.dogis.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.json.JsonParser;

/**
 * Class for parsing JSON responses.
 */
class ObjectParser {

  private final JacksonJsonParser parser = new JacksonJsonParser();

  JsonParser getJsonParser() {
    return parser;
  }

  ObjectMapper getObjectMapper() {
    return parser.objectMapper;
  }

  /**
   * Each line is appended with a trailing newline. Text already in sb stays in front of the new
   * input and is parsed with it. Closing rd also closes the passed reader.
   */
  List<Object> parseJsonList(final Reader json, final StringBuilder sb) {
    try (BufferedReader rd = json instanceof BufferedReader buffered ? buffered : new BufferedReader(json)) {
      rd.lines().forEach(line -> sb.append(line).append('\n'));
    } catch (final IOException ex) { // NOPMD: EmptyCatchBlock
      // Parses what has been read.
    }
    // An empty or malformed buffer ends in IllegalArgumentException from parseList.
    return parser.parseList(sb.toString());
  }

  Map<String, Object> parseJson(final Reader json, final StringBuilder sb) {
    try (BufferedReader rd = json instanceof BufferedReader buffered ? buffered : new BufferedReader(json)) {
      rd.lines().forEach(line -> sb.append(line).append('\n'));
    } catch (final IOException ex) { // NOPMD: EmptyCatchBlock
      // Parses what has been read.
    }
    return parser.parseMap(sb.toString());
  }

  /**
   * JSON parsing implementation by Jackson.
   */
  private static class JacksonJsonParser implements JsonParser {

    /**
     * LinkedHashMap target so objects keep the key order of the input.
     */
    private final MapType mapType; // NOSONAR - One usage in this scope.

    /**
     * ArrayList of Object; nested values become maps, lists, strings, numbers, booleans or null.
     */
    private final CollectionType listType; // NOSONAR - One usage in this scope.

    /**
     * Shared with callers through getObjectMapper, so they get the same comment-tolerant settings.
     */
    protected final ObjectMapper objectMapper;

    protected JacksonJsonParser() {
      // Comments are allowed in parsed JSON.
      final JsonFactory factory = new JsonFactory();
      factory.enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS);
      objectMapper = new ObjectMapper(factory);
      final TypeFactory typeFactory = objectMapper.getTypeFactory();
      listType = typeFactory.constructCollectionType(ArrayList.class, Object.class);
      mapType = typeFactory.constructMapType(LinkedHashMap.class, String.class, Object.class);
    }

    @Override
    public Map<String, Object> parseMap(final String json) {
      try {
        // Any failure, including a top-level array instead of an object, is wrapped in
        // IllegalArgumentException.
        return objectMapper.readValue(json, mapType);
      } catch (final Exception ex) {
        throw new IllegalArgumentException("Cannot parse JSON", ex);
      }
    }

    @Override
    public List<Object> parseList(final String json) {
      try {
        return objectMapper.readValue(json, listType);
      } catch (final Exception ex) {
        throw new IllegalArgumentException("Cannot parse JSON", ex);
      }
    }
  }

}
