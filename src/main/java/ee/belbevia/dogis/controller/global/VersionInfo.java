/*
 * Serves the configured application version as plain text at /version, and at /version/info
 * follows it with the lines of the classpath resource versioninfo.log. The info path copies that
 * resource line by line into the response writer, and any failure while copying is caught and
 * logged rather than returned as an error.
 */
package ee.belbevia.dogis.controller.global;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.channels.NonWritableChannelException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/version")
public class VersionInfo {

    private final Logger logger = LoggerFactory.getLogger(VersionInfo.class);

    private final String version;

    /**
     * Receives the application.version property, which both endpoints write unchanged.
     */
    VersionInfo(@Value("${application.version}") String version) {
        this.version = version;
    }

    @GetMapping
    @ResponseBody
    public void version(HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        try (Writer wrt = response.getWriter()) {
            wrt.write(version);
        }
    }

    @GetMapping("/info")
    @ResponseBody
    public void info(HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // Closing the writer in try-with-resources ends the response body once the version, two
        // newlines and the copied lines are written.
        try (Writer wrt = response.getWriter()) {
            wrt.write(version);
            wrt.write("\n\n");
            writeVersioninfo(wrt);
        }
    }

    protected void writeVersioninfo(Writer wrt) {
        // A missing resource yields a null stream, so the reader constructor throws; the catch
        // below logs that, and the response keeps only the version and the blank line.
        try (InputStream in = getClass().getResourceAsStream("/versioninfo.log");
             InputStreamReader sr = new InputStreamReader(in, StandardCharsets.UTF_8.name());
             BufferedReader rd = new BufferedReader(sr);
             Stream<String> lines = rd.lines()) {
            lines.forEach(s -> writeLine(wrt, s));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    protected void writeLine(Writer wrt, String line) {
        try {
            wrt.write(line);
            wrt.write('\n');
        } catch (IOException ex) {
            // The exception is unchecked so it can leave the forEach lambda; the Exception catch
            // in writeVersioninfo then logs it and stops copying lines.
            throw new NonWritableChannelException();
        }
    }

}
