/*
 * Its inherited startup hook registers the Spring Session filter with the servlet container.
 */
package ee.belbevia.dogis.common.cloud;

import org.springframework.session.web.context.AbstractHttpSessionApplicationInitializer;

public class SessionInitializer extends AbstractHttpSessionApplicationInitializer {
}
