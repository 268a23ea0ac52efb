/*
 * Deletes old temporary files and directories on a schedule. Callers register root directories
 * with addPath, and the scheduled run walks each existing root. During a walk, files last modified
 * more than 30 minutes ago are deleted first. Then each directory that has become empty is deleted
 * if it is also older than the cutoff, so a whole stale subtree can go in one pass. The root
 * itself is never deleted.
 */
package ee.belbevia.dogis.utils;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service for timed deletion of temporary files. (files older than 30 minutes).
 */
@Service
public class FilePathCleaner {

  private static final Logger LOGGER = LoggerFactory.getLogger(FilePathCleaner.class);

  /**
   * Age limit in minutes; anything older than now minus this many minutes may be deleted.
   */
  private static final long MAXAGE = 30L;

  /**
   * Registered roots, read by each scheduled run; duplicates collapse because it is a set.
   */
  private final Set<Path> cleanPaths = new HashSet<>();

  public void addPath(final Path tempdir) {
    if (tempdir != null) {
      cleanPaths.add(tempdir);
    }
  }

  /**
   * First run 5 minutes after startup, then 20 minutes after each run ends.
   */
  @Scheduled(initialDelay = 300000L, fixedDelay = 1200000L)
  protected void run() {
    // Cutoff in epoch seconds, for example at 12:00 UTC it is 11:30 UTC, so a file modified at
    // 11:15 is deleted and one modified at 11:45 is kept.
    final long oldestToKeep = LocalDateTime.now(ZoneId.of("UTC")).minusMinutes(MAXAGE).toEpochSecond(ZoneOffset.UTC);
    final FileTime minFileTime = FileTime.from(oldestToKeep, TimeUnit.SECONDS);

    cleanPaths.stream()
        .filter(Files::isDirectory)
        .forEach(p -> {
          // A failure on one root is caught here so the remaining roots are still walked; denied
          // access is skipped silently, anything else is logged with the path.
          try {
            walkTree(p, minFileTime);
          } catch (final AccessDeniedException ex) { // NOPMD: EmptyCatchBlock
            // No access to the path, skipped.
          } catch (final Exception e) {
            LOGGER.warn("{}\n{}:{}", p, e.getClass().getName(), e.getMessage());
          }
        });
  }

  protected void walkTree(final Path cleanPath, final FileTime minFileTime) throws IOException {
    Files.walkFileTree(cleanPath, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
        return visitAFile(file, minFileTime);
      }

      @Override
      public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
        // Runs after a directory's children were visited, so files deleted just before can leave
        // it empty.
        return postDirectory(cleanPath, minFileTime, dir, exc);
      }
    });
  }

  protected FileVisitResult postDirectory(final Path cleanPath, final FileTime minFileTime, final Path dir, final IOException exc) throws IOException {
    // Directories that reported a walk error or still hold entries are left alone and the walk
    // continues.
    return exc == null && isDirectoryEmpty(dir) ? visitADirectory(dir, minFileTime, cleanPath) : FileVisitResult.CONTINUE;
  }

  protected FileVisitResult visitAFile(final Path file, final FileTime minFileTime) {
    // Thread.interrupted also clears the interrupt flag; the walk stops at the next file.
    if (Thread.interrupted()) {
      return FileVisitResult.TERMINATE;
    }

    try {
      if (Files.getLastModifiedTime(file).compareTo(minFileTime) < 0) {
        Files.delete(file);
      }

    } catch (final IOException e) { // NOPMD: EmptyCatchBlock
      // Cannot access or delete file.
    }
    return FileVisitResult.CONTINUE;
  }

  protected FileVisitResult visitADirectory(final Path dir, final FileTime minFileTime, final Path terminal) throws IOException {
    // Reaching the root ends the walk instead of deleting it; the root is post-visited last, so
    // nothing is skipped.
    if (Thread.interrupted() || dir.equals(terminal)) {
      return FileVisitResult.TERMINATE;
    }

    try {
      FileTime created = getCreationTime(dir);
      // When no creation time is available, the last modified time decides the age.
      if (created == null) {
        created = Files.getLastModifiedTime(dir);
      }
      if (created.compareTo(minFileTime) < 0) {
        Files.delete(dir);
      }

    } catch (final IOException e) { // NOPMD: EmptyCatchBlock
      // Cannot access or delete directory.
    }
    return FileVisitResult.CONTINUE;
  }

  protected boolean isDirectoryEmpty(final Path directory) throws IOException {
    try (final Stream<Path> st = Files.list(directory)) {
      return st.findAny().isEmpty();
    }
  }

  protected FileTime getCreationTime(final Path dir) throws IOException {
    return (FileTime) Files.getAttribute(dir, "creationTime");
  }

}
