/*
 * Resolves an application name and a configuration location, loads name.properties from that
 * location, plus an optional global file it names, into the Spring environment ahead of existing
 * sources, then adds the application name to a PostgreSQL JDBC URL. postProcessEnvironment drives
 * this order: name, location, file loading, then the URL step. The URL step comes last so it sees
 * a datasource URL supplied by the loaded files. The derived name and the boot file are added at
 * lowest precedence, while loaded files and the rewritten URL are added first.
 */
package ee.belbevia.dogis.initializer;

import ee.belbevia.dogis.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * Loads external application configuration into the Spring environment
 */
public class EnvironmentPostProcessorImpl {

  private static final String CONFIGURATION_GLOBAL        = "application.config.global";
  private static final String CLASSPATH                   = "classpath:";
  private static final String PROPERTIES                  = ".properties";
  protected static final String SPRING_DATASOURCE_URL = "spring.datasource.url";

  private final Logger logger = LoggerFactory.getLogger(EnvironmentPostProcessorImpl.class);

  public void postProcessEnvironment(ConfigurableEnvironment environment) {
    String applicationName = getApplicationName(environment);
    //... configuration location
    String configurationLocation = getApplicationConfigurationLocation(environment);
    logger.info("Load external configuration: application={} location={}", applicationName, configurationLocation);
    // A blank location skips all file loading, but the PostgreSQL step below still runs.
    if (StringUtils.isNotBlank(configurationLocation)) {
      String filename = applicationName + PROPERTIES;
      URL propertiesPath = getPropertiesPath(configurationLocation, filename);
      PropertySource<?> externalProperties = loadExternalProperties(propertiesPath);

      // process global
      String global = (String) externalProperties.getProperty(CONFIGURATION_GLOBAL);
      // The global source is added first before the application source is added first, so
      // application values end up higher and override global ones.
      if (StringUtils.isNotBlank(global)) {
        propertiesPath = getPropertiesPath(configurationLocation, global);
        PropertySource<?> globalProperties = loadExternalProperties(propertiesPath);
        environment.getPropertySources().addFirst(globalProperties);
      }
      environment.getPropertySources().addFirst(externalProperties);
    }

    // add postgre application name
    addPostgreApplicationName(environment, applicationName);
  }


  protected void addPostgreApplicationName(ConfigurableEnvironment environment, final String applicationName) {
    if (StringUtils.isNotBlank(applicationName)) {
      String springDatasourceUrl = environment.getProperty(SPRING_DATASOURCE_URL);
      if (StringUtils.isNotBlank(springDatasourceUrl) &&
          springDatasourceUrl.startsWith("jdbc:postgresql") &&
          !springDatasourceUrl.contains("ApplicationName=")) {
        Properties props = new Properties();
        props.put(SPRING_DATASOURCE_URL,
                  CommonUtils.concatenate(springDatasourceUrl,
                                          springDatasourceUrl.contains("?") ? "&" : "?",
                                          "ApplicationName=",
                                          applicationName));

        // Added first, so the rewritten URL shadows the original value in every other source.
        environment.getPropertySources().addFirst(new PropertiesPropertySource("SPRING_DATASOURCE_URL", props));
      }
    }
  }

  protected URL getPropertiesPath(final String configurationLocation, final String filename) {
    if (configurationLocation.startsWith(CLASSPATH)) {
      // For classpath:config the lookup path is /config/ plus the filename; strip and
      // appendIfMissing allow surrounding spaces and an optional trailing slash.
      URL url = EnvironmentPostProcessorImpl.class
          .getResource("/" + StringUtils.appendIfMissing(configurationLocation.substring(CLASSPATH.length()).strip(), "/") + filename);
      if (url == null) {
        // A missing classpath resource is fatal here, unlike a missing file-system file.
        throw new IllegalStateException("Configuration classpath resource not found: " + configurationLocation);
      } else {
        return url;
      }
    } else {
      // File-system paths are not checked for existence at this step; loadExternalProperties
      // handles a missing file.
      File file = new File(new File(configurationLocation), filename);
      try {
        return file.toURI().toURL();
      } catch (MalformedURLException ex) {
        throw new IllegalStateException("Failed to build URL for configuration file " + file, ex);
      }
    }
  }

  protected PropertySource<?> loadExternalProperties(final URL configurationLocation) {
    try {
      FileUrlResource resource = new FileUrlResource(configurationLocation);
      if (resource.exists()) {
        logger.info("Loading {}", configurationLocation);
      } else {
        logger.warn("Not existing {}", configurationLocation);
        // A missing file yields an empty source named after its URL, so startup continues and the
        // global lookup finds nothing.
        return new PropertiesPropertySource(configurationLocation.toString(), new Properties());
      }
      return new ResourcePropertySource(resource);
    } catch (IOException ex) {
      throw new IllegalStateException("Failed to load configuration from " + configurationLocation, ex);
    }
  }

  protected String getApplicationConfigurationLocation(ConfigurableEnvironment environment) {
    String location = environment.getProperty("application.config.location");
    // Falls back to config/boot.properties on the classpath; if that file is absent too, the
    // location stays blank and no files are loaded.
    if (StringUtils.isBlank(location)) {
      ClassPathResource bootPath = new ClassPathResource("config/boot.properties");
      ResourcePropertySource bootPropertySource = null;
      if (bootPath.exists()) {
        try {
          bootPropertySource = new ResourcePropertySource(bootPath);
        } catch (IOException ex) {
          throw new IllegalStateException("Failed to load boot configuration from " + bootPath, ex);
        }
        location = (String) bootPropertySource.getProperty("application.config.location");
        // Added last, so boot values only apply where no other source defines the same key.
        environment.getPropertySources().addLast(bootPropertySource);
      }
    }
    return location;
  }

  protected String getApplicationName(ConfigurableEnvironment environment) {
    String name = environment.getProperty("spring.application.name");
    if (StringUtils.isBlank(name)) {
      name = environment.getProperty("server.servlet.context-parameters.spring.application.name");
      if (StringUtils.isBlank(name)) {
        final String val = environment.getProperty("server.servlet.context-path");
        if (StringUtils.isNotBlank(val)) {
          // Drops the first character on the assumption of a leading slash: /maps gives maps.
          name = val.substring(1);
        } else {
          // fall back to the web application directory name
          String path = EnvironmentPostProcessorImpl.class.getProtectionDomain().getCodeSource().getLocation()
              .getPath();
          // Example: a code location of /srv/webapps/app/WEB-INF/classes/ puts idx at /WEB-INF/,
          // and the last slash before it precedes app, so the name is app.
          int idx = path.indexOf("/WEB-INF/");
          if (idx > 0) {
            name = path.substring(path.lastIndexOf('/', idx - 1) + 1,
                                  idx);
          }
        }
      }
      // A derived name is published at lowest precedence so later reads of spring.application.name
      // see it; a name found in that property directly is not added again.
      if (StringUtils.isNotBlank(name)) {
        Properties props = new Properties();
        props.put("spring.application.name", name);
        environment.getPropertySources().addLast(new PropertiesPropertySource("APPLICATION_NAME", props));
      }
    }

    return name;
  }
}
