package ee.belbevia.dogis.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
public class ContentDispositionSender {

  public static final String XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

  private static final String INLINE = "inline";

  private static final String ATTACHMENT = "attachment";

  protected Resource sendXlsx(final HttpServletResponse response, final Path file, final String nameWoExtension) {
    return send(response, new FileSystemResource(file), nameWoExtension, "xlsx", XLSX_MIME_TYPE, ATTACHMENT, file.toFile().length());
  }

  /**
   * Sets PDF configuration and returns prepared body.
   *
   * @param response        Servlet response.
   * @param file            Received/prepared file.
   * @param nameWoExtension File name.
   * @return Body of the response.
   */
  public Resource sendPdf(final HttpServletResponse response, final Path file, final String nameWoExtension) {
    // Same length is set again inside send.
    response.setContentLengthLong(file.toFile().length());
    return send(response, new FileSystemResource(file), nameWoExtension, "pdf", "application/pdf", INLINE, file.toFile().length());
  }

  /**
   * Creates response with content-disposition calls send method.
   *
   * @param response        Servlet response.
   * @param file            Received/prepared file.
   * @param nameWoExtension File name.
   * @param extension       Extension name for filename.
   * @param mimeType        Mime-type of the content.
   * @return Resource in body of the response.
   */
  public Resource sendAsInline(final HttpServletResponse response, final Path file, final String nameWoExtension, final String extension,
      final String mimeType) {
    return send(response, new FileSystemResource(file), nameWoExtension, extension, mimeType, INLINE, file.toFile().length());
  }

  /**
   * Creates response with content-disposition calls send method.
   *
   * @param response        Servlet response.
   * @param file            Received/prepared file.
   * @param nameWoExtension File name.
   * @param extension       Extension name for filename.
   * @param mimeType        Mime-type of the content.
   * @return Resource in body of the response.
   */
  public Resource sendAsAttachment(final HttpServletResponse response, final Path file, final String nameWoExtension, final String extension,
      final String mimeType) {
    return send(response, new FileSystemResource(file), nameWoExtension, extension, mimeType, ATTACHMENT, file.toFile().length());
  }

  protected Resource send(final HttpServletResponse response, final Resource resource, final String nameWoExtension, final String extension,
      final String mimeType, final String mode, final long length) {
    response.setContentType(mimeType);
    // A length of 0 (missing or empty file) leaves Content-Length unset.
    if (length > 0L) {
      response.setContentLengthLong(length);
    }

    try {
      // The name is URL-encoded and '+' turned into "%20", so spaces reach the client as "%20" and
      // quotes cannot end the filename value. Example: "a b" with "pdf" gives
      // filename="a%20b.pdf".
      response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
          CommonUtils.concatenate(mode, "; filename=\"", URLEncoder.encode(nameWoExtension, StandardCharsets.UTF_8.name()).replace("+", "%20"), ".",
              URLEncoder.encode(extension, StandardCharsets.UTF_8.name()), "\""));
    } catch (final UnsupportedEncodingException ex) {
      // UTF-8 is always supported, so this branch cannot be reached.
      throw new AssertionError(ex);
    }

    // Downloads are not stored by caches.
    response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
    return resource;
  }

}
