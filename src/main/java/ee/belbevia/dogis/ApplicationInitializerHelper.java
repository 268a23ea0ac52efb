/*
 * Static helpers for a servlet initializer. configure registers a listener that post-processes the
 * environment once it is prepared, adds the application class as a source, turns off the banner,
 * ignores command-line arguments as properties, logs startup info and forces a servlet web
 * application. onStartup limits session tracking to cookies.
 */
package ee.belbevia.dogis;

import jakarta.servlet.ServletContext;
import jakarta.servlet.SessionTrackingMode;

import java.util.EnumSet;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ApplicationInitializerHelper {

  /**
   * setting application name
   */
  public static final String APPLICATION_NAME = "spring.application.name";

  /**
   * setting file location
   */
  public static final String CONFIGURATION_LOCATION = "application.config.location";

  private ApplicationInitializerHelper() {
    super();
  }

  public static SpringApplicationBuilder configure(SpringApplicationBuilder builder, Class<? extends SpringBootServletInitializer> app) {
    // environment is post-processed as soon as it is prepared, before bean instantiation
    builder.application().addListeners(new ApplicationEnvironmentPreparedEventListener());
    final SpringApplicationBuilder source = builder.sources(app);
    // addCommandLineProperties(false) keeps command-line arguments out of the environment, so
    // settings must come from other property sources.
    source.bannerMode(Banner.Mode.OFF).addCommandLineProperties(false).logStartupInfo(true).web(WebApplicationType.SERVLET);
    return source;
  }

  public static void onStartup(ServletContext servletContext) {
    // With only COOKIE allowed, the container never carries the session id through URL rewriting.
    servletContext.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
  }

}
