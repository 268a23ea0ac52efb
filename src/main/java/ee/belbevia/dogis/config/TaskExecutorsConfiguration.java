/*
 * Builds the application's thread pools: a pooled async executor, also exposed as the taskExecutor
 * bean, and a scheduler whose size comes from a property. Both pools use one shared thread factory
 * that logs uncaught exceptions. Both reject overflow the same way: they log unless the pool is
 * shutting down, then throw.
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

@Configuration
public class TaskExecutorsConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Threads come from the JDK default factory, plus a handler that logs the message and stack
     * trace of any exception escaping a task.
     */
    private final ThreadFactory threadFactory = new BasicThreadFactory.Builder()
            .wrappedFactory(Executors.defaultThreadFactory())
            .uncaughtExceptionHandler((dyingThread, throwable) -> logger.error("uncaught exception! {}", throwable.getMessage(), throwable))
            .build();

    protected TaskExecutorsConfiguration() {
    }

    @Bean("asyncTaskExecutor")
    protected AsyncTaskExecutor asyncTaskExecutor() {
        // Core threads may time out, so an idle pool can shrink to zero. On close, running tasks
        // are not waited for, but shutdown still blocks up to five seconds.
        ThreadPoolTaskExecutor asyncTaskExecutor = new ThreadPoolTaskExecutorBuilder()
                .acceptTasksAfterContextClose(false)
                .allowCoreThreadTimeOut(true)
                .awaitTermination(false)
                .awaitTerminationPeriod(Duration.ofSeconds(5))
                .corePoolSize(4)
                .threadNamePrefix("te-")
                .build();
        // Set after build so threads come from the shared factory and carry its exception logging.
        asyncTaskExecutor.setThreadFactory(threadFactory);
        // Logging is skipped during shutdown, but the exception always propagates so the submitter
        // sees the rejection.
        asyncTaskExecutor.setRejectedExecutionHandler((run, pool) -> {
            if (!pool.isTerminating()) {
                logger.info("Rejected execution {}", run);
            }
            throw new RejectedExecutionException("Task " + run + " rejected from " + pool);
        });
        return asyncTaskExecutor;
    }

    @Bean("taskExecutor")
    protected TaskExecutor taskExecutor(AsyncTaskExecutor asyncTaskExecutor) {
        return asyncTaskExecutor;
    }

    @Bean
    protected TaskScheduler taskScheduler(@Value("${application.task-scheduler.pool-size:5}") Integer poolSize) {
        var executor = new ThreadPoolTaskScheduler();
        executor.setThreadFactory(threadFactory);
        executor.setPoolSize(poolSize);
        executor.setRejectedExecutionHandler((run, pool) -> {
            if (!pool.isTerminating()) {
                logger.info("Rejected execution {}", run);
            }
            throw new RejectedExecutionException("Task " + run + " rejected from " + pool);
        });
        // Cancelled tasks leave the queue at once, and pending delayed tasks are dropped on
        // shutdown.
        executor.setRemoveOnCancelPolicy(true);
        executor.setAwaitTerminationSeconds(5);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setThreadNamePrefix("ts-");
        return executor;
    }

}
