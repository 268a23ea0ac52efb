/*
 * Turns on @Scheduled and @Async processing and points both at beans from the context: scheduled
 * tasks run on the TaskScheduler and @Async methods run on the AsyncTaskExecutor. Exceptions from
 * @Async methods that return nothing have no Future to carry them, so they are logged with the
 * method name and its arguments.
 */
package ee.belbevia.dogis.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Enables scheduling and async execution with the configured scheduler and executor.
 *
 */
@EnableScheduling
@EnableAsync
@Configuration
public class SchedulerConfiguration implements SchedulingConfigurer, AsyncConfigurer {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  private final TaskScheduler taskScheduler;
  private final AsyncTaskExecutor asyncTaskExecutor;

  protected SchedulerConfiguration(TaskScheduler taskScheduler, AsyncTaskExecutor asyncTaskExecutor) {
    super();
    this.taskScheduler = taskScheduler;
    this.asyncTaskExecutor = asyncTaskExecutor;
  }

  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // Scheduled methods share the configured pool instead of Spring's default single-threaded
    // scheduler.
    taskRegistrar.setScheduler(taskScheduler);
  }

  @Override
  public AsyncTaskExecutor getAsyncExecutor() {
    return asyncTaskExecutor;
  }

  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    // exceptions from tasks w/o return types
    return (throwable, method, params) -> {
      // Builds "message @ method(args)": a failure with message "boom" in load(5, null) logs "boom
      // @ load(5, null)". A null message prints as "null".
      StringBuilder sb = new StringBuilder();
      sb.append(throwable.getMessage()).append(" @ ").append(method.getName()).append('(');
      int idx = 0;
      for (Object param : params) {
        // Puts a separator before every argument except the first.
        if (idx++ > 0) {
          sb.append(", ");
        }
        sb.append(param == null ? "null" : param.toString());
      }
      sb.append(')');
      final String message = sb.toString();
      logger.error(message, throwable);
    };
  }
}
