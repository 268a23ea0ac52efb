/*
 * Uses the FilterWms11x handling, where only OnlineResource elements get their xlink:href
 * rewritten, for documents whose root is WMS_Capabilities. Any other root makes filter fail with a
 * premature end of file.
 */
package ee.belbevia.dogis.proxy.utils;

import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;

import jakarta.servlet.http.HttpSession;

import java.io.OutputStream;

public class FilterWms130 extends FilterWms11x {
    public final static String WMS13_TAG_NAME = "WMS_Capabilities";

    protected FilterWms130() {
    }

    public FilterWms130(OutputStream out, HttpSession session, ProxyHostMapperService hostEncoder) {
        super(out, session, hostEncoder);
    }

    @Override
    protected String rootTag() {
        return WMS13_TAG_NAME;
    }
}
