/*
 * Checks the two export validators against GetFeature bodies a client might send. Each
 * parameterized test runs once for each validator supplied by validators(), so the local and the
 * OGR path must agree on every case. getFeature wraps the attributes and queries of a case in the
 * same root element, so cases differ only in those parts. Refused bodies are expected to raise
 * Http404Exception. Accepted ones are inspected as text for the rewritten count and property
 * names.
 */
package ee.belbevia.dogis.proxy.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The checks of the GetFeature a client sends for an export, on the local and the OGR service path. */
class WfsQueryTest {

  /**
   * The shape shared by both static validateWfs methods, so either fits as a method reference. The
   * arguments are the client's XML, the layer's feature name, the configured maximum count and a
   * comma-separated field list; the last two may be null.
   */
  interface Validator {
    String validate(String wfs, String featureName, Integer maxCount, String fields) throws HttpStatusException;
  }

  static Stream<Validator> validators() {
    return Stream.of(ExportController::validateWfs, OGRServiceController::validateWfs);
  }

  /**
   * Attributes must start with a space; passing an empty string leaves out the version or the
   * queries.
   */
  private static String getFeature(String attributes, String queries) {
    return "<wfs:GetFeature xmlns:wfs=\"http://www.opengis.net/wfs\"" + attributes + ">" + queries + "</wfs:GetFeature>";
  }

  @ParameterizedTest
  @MethodSource("validators")
  void refusesAQueryWithoutVersionOrOtherThanOneQueryOfTheLayersType(Validator validator) {
    String version = " version=\"2.0.0\"";
    String one = "<wfs:Query typeName=\"demo:buildings\"/>";
    // Cases in order: not XML, no version, no query, two queries, a blank type, another type, and
    // a type whose name only ends in the layer's name. The accepted cases below show that a bare
    // name or any prefix before the colon passes.
    for (String wfs : List.of("not xml", getFeature("", one), getFeature(version, ""), getFeature(version, one + one),
        getFeature(version, "<wfs:Query typeName=\" \"/>"), getFeature(version, "<wfs:Query typeName=\"demo:roads\"/>"),
        getFeature(version, "<wfs:Query typeName=\"mybuildings\"/>"))) {
      // The body goes in as the message, so a failure names the case.
      assertThrows(Http404Exception.class, () -> validator.validate(wfs, "buildings", null, null), wfs);
    }
  }

  @ParameterizedTest
  @MethodSource("validators")
  void capsTheCountByVersionAndAsksOnlyForTheConfiguredFields(Validator validator) throws HttpStatusException {
    // With no maximum configured, a 1.1.0 query is expected to get maxFeatures="100". The
    // configured fields replace the client's own PropertyName.
    String wfs1 = validator.validate(getFeature(" version=\"1.1.0\"",
        "<wfs:Query typeName=\"buildings\"><wfs:PropertyName>owner</wfs:PropertyName></wfs:Query>"), "buildings", null, "name,geom");
    // For 2.0.0 the client's count of 99999 is expected to drop to the configured 1000, written as
    // count with no maxFeatures.
    String wfs2 = validator.validate(getFeature(" version=\"2.0.0\" count=\"99999\"", "<wfs:Query typeName=\"ns:buildings\"/>"),
        "buildings", 1000, null);

    assertTrue(wfs1.contains("maxFeatures=\"100\""), wfs1);
    assertTrue(wfs1.contains("<wfs:PropertyName>name</wfs:PropertyName><wfs:PropertyName>geom</wfs:PropertyName>"), wfs1);
    assertFalse(wfs1.contains("owner"), wfs1);
    assertTrue(wfs2.contains("count=\"1000\"") && !wfs2.contains("maxFeatures"), wfs2);
  }
}
