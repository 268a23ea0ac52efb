/*
 * Stand-in for the sign-in service of the cloud flavour. That service signs a user in and writes
 * the user into the HTTP session the program shares through Redis; this one writes such a session
 * straight into Redis, the way Spring Session's RedisSessionRepository stores it for the program
 * (hash "spring:session:sessions:<id>", fields creationTime, lastAccessedTime, maxInactiveInterval
 * and sessionAttr:<name>, values in Java serialization), and prints the cookie that carries it.
 *
 *   java stubs/signin/SignIn.java --user IDCODE [--name "FULL NAME"] [--mapsession ID]
 *        [--org ORGANIZATION]... [--right RESOURCE:RIGHT=true|false]... [--redis HOST:PORT]
 *
 * Organizations go into my#matrix under "#ORGANIZATION#"; a right such as roads:data=false goes
 * under the resource (a layer id) with the right's name (data, geometry, ...).
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SignIn {

  private static final int MAX_INACTIVE_SECONDS = 1800;

  public static void main(String[] args) throws IOException {
    String redis = "localhost:6379";
    String user = null;
    String name = null;
    String mapsession = null;
    HashMap<String, HashMap<String, Boolean>> matrix = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) {
      String value = args[i + 1];
      switch (args[i]) {
        case "--redis" -> redis = value;
        case "--user" -> user = value;
        case "--name" -> name = value;
        case "--mapsession" -> mapsession = value;
        case "--org" -> matrix.computeIfAbsent("#ORGANIZATION#", k -> new HashMap<>()).put(value, Boolean.TRUE);
        case "--right" -> {
          int colon = value.indexOf(':');
          int eq = value.indexOf('=', colon);
          if (colon < 1 || eq < 0) {
            usage("bad right " + value);
          }
          matrix.computeIfAbsent(value.substring(0, colon), k -> new HashMap<>())
              .put(value.substring(colon + 1, eq), Boolean.valueOf(value.substring(eq + 1)));
        }
        default -> usage("unknown option " + args[i]);
      }
    }
    if (user == null || args.length % 2 != 0) {
      usage("--user is required, every option takes a value");
    }

    String id = UUID.randomUUID().toString();
    long now = System.currentTimeMillis();
    List<byte[]> command = new ArrayList<>();
    command.add(bytes("HSET"));
    command.add(bytes("spring:session:sessions:" + id));
    field(command, "creationTime", now);
    field(command, "lastAccessedTime", now);
    field(command, "maxInactiveInterval", MAX_INACTIVE_SECONDS);
    field(command, "sessionAttr:X-D6-IDCode", user);
    if (name != null) {
      field(command, "sessionAttr:X-D6-User-Name", name);
    }
    if (mapsession != null) {
      field(command, "sessionAttr:X-D6-Mapsession", mapsession);
    }
    field(command, "sessionAttr:my#matrix", matrix);

    int colon = redis.lastIndexOf(':');
    try (Socket socket = new Socket(redis.substring(0, colon), Integer.parseInt(redis.substring(colon + 1)))) {
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      send(out, in, command);
      send(out, in, List.of(bytes("EXPIRE"), bytes("spring:session:sessions:" + id), bytes(Integer.toString(MAX_INACTIVE_SECONDS))));
    }
    // The program's DefaultCookieSerializer: cookie SESSION, the id in Base64
    System.out.println("SESSION=" + Base64.getEncoder().encodeToString(bytes(id)));
  }

  private static void field(List<byte[]> command, String field, Serializable value) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
      out.writeObject(value);
    }
    command.add(bytes(field));
    command.add(buffer.toByteArray());
  }

  /**
   * Sends one command in the Redis protocol and fails on an error reply.
   */
  private static void send(OutputStream out, InputStream in, List<byte[]> command) throws IOException {
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    request.write(bytes("*" + command.size() + "\r\n"));
    for (byte[] part : command) {
      request.write(bytes("$" + part.length + "\r\n"));
      request.write(part);
      request.write(bytes("\r\n"));
    }
    out.write(request.toByteArray());
    out.flush();
    StringBuilder reply = new StringBuilder();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new IOException("Redis closed the connection");
      }
      reply.append((char) c);
    }
    if (reply.charAt(0) == '-') {
      throw new IOException("Redis: " + reply.toString().trim());
    }
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static void usage(String problem) {
    System.err.println(problem);
    System.err.println("java stubs/signin/SignIn.java --user IDCODE [--name NAME] [--mapsession ID] "
        + "[--org ORGANIZATION]... [--right RESOURCE:RIGHT=true|false]... [--redis HOST:PORT]");
    System.exit(2);
  }
}
