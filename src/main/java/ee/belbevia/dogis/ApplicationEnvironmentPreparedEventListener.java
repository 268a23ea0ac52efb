package ee.belbevia.dogis;

import ee.belbevia.dogis.initializer.EnvironmentPostProcessorImpl;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Runs the environment post-processor when the environment is ready, so its changes are visible to
 * property binding and every bean created afterwards.
 */
public class ApplicationEnvironmentPreparedEventListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

  @Override
  public void onApplicationEvent(ApplicationEnvironmentPreparedEvent applicationEvent) {
    // post-process the environment as soon as it is prepared, before bean instantiation
    new EnvironmentPostProcessorImpl().postProcessEnvironment(applicationEvent.getEnvironment());
  }
}
