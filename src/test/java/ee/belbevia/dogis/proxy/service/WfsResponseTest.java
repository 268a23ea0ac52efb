/*
 * Runs the same WFS answers through ExportService.checkException and
 * OGRExportService.checkException and expects the same outcome from both. A feature collection
 * returns normally. An exception report becomes an HttpStatusException carrying the report's text,
 * and anything else becomes 204 "Empty response". The remote checker reports through
 * UncheckedIOException, so its cause is unwrapped to compare the two through one Check type.
 */
package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ee.belbevia.dogis.exception.HttpStatusException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.http.HttpStatus;

/** The WFS answer of an export: features pass, an exception report answers its text, the rest nothing. */
class WfsResponseTest {

  /**
   * Unlike Consumer<Path>, this method can throw the checked HttpStatusException, so both method
   * references fit it.
   */
  interface Check {
    void check(Path file) throws HttpStatusException;
  }

  @TempDir
  Path temp;

  static Stream<Check> checks() {
    // Only checkException is called on these services, and here it runs with the other constructor
    // arguments null.
    ExportService local = new ExportService("no-ogr2ogr", "", null, null, null, null);
    OGRExportService remote = new OGRExportService(null, new OGRService("http://localhost", null, null, List.of(), null),
        null, null, null);
    return Stream.of(local::checkException, file -> {
      try {
        remote.checkException(file);
      } catch (UncheckedIOException ex) {
        throw (HttpStatusException) ex.getCause();
      }
    });
  }

  private void assertAnswer(Check check, HttpStatus status, String message, String xml) throws IOException {
    // Each call overwrites the same file in the per-test temporary directory.
    Path file = Files.writeString(temp.resolve("wfs.xml"), xml);
    HttpStatusException ex = assertThrows(HttpStatusException.class, () -> check.check(file), xml);
    assertEquals(status, ex.getStatus(), xml);
    assertEquals(message, ex.getMessage(), xml);
  }

  @ParameterizedTest
  @MethodSource("checks")
  void answersTheTextOfAnExceptionReport(Check check) throws IOException {
    // Only the first line of the ServiceException text is kept: "Unknown type roads\nat query 1"
    // gives "Unknown type roads".
    assertAnswer(check, HttpStatus.BAD_REQUEST, "Unknown type roads", "<ServiceExceptionReport version=\"1.2.0\">"
        + "<ServiceException code=\"InvalidParameterValue\">Unknown type roads\nat query 1</ServiceException></ServiceExceptionReport>");
    // The message is the decoded text, so "&amp;" arrives as "&".
    assertAnswer(check, HttpStatus.BAD_REQUEST, "Bad & wrong", "<ows:ExceptionReport><ows:Exception locator=\"typeName\">"
        + "<ows:ExceptionText>Bad &amp; wrong</ows:ExceptionText></ows:Exception></ows:ExceptionReport>");
    // With no ExceptionText, the locator attribute becomes the message.
    assertAnswer(check, HttpStatus.BAD_REQUEST, "typeName",
        "<ows:ExceptionReport><ows:Exception locator=\"typeName\"/></ows:ExceptionReport>");
    // A report with no exception at all answers 500.
    assertAnswer(check, HttpStatus.INTERNAL_SERVER_ERROR, "Unspecified WFS exception", "<ows:ExceptionReport/>");
  }

  @ParameterizedTest
  @MethodSource("checks")
  void passesFeaturesAndAnswersNoContentForAnythingElse(Check check) throws IOException {
    check.check(Files.writeString(temp.resolve("features.xml"),
        "<wfs:FeatureCollection><wfs:member><a/></wfs:member></wfs:FeatureCollection>"));

    // An empty file and XML that is not a WFS answer both give 204.
    assertAnswer(check, HttpStatus.NO_CONTENT, "Empty response", "");
    assertAnswer(check, HttpStatus.NO_CONTENT, "Empty response", "<html>Not a WFS</html>");
  }
}
