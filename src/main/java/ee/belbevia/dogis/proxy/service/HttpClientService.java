/*
 * Forwards prepared JDK HTTP requests and streams a successful response body into a caller's
 * output stream. Each outcome other than a copied 200 response is turned into an
 * HttpStatusException carrying a chosen status. The one shared client runs on a virtual-thread
 * executor from CommonUtils and is closed when the bean is destroyed.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class HttpClientService {

    private final Logger logger = LoggerFactory.getLogger(HttpClientService.class);

    private final HttpClient httpClient;

    protected HttpClientService(SSLContext naiveSSLContext) {
        // The five-second limit covers connecting only; any overall response timeout must be set
        // on each HttpRequest.
        httpClient = HttpClient.newBuilder()
                .executor(CommonUtils.getVirtualExecutor())
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    public void executeJdkRequest(HttpRequest request, OutputStream out) throws HttpStatusException {
        long start = System.currentTimeMillis();
        try {
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Try-with-resources closes the body stream on every path, including the throws below,
            // so the connection is released.
            try(InputStream inputStream = response.body()) {
                // Only 200 counts as success; 204 or a redirect status also lands here, and its
                // body is read fully for the message.
                if (response.statusCode() != HttpStatus.OK.value()) {
                    String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    logger.warn("Request to {} returns exception {}:{}", request.uri(), response.statusCode(), text);
                    throw new HttpStatusException(HttpStatus.valueOf(response.statusCode()), text);
                }
                // A 200 with an empty body becomes 503 rather than a silent empty result for the
                // caller.
                if (JdkProxyCommon.pumpStream(inputStream, out) == 0) {
                    logger.warn("Request to {} returns no response", request.uri());
                    throw new HttpStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server returns no response");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HttpStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Interrupted");
        } catch (InterruptedIOException e) {
            long millis = System.currentTimeMillis() - start;
            // Timeout example: a POST failing after 3000ms gives 410, a GET after 3000ms or a POST
            // after 12000ms gives 408.
            if (Objects.equals(HttpMethod.POST.name(), request.method()) && millis < 10_000) {
                logger.warn("Target Not Found: {}ms {}: {}", millis, request.method(), request.uri());
                throw new HttpStatusException(HttpStatus.GONE, "Target Not Found");
            } else {
                logger.warn("Timeout: {}ms {}: {}", millis, request.method(), request.uri());
                throw new HttpStatusException(HttpStatus.REQUEST_TIMEOUT, HttpStatus.REQUEST_TIMEOUT.getReasonPhrase());
            }
        } catch (HttpStatusException e) {
            // Rethrown as is so the broader IOException and Exception clauses below do not rewrap
            // an already chosen status.
            throw e;
        } catch (IOException e) {
            Throwable ex = CommonUtils.getExceptionCause(e);
            logger.error("{} {}\nIOException: {}", request.method(), request.uri(), ex.getMessage(), e);
            throw new HttpStatusException(HttpStatus.SERVICE_UNAVAILABLE, ex.getMessage());
        } catch (Exception e) {
            logger.error("{} {}\n{}", request.method(), request.uri(), e.getMessage(), e);
            // Also reached when HttpStatus.valueOf rejects an unrecognised status code, giving
            // 500.
            throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, CommonUtils.getExceptionCause(e).getMessage());
        }
    }

    @PreDestroy
    void destroy() {
        httpClient.close();
    }

}
