package ee.belbevia.dogis;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.file.PathUtils;

/**
 * The program started once per test JVM (each test class runs in its own) through
 * DogisApplicationInitializer.main, on a copy of the sample store; the settings go in as system
 * properties, the way -D flags do.
 */
public final class RunningProgram {

  private static String base;
  private static Path work;

  private RunningProgram() {
  }

  /**
   * Starts the program with these settings ("name=value") beside the defaults, unless it runs
   * already.
   */
  public static synchronized void start(String... settings) {
    if (base == null) {
      for (String setting : settings) {
        int eq = setting.indexOf('=');
        System.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
      }
      base = launch();
    }
  }

  public static synchronized String url(String path) {
    start();
    return base + path;
  }

  /**
   * @return the folder of the running program's copy of the sample store and its bookmarks
   */
  public static synchronized Path workFolder() {
    start();
    return work;
  }

  public static HttpResponse<String> get(String path) {
    return send(HttpRequest.newBuilder(URI.create(url(path))).GET().build());
  }

  public static HttpResponse<String> send(HttpRequest request) {
    return send(request, HttpResponse.BodyHandlers.ofString());
  }

  public static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> body) {
    try (HttpClient client = HttpClient.newHttpClient()) {
      return client.send(request, body);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(ex);
    }
  }

  private static String launch() {
    try {
      work = Files.createTempDirectory("dogis-test");
      PathUtils.copyDirectory(Path.of("sample"), work);
      int port = freePort();
      System.setProperty("server.port", Integer.toString(port));
      // a store given as a setting (a ZIP archive) stays
      System.setProperty("application.proxy.configuration.store.path",
          System.getProperty("application.proxy.configuration.store.path", work.resolve("store").toString()));
      System.setProperty("application.bookmarks.filestorage.location", work.resolve("bookmarks").toString());
      DogisApplicationInitializer.main(new String[0]);
      return "http://localhost:" + port + "/dogis";
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Starts a stand-in of stubs/ with this command and waits until it listens on the port.
   */
  public static Process startStandIn(ProcessBuilder command, int port) throws IOException, InterruptedException {
    Process process = command.start();
    for (int i = 0; ; i++) {
      try (Socket probe = new Socket("localhost", port)) {
        return process;
      } catch (IOException ex) {
        if (i == 100) {
          process.destroy();
          throw ex;
        }
        Thread.sleep(100);
      }
    }
  }
}
