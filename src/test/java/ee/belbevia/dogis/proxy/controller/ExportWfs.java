/*
 * Acts as the WFS the export tests read and as their request helper. start launches an HTTP server
 * on a free port, starts the program, and then points the work folder's buildings layer at that
 * port, so it must run once before export, upload or send are used. export and upload build the
 * form body and the multipart body the program's endpoints take, and both go through send.
 * zipEntries lists the entry names of a returned archive.
 */
package ee.belbevia.dogis.proxy.controller;

import com.sun.net.httpserver.HttpServer;

import ee.belbevia.dogis.RunningProgram;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The WFS the export jobs read, in the test: a GetFeature of demo:buildings answers a point and a
 * polygon, any other type name an exception report (with status 400 for the prefix status:). The
 * sample layer buildings is pointed at it.
 */
final class ExportWfs {

  /**
   * Two members of demo:buildings: a point named Tower and a polygon named Hall, both with srsName
   * EPSG::3301. The trailing backslashes join the text block's lines without line breaks.
   */
  static final String GML = """
      <wfs:FeatureCollection xmlns:wfs="http://www.opengis.net/wfs/2.0" xmlns:gml="http://www.opengis.net/gml/3.2" \
      xmlns:demo="urn:demo"><wfs:member><demo:buildings gml:id="b.1"><demo:name>Tower</demo:name><demo:geom>\
      <gml:Point srsName="urn:ogc:def:crs:EPSG::3301"><gml:pos>6590000 540000</gml:pos></gml:Point></demo:geom>\
      </demo:buildings></wfs:member><wfs:member><demo:buildings gml:id="b.2"><demo:name>Hall</demo:name><demo:geom>\
      <gml:Polygon srsName="urn:ogc:def:crs:EPSG::3301"><gml:exterior><gml:LinearRing><gml:posList>6590000 540000 \
      6590000 540100 6590100 540100 6590000 540000</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>\
      </demo:geom></demo:buildings></wfs:member></wfs:FeatureCollection>""";

  private ExportWfs() {
  }

  /** Starts the WFS, then the program with these settings, on a store whose layer reads it. */
  static void start(String... settings) throws IOException {
    // Port 0 lets the system pick a free port, which is read back from getAddress when the layer
    // file is rewritten.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/wfs", exchange -> {
      String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Only the first quoted typeName attribute in the body is used. A body without one gives an
      // empty name, which falls to the exception report with status 200.
      Matcher type = Pattern.compile("typeName=\"([^\"]*)\"").matcher(query);
      String name = type.find() ? type.group(1) : "";
      byte[] body = ("demo:buildings".equals(name) ? GML
          : "<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\" version=\"2.0.0\"><ows:Exception>"
              + "<ows:ExceptionText>Unknown type " + name + "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/xml");
      // For example, status:buildings gets the report with status 400, while other:buildings gets
      // the same kind of report with status 200.
      exchange.sendResponseHeaders(name.startsWith("status:") ? 400 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    RunningProgram.start(settings);
    // The layer file is edited after the program has started, in the program's work folder copy of
    // the store. Its port 8099 is swapped for the port the server actually got.
    Path layer = RunningProgram.workFolder().resolve("store/layers/buildings.json");
    Files.writeString(layer, Files.readString(layer).replace("localhost:8099",
        "localhost:" + server.getAddress().getPort()));
  }

  /** POST /export of a GetFeature for this type name, in this format. */
  static HttpResponse<byte[]> export(String format, String typeName) {
    String wfs = "<wfs:GetFeature xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" service=\"WFS\" version=\"2.0.0\">"
        + "<wfs:Query typeName=\"" + typeName + "\"/></wfs:GetFeature>";
    // The GetFeature XML travels as a string inside the JSON, so its quotes are escaped. The whole
    // JSON is then URL-encoded as the form field json.
    String json = "{\"application\":\"demo\",\"_fatLayer\":\"buildings\",\"type\":\"" + format + "\",\"wfsRequest\":\""
        + wfs.replace("\"", "\\\"") + "\"}";
    return send("/export", "application/x-www-form-urlencoded",
        ("json=" + URLEncoder.encode(json, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
  }

  /** POST /api/shpfile of one file. */
  static HttpResponse<byte[]> upload(String fileName, byte[] content) {
    // A form with a single part, using the boundary b0. The head is encoded as US-ASCII, one byte
    // per character, so head.length() serves as its byte count when the array is sized and filled.
    String head = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
        + "\"\r\nContent-Type: application/zip\r\n\r\n";
    byte[] tail = "\r\n--b0--\r\n".getBytes(StandardCharsets.US_ASCII);
    // The body is head, content and tail laid end to end. The tail's leading CRLF ends the
    // content, and --b0-- closes the form.
    byte[] body = new byte[head.length() + content.length + tail.length];
    System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, body, 0, head.length());
    System.arraycopy(content, 0, body, head.length(), content.length);
    System.arraycopy(tail, 0, body, head.length() + content.length, tail.length);
    return send("/api/shpfile", "multipart/form-data; boundary=b0", body);
  }

  static HttpResponse<byte[]> send(String path, String contentType, byte[] body) {
    HttpRequest request = HttpRequest.newBuilder(URI.create(RunningProgram.url(path)))
        .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
    return RunningProgram.send(request, HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * Collects the entry names in the order they appear in the archive, without extracting any
   * content.
   */
  static List<String> zipEntries(byte[] zip) throws IOException {
    List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        names.add(entry.getName());
      }
    }
    return names;
  }
}
