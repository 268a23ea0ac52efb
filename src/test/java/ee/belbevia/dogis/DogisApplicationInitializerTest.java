/*
 * Starts the program once with an external configuration location. It then checks that
 * /config/apps/et lists the sample applications with Estonian labels, and that /actuator/info
 * shows a value from the named properties file.
 */
package ee.belbevia.dogis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DogisApplicationInitializerTest {

  @BeforeAll
  static void startWithExternalConfiguration() {
    // start sets the property only on the first call in the JVM; later calls reuse the running
    // program.
    RunningProgram.start("application.config.location=classpath:external");
  }

  @Test
  void startedProgramListsSampleApplicationsWithEstonianLabels() {
    HttpResponse<String> response = RunningProgram.get("/config/apps/et");

    assertEquals(200, response.statusCode());
    // The body is passed as the message, so a failure shows the actual JSON.
    assertTrue(response.body().contains("\"base\":{\"label\":\"Baaskaart\""), response.body());
    assertTrue(response.body().contains("\"demo\":{\"label\":\"Demokaart\""), response.body());
  }

  @Test
  void classpathConfigurationLocationLoadsTheNamedPropertiesFile() {
    HttpResponse<String> response = RunningProgram.get("/actuator/info");

    assertEquals(200, response.statusCode());
    assertTrue(response.body().contains("\"dogis6\":\"6.0-external\""), response.body());
  }
}
