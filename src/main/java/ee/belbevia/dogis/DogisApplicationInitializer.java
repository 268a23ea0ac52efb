/*
 * Starts the application in one of two ways. When deployed into a servlet container, the container
 * calls onStartup and configure. When run standalone, main builds and runs a SpringApplication
 * itself. The scanned package and the exclusion of the user-details auto-configuration apply to
 * both ways.
 */
package ee.belbevia.dogis;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication(exclude = UserDetailsServiceAutoConfiguration.class)
@ComponentScan("ee.belbevia.dogis")
public class DogisApplicationInitializer extends SpringBootServletInitializer {
  protected DogisApplicationInitializer() {
    super();
  }

  @Override
  protected SpringApplicationBuilder configure(
      final SpringApplicationBuilder application) {
    return ApplicationInitializerHelper.configure(
        application, getClass());
  }

  @Override
  public void onStartup(final ServletContext servletContext) throws ServletException {
    ApplicationInitializerHelper.onStartup(servletContext);
    // The helper works on the servlet context before super.onStartup creates and refreshes the
    // Spring application context, so its setup is in place before any bean is created.
    super.onStartup(servletContext);
  }

  public static void main(String[] args) {
    SpringApplication application = new SpringApplication(DogisApplicationInitializer.class);
    // This listener is registered only on the standalone path; the container path relies on
    // whatever the helper adds in configure.
    application.addListeners(new ApplicationEnvironmentPreparedEventListener());
    application.setBannerMode(Banner.Mode.OFF);
    application.setLogStartupInfo(true);
    application.setWebApplicationType(WebApplicationType.SERVLET);
    // An empty array is passed, so command-line arguments given to main are never handed to
    // Spring.
    application.run(new String[0]);
  }
}
