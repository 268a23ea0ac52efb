/*
 * Exposes JSON parsing as a service by delegating to ObjectParser, which holds one
 * comment-tolerant Jackson mapper.
 */
package ee.belbevia.dogis.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Service for parsing JSON.
 */
@Service
public class JsonParserService {

  private final ObjectParser parser = new ObjectParser();

  /**
   * Result keeps key order; malformed input throws IllegalArgumentException.
   */
  public Map<String, Object> parseJson(final String json) {
    return parser.getJsonParser().parseMap(json);
  }

  public Map<String, Object> parseJson(final Reader json, final StringBuilder sb) {
    return parser.parseJson(json, sb);
  }

  public List<Object> parseJsonList(final Reader json, final StringBuilder sb) {
    return parser.parseJsonList(json, sb);
  }

  public ObjectMapper getObjectMapper() {
    return parser.getObjectMapper();
  }

}
