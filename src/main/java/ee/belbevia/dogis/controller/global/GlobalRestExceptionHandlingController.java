/*
 * Handles controller exceptions for REST clients, building on Spring's
 * ResponseEntityExceptionHandler, whose overridden hooks cover not-found, unreadable bodies,
 * invalid arguments and unsupported methods. Most answers carry a MessageErrorModel or a small map
 * as body, while the method-not-supported hook returns the plain message. Order 1 places this
 * advice ahead of GlobalExceptionHandlingController, and validation messages use that class's
 * shared getBindingErrorMessage. A catch-all maps access denial to 401, aborted clients to 204 and
 * anything else to 500.
 */
package ee.belbevia.dogis.controller.global;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.JsonException;
import ee.belbevia.dogis.model.MessageErrorModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.channels.ClosedChannelException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.lang.Nullable;
import org.springframework.validation.BindingResult;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
@Order(1)
class GlobalRestExceptionHandlingController extends ResponseEntityExceptionHandler {

    private final Logger log = LoggerFactory.getLogger(getClass());

    // closed client connections are silently ignored
    @ExceptionHandler(value = ClosedChannelException.class)
    void closedChannelErrorHandler(final Exception exception) {
    }

    @ExceptionHandler(value = HttpStatusException.class)
    ResponseEntity<MessageErrorModel> httpStatusExceptionHandler(final HttpStatusException exception) {
        // Only exceptions with a cause are logged. A blank message makes the body a
        // MessageErrorModel built from the status instead of from the text.
        if (exception.getCause() != null) {
            log.error(exception.getMessage(), exception);
        }
        return ResponseEntity.status(exception.getStatus())
                .body(StringUtils.isBlank(exception.getMessage())
                        ? new MessageErrorModel(exception.getStatus())
                        : new MessageErrorModel(exception.getMessage()));
    }

    @Override
    @Nullable
    protected ResponseEntity<Object> handleNoHandlerFoundException(NoHandlerFoundException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        // Both not-found hooks ignore the status passed in and answer 404 with a map whose status
        // entry is "fail". The resource variant appends the path, giving for example "Not found:
        // css/app.css".
        log.debug("Not found: {}", ex.getRequestURL());
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(Map.of("status", "fail", "message", "Not found"));
    }

    @Override
    protected ResponseEntity<Object> handleNoResourceFoundException(NoResourceFoundException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        log.debug("Not found: {}", ex.getResourcePath());
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(Map.of("status", "fail", "message", "Not found: " + ex.getResourcePath()));
    }


    @ExceptionHandler(value = JsonException.class)
    ResponseEntity<MessageErrorModel> jsonErrorHandler(final JsonException exception) {
        if (exception.getCause() != null) {
            log.error(exception.getMessage(), exception);
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new MessageErrorModel(exception.getMessage()));
    }

    @Override
    @Nullable
    protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        final BindingResult errors = ex.getBindingResult();
        // Reuses the other advice's wording, so both answer invalid requests with the same text,
        // here wrapped in a MessageErrorModel with status 400.
        final String message = "Not valid request: " + GlobalExceptionHandlingController.getBindingErrorMessage(errors.getAllErrors());
        if (log.isInfoEnabled()) {
            log.info("{} on {}\n{}", message, Encode.forHtmlContent(servletPath(request)), ex.getMessage());
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new MessageErrorModel(message));
    }

    @Override
    @Nullable
    protected ResponseEntity<Object> handleHttpMessageNotReadable(HttpMessageNotReadableException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        log.info(ex.getMessage());
        final int pos = ex.getMessage() == null ? -1 : ex.getMessage().indexOf("\n at [");
        String mess;
        if (pos > 0) {
            mess = ex.getMessage().substring(0, pos);
        } else {
            mess = ex.getMessage();
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new MessageErrorModel(mess));
    }

@Override
    @Nullable
    protected ResponseEntity<Object> handleHttpRequestMethodNotSupported(HttpRequestMethodNotSupportedException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        // Answers 400 instead of the status passed in, with the plain message as body.
        if (log.isInfoEnabled()) {
            log.info("{} on {}", ex.getMessage(), Encode.forHtmlContent(servletPath(request)));
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ex.getMessage());
    }

    // servlet path of the request, or its description when not a servlet request
    private static String servletPath(final WebRequest request) {
        // getDescription(false) leaves out client details such as the session id and the user.
        if (request instanceof ServletWebRequest servletRequest) {
            return servletRequest.getRequest().getServletPath();
        }
        return request.getDescription(false);
    }

    @ExceptionHandler(value = Exception.class)
    ResponseEntity<MessageErrorModel> defaultErrorHandler(final HttpServletRequest req, final HttpServletResponse response, final Exception exception) {
        // Matches by simple class name. An access denial gets an empty 401, and a client abort
        // gets an empty 204.
        if ("AccessDeniedException".equals(exception.getClass().getSimpleName())) {
            log.warn(exception.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        } else if ("ClientAbortException".equals(exception.getClass().getSimpleName())) {
            log.debug("{}", "ClientAbortException");
            return ResponseEntity.noContent().build();
        } else {
            // The trailing exception argument is logged by SLF4J as the throwable, and the 500
            // body carries its message.
            if (log.isErrorEnabled()) {
                log.error("Request: {} raised {}",
                        Encode.forHtmlContent(req.getRequestURL().toString()),
                        exception.getClass().getName(),
                        exception);
            }
            MessageErrorModel errorResponse = new MessageErrorModel(exception.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(errorResponse);
        }
    }
}
