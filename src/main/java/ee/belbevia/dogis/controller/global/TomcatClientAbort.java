/*
 * Swallows Tomcat's ClientAbortException, raised when a client disconnects during a response, so
 * it gets no further handling; the advice applies only when that Tomcat class is present.
 */
package ee.belbevia.dogis.controller.global;

import org.apache.catalina.connector.ClientAbortException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
@ConditionalOnClass(name = {"org.apache.catalina.connector.ClientAbortException"})
public class TomcatClientAbort {

    @ExceptionHandler(ClientAbortException.class)
    public void suppressClientAbortException() {}

}
