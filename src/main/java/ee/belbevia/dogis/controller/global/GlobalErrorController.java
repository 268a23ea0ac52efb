/*
 * Serves the container error paths /error and /support as JSON or HTML, and Spring picks the
 * method by the request's Accept header against the two produces values. Both entry points first
 * call getErrorAttributes, which fetches Spring Boot's error attributes, logs the failure, adds
 * the raised exception and a fresh timestamp, and returns the map. The JSON branch turns the
 * recorded status into a response status with a reason-phrase or MessageErrorModel body. The HTML
 * branch chooses between the 403 view and the support view.
 */
package ee.belbevia.dogis.controller.global;

import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.exception.JsonException;
import ee.belbevia.dogis.model.MessageErrorModel;
import ee.belbevia.dogis.utils.CommonUtils;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class GlobalErrorController {

    /**
     * Key of the reason phrase in the attribute map, used as the fallback message and in log
     * lines.
     */
    private static final String ERROR = "error";
    /**
     * Status codes are boxed as Integer so that equals can compare them with the status object
     * taken from the attribute map.
     */
    private static final Integer ERR401 = HttpStatus.UNAUTHORIZED.value();
    private static final Integer ERR403 = HttpStatus.FORBIDDEN.value();
    private static final Integer ERR200 = HttpStatus.OK.value();
    private final Logger logger = LoggerFactory.getLogger(GlobalErrorController.class);
    private final ErrorAttributes errorAttributes;

    protected GlobalErrorController(ErrorAttributes errorAttributes) {
        this.errorAttributes = errorAttributes;
    }

    @GetMapping(value = {"/error", "/support"}, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> errorJson(final WebRequest request) {
        Map<String, Object> error = getErrorAttributes(
                request,
                true);
        ResponseEntity<Object> response;
        // 403 and 401 answer with only the reason phrase as body, without a message model.
        if (ERR403.equals(getStatus(error))) {
            response = new ResponseEntity(HttpStatus.FORBIDDEN.getReasonPhrase(), HttpStatus.FORBIDDEN);
        } else if (ERR401.equals(getStatus(error))) {
            response = new ResponseEntity(HttpStatus.UNAUTHORIZED.getReasonPhrase(), HttpStatus.UNAUTHORIZED);
        } else if (ERR200.equals(getStatus(error))) {
            response = new ResponseEntity(new MessageErrorModel(getMessage(error)),
                    HttpStatus.BAD_REQUEST);
        } else {
            try {
                // HttpStatus.valueOf throws IllegalArgumentException for a code it has no constant
                // for, such as 999, and the catch then answers 500 with the code, a space and the
                // message passed to CommonUtils.concatenate.
                response = new ResponseEntity(new MessageErrorModel(getMessage(error)),
                        HttpStatus.valueOf((Integer) getStatus(error)));
            } catch (IllegalArgumentException ex) {
                response = new ResponseEntity(new MessageErrorModel(CommonUtils.concatenate("" + getStatus(error), " ", getMessage(error).toString())),
                        HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
        return response;
    }

    protected Object getStatus(Map<String, Object> error) {
        return error.get("status");
    }

    protected Object getMessage(Map<String, Object> error) {
        Object mes = error.get("message");
        // A null or blank message falls back to the error entry, so message "" with error "Not
        // Found" gives "Not Found".
        return mes != null && !StringUtils.isBlank(mes.toString()) ? mes : error.get(ERROR);
    }

    @GetMapping(value = {"/error", "/support"}, produces = MediaType.TEXT_HTML_VALUE)
    public ModelAndView errorHtml(final NativeWebRequest request) {
        Map<String, Object> error = getErrorAttributes(
                request,
                true);
        // Both 401 and 403 render the 403 view with only the message, and every other status gets
        // the support view with the whole attribute map as model.
        if (ERR403.equals(getStatus(error)) || ERR401.equals(getStatus(error))) {
            return new ModelAndView("403", "message", getMessage(error));
        }
        return new ModelAndView("support", error);
    }

    protected Map<String, Object> getErrorAttributes(final WebRequest request,
                                                     final boolean includeStackTrace) {
        // With includeStackTrace true, every Include option is requested, and with false, all but
        // the stack trace.
        Map<String, Object> error = errorAttributes
                .getErrorAttributes(request, !includeStackTrace ? ErrorAttributeOptions.of(ErrorAttributeOptions.Include.values()).excluding(ErrorAttributeOptions.Include.STACK_TRACE) : ErrorAttributeOptions.of(ErrorAttributeOptions.Include.values()));
        Throwable ex = errorAttributes.getError(request);
        // Only these two project exceptions get their cause logged at error level here.
        if ((ex instanceof JsonException || ex instanceof HttpStatusException)
                && ex.getCause() != null) {
            logger.error(ex.getMessage(), ex.getCause());
        }
        // A raised exception goes into the map under throwable. Without one, a 404 is logged
        // without the message and other statuses are logged with it.
        if (ex != null) {
            error.put("throwable", ex);
        } else if (Integer.valueOf(HttpStatus.NOT_FOUND.value()).equals(getStatus(error))) {
            logger.warn("path: {} - {} {} ",
                    error.get("path"),
                    getStatus(error),
                    error.get(ERROR));

        } else {
            logger.warn("path: {} - {} {} - {}",
                    error.get("path"),
                    getStatus(error),
                    error.get(ERROR),
                    getMessage(error));

        }
        // Overwrites any timestamp Spring supplied with the time of this call.
        error.put("timestamp", new Date());
        return error;
    }
}
