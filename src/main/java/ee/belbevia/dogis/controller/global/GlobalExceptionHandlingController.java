/*
 * Turns exceptions thrown by controller methods into responses, with one handler per exception
 * type and a catch-all for the rest. Most handlers log the exception and answer 400 with a plain
 * text body taken from the exception message, which is shortened in the multipart and
 * unreadable-body cases. HttpStatusException keeps its own status, and JsonException gets a JSON
 * MessageErrorModel. The catch-all renders the support view and adds stack frames only when the
 * dev or test profile is active, as read once in the constructor. getBindingErrorMessage is shared
 * with GlobalRestExceptionHandlingController to word validation failures.
 */
package ee.belbevia.dogis.controller.global;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.JsonException;
import ee.belbevia.dogis.model.MessageErrorModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.commons.text.translate.LookupTranslator;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Order 2 places this advice after the one ordered 1 when Spring looks for a matching exception
 * handler.
 */
@ControllerAdvice
@Order(2)
class GlobalExceptionHandlingController {

    /**
     * View name rendered by the catch-all handler.
     */
    final static String DETAIL_ERROR_VIEW = "support";

    final static CharSequenceTranslator ESCAPE_JSON;
    static {
        final Map<CharSequence, CharSequence> initialMap = new HashMap<>();
        initialMap.put("\"", "\\\"");
        initialMap.put("\\", "\\\\");
        initialMap.put("/", "\\/");
        ESCAPE_JSON = new AggregateTranslator(
                new LookupTranslator(initialMap),
                new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE),
                JavaUnicodeEscaper.outsideOf(32, 0x1ff));
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final boolean stackTrace;
    private final ErrorAttributes errorAttributes;

    protected GlobalExceptionHandlingController(final Environment env,
                                                final ErrorAttributes errorAttributes) {
        // True when the dev or test profile is active, and read only once at construction.
        this.stackTrace = env.acceptsProfiles(Profiles.of("dev", "test"));
        this.errorAttributes = errorAttributes;
    }

    @ExceptionHandler(value = HttpMediaTypeNotAcceptableException.class)
    ResponseEntity<String> handleHttpMediaTypeNotAcceptableException(final WebRequest req, final HttpMediaTypeNotAcceptableException ex) {

        // Attributes are read without the stack trace, and only status, path, error and message
        // are used from them.
        Map<String, Object> error = errorAttributes
                .getErrorAttributes(
                        req,
                        ErrorAttributeOptions.of(
                                ErrorAttributeOptions.Include.values()).excluding(ErrorAttributeOptions.Include.STACK_TRACE));
        // When the request already carries a 403 status, the answer is 403 with the reason phrase
        // instead of the content-type list.
        if (Integer.valueOf(HttpStatus.FORBIDDEN.value()).equals(error.get("status"))) {
            logger.warn("path: {} - {} {} - {}",
                    error.get("path"),
                    error.get("status"),
                    error.get("error"),
                    error.get("message"));
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(HttpStatus.FORBIDDEN.getReasonPhrase());
        }
        // MediaType.toString joins the producible types with commas, as in "Supported content
        // types: application/json, text/html".
        final String supported = "Supported content types: " + MediaType.toString(ex.getSupportedMediaTypes());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(supported);
    }

    @ExceptionHandler(value = TypeMismatchException.class)
    ResponseEntity<String> pathTypeMismatchErrorHandler(final HttpServletRequest req, final Exception exception) {
        logger.warn(exception.getMessage());
        // Type mismatches in path or parameter values are the client's error and answer 400, with
        // the converter's message as body.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(exception.getMessage());
    }

    @ExceptionHandler(value = HttpStatusException.class)
    ResponseEntity<String> httpStatusExceptionHandler(final HttpServletResponse response, final HttpStatusException exception) throws IOException {
        // Only exceptions that wrap a cause are logged, with the full stack, and others are
        // answered without a log line.
        if (exception.getCause() != null) {
            logger.error(exception.getMessage(), exception);
        }
        // A blank message gives a response with the exception's status and no body, and otherwise
        // the message is the plain text body.
        if (StringUtils.isBlank(exception.getMessage())) {
            return ResponseEntity.status(exception.getStatus())
                    .build();
        } else {
            return ResponseEntity.status(exception.getStatus())
                    .body(exception.getMessage());
        }
    }

    @ExceptionHandler(value = JsonException.class)
    ResponseEntity<MessageErrorModel> jsonErrorHandler(final JsonException exception) {
        if (exception.getCause() != null) {
            logger.error(exception.getMessage(), exception);
        }
        // The content type is set explicitly so that the MessageErrorModel is written as JSON.
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .headers(headers).body(new MessageErrorModel(exception.getMessage()));
    }

    @ExceptionHandler(value = MissingServletRequestParameterException.class)
    ResponseEntity<String> pathMissingServletRequestParameterException(final HttpServletRequest req, final Exception exception) {
        // Missing parameters are logged at info and returned as a 400 body with the framework
        // message.
        logger.info(exception.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(exception.getMessage());
    }

    @ExceptionHandler(value = HttpRequestMethodNotSupportedException.class)
    ResponseEntity<String> handleHttpRequestMethodNotSupportedException(final HttpServletRequest req, final Exception exception) {
        if (logger.isInfoEnabled()) {
            // The servlet path passes through Encode.forHtmlContent, which escapes characters such
            // as < and & before the path reaches the log.
            logger.info("{} on {}", exception.getMessage(), Encode.forHtmlContent(req.getServletPath()));
        }
        // Unsupported methods answer 400, not 405, with the framework message as body.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(exception.getMessage());
    }

    @ExceptionHandler(value = MultipartException.class)
    ResponseEntity<String> multipartException(final HttpServletRequest req, final MultipartException exception) {
        logger.warn(exception.getMessage());
        final String message = exception.getMessage();
        // Keeps only the text after the last colon, so "Failed to parse: size exceeded" gives
        // "size exceeded". With no colon, a colon at index 0 or a null message, the message is
        // used as it is.
        final int pos = message == null ? -1 : message.lastIndexOf(':');
        String mess;
        if (pos > 0) {
            mess = message.substring(pos + 1).trim();
        } else {
            mess = message;
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(mess);
    }

    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    ResponseEntity<String> httpMessageNotReadableException(final HttpServletRequest req, final HttpMessageNotReadableException exception) {
        logger.info(exception.getMessage());
        final String message = exception.getMessage();
        final int pos = message == null ? -1 : message.indexOf("\n at [");
        String mess;
        if (pos > 0) {
            mess = message.substring(0, pos).trim();
        } else {
            mess = message;
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(mess);
    }

    @ExceptionHandler(value = HttpMediaTypeNotSupportedException.class)
    ResponseEntity<String> httpMediaTypeNotSupportedException(final HttpServletRequest req, final HttpMediaTypeNotSupportedException exception) {
        logger.info(exception.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(exception.getMessage());
    }

    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    ResponseEntity<String> methodArgumentNotValidException(final HttpServletRequest request, final MethodArgumentNotValidException ex) {
        final BindingResult errors = ex.getBindingResult();

        // Each binding error adds to the text through getBindingErrorMessage, and an empty error
        // list leaves just "Not valid request: ".
        final String message = "Not valid request: " + getBindingErrorMessage(errors.getAllErrors());
        if (logger.isInfoEnabled()) {
            // Logs the short message, the encoded path and the full exception message on separate
            // lines.
            logger.info("{} on {}\n{}", message, Encode.forHtmlContent(request.getServletPath()), ex.getMessage());
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(message);
    }

    @ExceptionHandler(value = Exception.class)
    ModelAndView defaultErrorHandler(final HttpServletRequest req, HttpServletResponse response, final Exception exception) {
        // Branches on the simple class name, so a class with that name from any package matches,
        // while subclasses with other names fall to default.
        switch (exception.getClass().getSimpleName()) {
            case "AccessDeniedException" -> {
                logger.warn(exception.getMessage());
                try {
                    // Answers 401 through the container's error handling, and returning null
                    // leaves the response to that sendError call.
                    response.sendError(HttpStatus.UNAUTHORIZED.value());
                } catch (IOException e) {
                }
                return null;
            }
            case "ClientAbortException" -> {
                logger.debug("{}", "ClientAbortException");
                // A client that closed the connection gets the silent view and only a debug line.
                return new ModelAndView("silent");
            }
            default -> {
                if (logger.isErrorEnabled()) {
                    // The exception comes after the arguments for the two placeholders, so SLF4J
                    // logs it as the throwable with its stack trace.
                    logger.error("Request: {} raised {}",
                            Encode.forHtmlContent(req.getRequestURL().toString()),
                            exception.getClass().getName(),
                            exception);
                }
                final ModelAndView mav = new ModelAndView();
                // Model for the support view: the request URL, the current local time as ISO-8601
                // text, the exception and, in dev or test, its stack frames.
                mav.addObject("path", req.getRequestURL());
                mav.addObject("timestamp", LocalDateTime.now().toString());
                mav.addObject("throwable", exception);
                if (stackTrace) {
                    mav.addObject("stackTrace", exception.getStackTrace());
                }
                mav.setViewName(GlobalExceptionHandlingController.DETAIL_ERROR_VIEW);
                return mav;
            }
        }
    }

    static String getBindingErrorMessage(final List<ObjectError> constraintViolations) {
        final StringBuilder sb = new StringBuilder();
        // Entries are separated by ";\n", and field errors are prefixed with their field. A field
        // error on name followed by an object error gives "[name] - must not be blank;\ndates out
        // of order", and an empty list gives an empty string.
        for (ObjectError err : constraintViolations) {
            if (sb.length() > 0) {
                sb.append(";\n");
            }
            if (err instanceof FieldError fieldError) {
                sb.append('[').append(fieldError.getField()).append("] - ");
            }
            sb.append(err.getDefaultMessage());
        }
        return sb.toString();
    }
}
