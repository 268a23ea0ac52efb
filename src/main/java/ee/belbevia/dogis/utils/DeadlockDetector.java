/*
 * Checks the JVM for deadlocked threads every five minutes, starting twenty minutes after startup,
 * and exposes the outcome as a flag. When deadlocked ids are found, logging is handed to a delayed
 * task on a shared pool. That task fetches their thread info, matches each blocked or waiting
 * thread to a live stack trace by id, and logs both. The flag becomes true only when at least one
 * match was logged, and is reset to false when no deadlock is found.
 */
package ee.belbevia.dogis.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DeadlockDetector {

    private final Logger logger = LoggerFactory.getLogger(DeadlockDetector.class);

    private final ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

    /**
     * Written by the scheduler thread and the pool task and read by callers of isDeadlockDetected,
     * so it is atomic.
     */
    private AtomicBoolean deadlockDetected = new AtomicBoolean();

    public boolean isDeadlockDetected() {
        return deadlockDetected.get();
    }

    @Scheduled(fixedRate = 5 * 60 * 1000, initialDelay = 20 * 60 * 1000)
    protected void deadlockCheck() {
        // Returns null rather than an empty array when no thread is deadlocked.
        long[] deadlockedThreadIds = mbean.findDeadlockedThreads();
        if (deadlockedThreadIds != null) {
            // The flag keeps its previous value until this task runs, about 100 ms later.
            CompletableFuture
                    .delayedExecutor(100, TimeUnit.MILLISECONDS, CommonUtils.getForkJoinPool())
                    .execute(() -> writeDeadlockLog(mbean.getThreadInfo(deadlockedThreadIds)));
        } else {
            deadlockDetected.set(false);
        }
    }

    private void writeDeadlockLog(ThreadInfo[] threadInfos) {
        if (threadInfos != null) {
            Map<Thread,StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
            // reduce consumes every element, so each matched thread is still logged after the
            // first true.
            deadlockDetected.set(Arrays.stream(threadInfos)
                    .filter(Objects::nonNull)
                    .filter(threadInfo -> (threadInfo.getThreadState() == Thread.State.BLOCKED) || (threadInfo.getThreadState() == Thread.State.WAITING))
                    .map(threadInfo -> collectStackTrace(stackTraceMap, threadInfo))
                    .reduce(false, Boolean::logicalOr));
        } else {
            deadlockDetected.set(false);
        }
    }

    private boolean collectStackTrace(Map<Thread,StackTraceElement[]> stackTraceMap, ThreadInfo threadInfo) {
        StackTraceElement[] stacktrace = findThread(stackTraceMap, threadInfo.getThreadId());
        if (stacktrace != null && logger.isErrorEnabled()) {
            logger.error("\n{}\n{}\n\n", threadInfo.toString().strip(), joinStackTrace(stacktrace));
        }
        // False when the thread is absent from the stack snapshot, so it does not count toward the
        // flag.
        return stacktrace != null;
    }

    private StackTraceElement[] findThread(Map<Thread,StackTraceElement[]> stackTraceMap, long id) {
        return stackTraceMap.entrySet().stream()
                .filter(en -> en.getKey().getId() == id)
                .map(Map.Entry::getValue)
                .findFirst().orElse(null);
    }

    private String joinStackTrace(StackTraceElement[] stacktrace) {
        return Arrays.stream(stacktrace)
                .map(StackTraceElement::toString)
                .map(String::trim)
                .collect(Collectors.joining("\n"));
    }

}
