package ee.belbevia.dogis.utils;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.task.ThreadPoolTaskExecutorBuilder;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
@SuppressWarnings({"PMD.GodClass", "PMD.BooleanGetMethodName"})
public class CommonUtils {

  // How much stringbuffers we keep in queue
  protected static final int MAXBUF = 1000;

  protected static final char TESTUTF8 = 127;

  protected static final String[] EMPTY = new String[0];

  protected static final SecureRandom RANDOM = new SecureRandom();

  protected static final Queue<StringBuilder> SBQUEUE = new ConcurrentLinkedQueue<>();
  protected static final Lock SBLOCK = new ReentrantLock();

  protected static final ForkJoinPool EXECUTOR;
  protected static final ThreadPoolTaskExecutor TASK_EXECUTOR;
  protected static final ExecutorService VIRTUAL_EXECUTOR;

  static {
    final Logger logger = LoggerFactory.getLogger(CommonUtils.class);
    // Four worker threads; uncaught task errors are logged instead of vanishing.
    EXECUTOR = new ForkJoinPool(4,
        ForkJoinPool.defaultForkJoinWorkerThreadFactory,
        (dyingThread, throwable) -> logger.error("uncaught exception! {}", throwable.getMessage(), throwable), false);

    TASK_EXECUTOR = new ThreadPoolTaskExecutorBuilder()
        .acceptTasksAfterContextClose(false)
        .awaitTermination(false)
        .awaitTerminationPeriod(Duration.ofMillis(1L))
        .corePoolSize(10)
        .threadNamePrefix("cu-")
        .build();

    // Rejected tasks are logged only while the executor is not shutting down, and always rethrown
    // to the caller.
    TASK_EXECUTOR.setRejectedExecutionHandler((task, exec) -> {
      if (!exec.isTerminating()) {
        logger.info("Rejected execution {}", task);
      }
      throw new RejectedExecutionException("Task " + task + " rejected from " + exec);
    }
    );

    TASK_EXECUTOR.setThreadFactory(new BasicThreadFactory.Builder()
        .wrappedFactory(Executors.defaultThreadFactory())
        .uncaughtExceptionHandler((dyingThread, throwable) -> logger.error("uncaught exception! {}", throwable.getMessage(), throwable))
        .build());

    // The builder result is not started until initialize, and the thread factory must be set
    // before it.
    TASK_EXECUTOR.initialize(); // Make sure the internal state is initialized.

    VIRTUAL_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();
  }

  protected CommonUtils() {
    // Singleton
  }

  public static ExecutorService getForkJoinPool() {
    return EXECUTOR;
  }

  public static SchedulingTaskExecutor getTaskExecutor() {
    return TASK_EXECUTOR;
  }

  public static ExecutorService getVirtualExecutor() {
    return VIRTUAL_EXECUTOR;
  }

  // All three executors are static, so shutting them down affects every user in the JVM.
  @PreDestroy
  protected void dispose() {
    TASK_EXECUTOR.shutdown();
    EXECUTOR.shutdown();
    VIRTUAL_EXECUTOR.shutdown();
  }

  /**
   * Copies values of fields which are not declared {@link java.lang.reflect.Modifier#FINAL final} or {@link
   * java.lang.reflect.Modifier#STATIC static} and are not annotated with {@link DoNotCopyValue}.
   * <p>
   * Type matching is performed with {@link java.lang.Class#isAssignableFrom(java.lang.Class) Class.isAssignableFrom} method.
   *
   * @param <K>    source class.
   * @param <T>    target class.
   * @param source source for read.
   * @param target important - make empty object.
   * @return target The same instance as passed in.
   */
  public static <K, T> T copyFields(final K source, final T target) {
    ReflectionUtils.doWithFields(source.getClass(),
        sourceField -> {
          // A field is copied only when the target has one of the same name, not final or static,
          // whose type accepts the source type; others are skipped silently.
          final Field targetField = ReflectionUtils.findField(target.getClass(), sourceField.getName());
          if (targetField == null || Modifier.isFinal(targetField.getModifiers()) || Modifier.isStatic(targetField.getModifiers()) ||
              !targetField.getType().isAssignableFrom(sourceField.getType())) {
            return;
          }
          ReflectionUtils.makeAccessible(targetField);
          ReflectionUtils.makeAccessible(sourceField);
          ReflectionUtils.setField(targetField, target, ReflectionUtils.getField(sourceField, source));
        },
        field -> !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && field.getAnnotation(DoNotCopyValue.class) == null);
    return target;
  }

  /**
   * Pass it to methods which require consumer.
   *
   * @param ex ignored.
   */
  public static void doNothing(final Throwable ex) {
    // do nothing
  }

  /**
   * @return pseudorandom number.
   */
  public static int getRandomInt() {
    return getRandomProvider().nextInt();
  }

  /**
   * @return pseudorandom number.
   */
  public static long getRandomLong() {
    return getRandomProvider().nextLong();
  }

  public static SecureRandom getRandomProvider() {
    return RANDOM;
  }

  /**
   * Finds root cause of exception.
   *
   * @param ex Looked exception.
   * @return cause or passed exception.
   */
  public static Throwable getExceptionCause(final Exception ex) {
    Throwable th = ex;
    // Follows getCause to the end; the passed exception itself comes back when it has no cause.
    while (th.getCause() != null) {
      th = th.getCause();
    }
    return th;
  }

  /**
   * Takes a reusable buffer from the pool or creates a new one.
   *
   * @return empty buffer.
   */
  public static StringBuilder popBuffer() {
    final StringBuilder sb = SBQUEUE.poll();
    // Pooled buffers were cleared in push, so both branches give an empty builder.
    return sb == null ? new StringBuilder(1024) : sb;
  }

  public static void push(final StringBuilder sb) {
    // Buffers of 65536 chars or more and any beyond MAXBUF are dropped, which caps the memory the
    // pool holds. The size check and offer are not atomic, so the pool can overshoot MAXBUF
    // slightly under concurrency.
    if (sb != null && sb.length() < 65536 && SBQUEUE.size() < MAXBUF) {
      sb.setLength(0);
      SBQUEUE.offer(sb);
    }
  }

  public static String concatenate(final CharSequence... part) {
    // Empty and null parts are skipped; with no parts the result is "". The buffer comes from the
    // pool and is returned in finally after toString copies it.
    final StringBuilder sb = Arrays.stream(part).filter(StringUtils::isNotEmpty).collect(Collector.of(CommonUtils::popBuffer, StringBuilder::append,
        StringBuilder::append));

    try {
      return sb.toString();
    } finally {
      push(sb);
    }
  }

  /**
   * Trim and split utility method. Returns array of non empty strings. In case of dot splits by regex.
   *
   * @param list   source string.
   * @param onChar separating char ('.' turned to regex).
   * @return array of strings.
   */
  public static String[] split(final String list, final char onChar) {
    if (StringUtils.isBlank(list)) {
      return EMPTY;
    }
    final String regEx;
    // String.split takes a regex, so '.' and '\' are escaped and any other char is quoted, so a
    // regex metacharacter such as '|' splits on itself.
    if (onChar == '.') {
      regEx = "\\.";
    } else if (onChar == '\\') {
      regEx = "\\\\";
    } else {
      regEx = Pattern.quote(String.valueOf(onChar));
    }
    // Parts are trimmed and blank ones dropped, so "a,,b" on ',' gives [a, b]; blank input gives
    // the shared EMPTY array.
    return Arrays.stream(list.split(regEx))
        .map(String::trim)
        .filter(StringUtils::isNotBlank)
        .toArray(String[]::new);
  }

  /**
   * Converts UTC timestamp to date.
   *
   * @param utcTimestamp UTC zoned timestamp.
   * @return default local zone timestamp.
   */
  public static Date convertToLocalizedDate(final LocalDateTime utcTimestamp) {
    // The LocalDateTime is read as UTC; the result is cut to milliseconds, the precision of Date.
    return utcTimestamp == null ? null : Date.from(utcTimestamp.toInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS));
  }

  /**
   * Converts date to UTC timestamp.
   *
   * @param dateZoned default local zone date.
   * @return UTC zoned time.
   */
  public static LocalDateTime convertToLocalDateTimeZ(final Date dateZoned) {
    return dateZoned == null ? null : dateZoned.toInstant().atZone(ZoneOffset.UTC).toLocalDateTime().truncatedTo(ChronoUnit.MILLIS);
  }

  public static boolean isGzipAccepted(final HttpServletRequest request) {
    final String value = request.getHeader("Accept-Encoding");
    // Plain substring test on the header, so any value containing "gzip" counts as accepted.
    return value != null && value.contains("gzip");
  }

  public static OutputStream getGzipOutputstream(final HttpServletRequest request, final HttpServletResponse response, final OutputStream out)
      throws IOException {
    if (isGzipAccepted(request)) {
      response.addHeader("Content-Encoding", "gzip");
      // The caller must close or finish the returned stream, or the gzip trailer is not written.
      return new GZIPOutputStream(out);
    }
    return out;
  }

  /**
   * Restores UTF-8 sequences which were decoded as single byte characters.
   *
   * @param value possibly broken string.
   * @return restored string.
   */
  public static String deUtf8(final String value) {
    if (value != null && !value.isEmpty()) {
      for (int i = 0; i < value.length(); i++) {
        // Only strings holding a char above 127 are rebuilt; pure ASCII is returned as the same
        // instance.
        if (value.charAt(i) > TESTUTF8) {
          return restoreUtf8(value);
        }
      }
    }
    return value;
  }

  protected static String restoreUtf8(final String inp) {
    final StringBuilder tmp = popBuffer();
    try {
      if (tmp.capacity() < inp.length()) {
        tmp.ensureCapacity(inp.length());
      }
      for (int i = 0; i < inp.length(); ++i) {
        if (inp.charAt(i) <= TESTUTF8) {
          tmp.append(inp.charAt(i));
          continue;
        }
        int decoded = 0;
        int ip = i + 1;
        // Only the high nibble of the char is tested: 0xE0 starts a three-byte sequence and 0xC0 or
        // 0xD0 a two-byte one; other values are copied unchanged.
        switch (inp.charAt(i) & 0xf0) {
          case 0xe0:
            final int ipp = ip + 1;
            // A lead char followed by too few or non-continuation chars (not 10xxxxxx) is kept as
            // it is, not decoded.
            if (ipp >= inp.length() || (inp.charAt(ip) & 0xc0) != 0x80 || (inp.charAt(ipp) & 0xc0) != 0x80) {
              tmp.append(inp.charAt(i));
              continue;
            }
            // Falls through to the two-byte case so the lead bits go into bits 12-15 and the next
            // two chars add 6 bits each. Example: 0xE2 0x82 0xAC gives 0x2000|0x80|0x2C = 0x20AC.
            decoded = inp.charAt(i++) << 12;
          case 0xc0:
          case 0xd0:
            /* fall-through */
            if (ip == inp.length() || (inp.charAt(ip) & 0xc0) != 0x80) {
              tmp.append(inp.charAt(i));
              continue;
            }
            decoded |= (inp.charAt(i++) & 0x3f) << 6;
            decoded |= inp.charAt(i) & 0x3f;
            // Masks to 16 bits so the decoded value fits one char; the shift in the three-byte
            // case could otherwise set higher bits.
            decoded &= 0xFFFF;
            tmp.append((char) decoded);
            break;
          default:
            tmp.append(inp.charAt(i));
            break;
        }
      }
      return tmp.toString();
    } finally {
      push(tmp);
    }
  }

}
