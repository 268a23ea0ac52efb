/*
 * Builds the thread pools. One AsyncTaskExecutor is also published as the plain TaskExecutor bean,
 * and a TaskScheduler takes its size from application.task-scheduler.pool-size, which defaults to
 * 5. Both pools use one thread factory whose uncaught-exception handler logs the error. Both
 * reject a task by throwing RejectedExecutionException, and they log the rejection first only
 * while the pool is not shutting down.
 */
package ee.belbevia.dogis.config;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.task.ThreadPoolTaskExecutorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Task executor and task scheduler for running tasks asynchronously.
 *
 */
@Configuration
public class TaskExecutorConfiguration {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  /**
   * Wraps the JVM default thread factory and adds a handler that logs any exception that kills a
   * pool thread.
   */
  private final ThreadFactory threadFactory = new BasicThreadFactory.Builder()
          .wrappedFactory(Executors.defaultThreadFactory())
          .uncaughtExceptionHandler((Thread dyingThread, Throwable throwable) -> {
            logger.error("uncaught exception! {}", throwable.getMessage(), throwable);
          }).build();

  protected TaskExecutorConfiguration() {
    super();
  }

  @Bean
  protected AsyncTaskExecutor asyncTaskExecutor() {
    // Four core threads, which may exit when idle; queue capacity is left at the builder default,
    // so the queue is unbounded and the pool does not grow past its core size.
    final ThreadPoolTaskExecutor asyncTaskExecutor = new ThreadPoolTaskExecutorBuilder()
            .acceptTasksAfterContextClose(false).allowCoreThreadTimeOut(true).awaitTermination(false)
            .awaitTerminationPeriod(Duration.ofSeconds(5)).corePoolSize(4)
            .threadNamePrefix("te-").build();
    asyncTaskExecutor.setThreadFactory(threadFactory);
    // Logs the rejection only while the pool is still running; either way the task fails with an
    // exception.
    asyncTaskExecutor.setRejectedExecutionHandler((runnable, pool) -> {
      if (!pool.isTerminating()) {
        logger.info("Rejected execution {}", runnable);
      }
      throw new RejectedExecutionException("Task " + runnable + " rejected from " + pool);
    });
    return asyncTaskExecutor;
  }

  @Bean
  protected TaskExecutor taskExecutor(AsyncTaskExecutor asyncTaskExecutor) {
    // Publishes the same executor instance under the TaskExecutor type.
    return asyncTaskExecutor;
  }

  @Bean
  protected TaskScheduler taskScheduler(@Value("${application.task-scheduler.pool-size:5}") Integer poolSize) {
    final ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
    executor.setThreadFactory(threadFactory);
    executor.setPoolSize(poolSize);
    executor.setRejectedExecutionHandler((runnable, pool) -> {
      if (!pool.isTerminating()) {
        logger.info("Rejected execution {}", runnable);
      }
      throw new RejectedExecutionException("Task " + runnable + " rejected from " + pool);
    });
    // Cancelled tasks leave the queue at once instead of waiting until their scheduled time.
    executor.setRemoveOnCancelPolicy(true);
    executor.setAwaitTerminationSeconds(5);
    // Delayed tasks still pending at shutdown are dropped rather than run.
    executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    executor.setThreadNamePrefix("ts-");
    return executor;
  }

}
