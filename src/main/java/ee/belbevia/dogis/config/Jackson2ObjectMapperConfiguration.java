/*
 * Defines two Jackson beans: a JSON HTTP converter built on a copy of the context ObjectMapper
 * with a higher string-length limit, and a mapper builder that skips null fields, ignores unknown
 * properties and writes dates as formatted strings. The property
 * application.jackson.builder.datetime.zoned picks one of two patterns. A single LocalDateTime
 * serializer made from that pattern backs the Date serializer and the LocalDateTime serializer, so
 * both types come out in the same format. MvcConfiguration builds its own mappers from this
 * builder.
 */
package ee.belbevia.dogis.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;

import ee.belbevia.dogis.utils.CommonUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * Jackson JSON and XML conversion customisations for Spring WebMvc engine.
 *
 */
@Configuration(proxyBeanMethods = false)
public class Jackson2ObjectMapperConfiguration {


  protected Jackson2ObjectMapperConfiguration() {
    super();
  }

  @Bean
  protected MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter(ObjectMapper objectMapper) {
    // The limit is set on the copy so the shared ObjectMapper bean keeps its own parser
    // constraints; it lets one JSON string value be up to 100,000,000 characters.
    ObjectMapper mapper = objectMapper.copy();
    // increase the max string length parsed by streaming parser
    mapper.getFactory().setStreamReadConstraints(StreamReadConstraints.builder()
        .maxStringLength(100_000_000)
        .build());
    return new MappingJackson2HttpMessageConverter(mapper);
  }

  /**
   * JsonSerializer and JsonDeserializer implementations are thread-safe.
   * {@link DateTimeFormatter} is immutable thread-safe.
   *
   * @param zonedDate - add Z to the date
   * @return the builder
   */
  @Bean
  protected Jackson2ObjectMapperBuilder jacksonBuilder(@Value("${application.jackson.builder.datetime.zoned:false}") boolean zonedDate) {
    final Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();

    // Unknown incoming fields are ignored instead of failing; disabling the timestamp features
    // stops dates being written as numbers.
    builder.serializationInclusion(JsonInclude.Include.NON_NULL)
        .failOnUnknownProperties(false)
        .featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .featuresToDisable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);

    // Chosen once per builder and captured by the anonymous serializers below, which is why it
    // must be final.
    final JsonSerializer<LocalDateTime> serializer;
    if (zonedDate) {
      // The quoted 'Z' is written as literal text; the pattern reads no zone from the value, so
      // the time must already be in the form that convertToLocalDateTimeZ returns.
      serializer = getSerializer("yyyy-MM-dd'T'HH:mm:ss'Z'");
      builder.serializerByType(Date.class, new JsonSerializer<Date>() {
        @Override
        public void serialize(Date value, JsonGenerator jgen, SerializerProvider serializers) throws IOException {
          // formatted with Z suffix
          serializer.serialize(CommonUtils.convertToLocalDateTimeZ(value), jgen, serializers);
        }
      });
    } else {
      serializer = getSerializer("yyyy-MM-dd'T'HH:mm:ss");
      builder.serializerByType(Date.class, new JsonSerializer<Date>() {
        @Override
        public void serialize(Date value, JsonGenerator jgen, SerializerProvider serializers) throws IOException {
          // local date-time in the default timezone, no Z suffix
          LocalDateTime dateTime = null;
          // A null Date gives a null dateTime, and the shared serializer then writes nothing.
          if (value != null) {
            // getTimezoneOffset is the default-zone offset in minutes with the sign reversed, so
            // subtracting it turns UTC into local wall time: an instant at 10:00 UTC in a UTC+2
            // zone gives offset -120, and 10:00 minus -120 minutes is 12:00.
            dateTime = value.toInstant().atZone(ZoneOffset.UTC).toLocalDateTime()
                .minusMinutes(value.getTimezoneOffset())
                .truncatedTo(ChronoUnit.MILLIS); // remove nanoseconds, we have millis
          }
          serializer.serialize(dateTime, jgen, serializers);
        }
      });
    }
    // LocalDateTime values use the same pattern as Date values, so both types look alike in JSON
    // whichever mode is set.
    builder.serializerByType(LocalDateTime.class, new JsonSerializer<LocalDateTime>() {
      @Override
      public void serialize(LocalDateTime value, JsonGenerator jgen, SerializerProvider serializers) throws IOException {
        serializer.serialize(value, jgen, serializers);
      }
    });
    return builder;
  }

  /**
   * Makes a serializer that writes a LocalDateTime as a JSON string in the given pattern.
   */
  protected JsonSerializer<LocalDateTime> getSerializer(String pattern) {
    return new JsonSerializer<>() {

      // Built once per serializer; DateTimeFormatter is immutable, so concurrent requests can
      // share it.
      private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);

      @Override
      public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // A null value writes no token at all.
        if (value == null) {
          return;
        }
        gen.writeString(formatter.format(value));
      }
    };
  }
}
