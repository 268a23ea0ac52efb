package ee.belbevia.dogis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class DogisApplicationInitializerTest {

  @Test
  void startedProgramListsSampleApplicationsWithEstonianLabels() {
    HttpResponse<String> response = RunningProgram.get("/config/apps/et");

    assertEquals(200, response.statusCode());
    assertTrue(response.body().contains("\"base\":{\"label\":\"Baaskaart\""), response.body());
    assertTrue(response.body().contains("\"demo\":{\"label\":\"Demokaart\""), response.body());
  }
}
