/*
 * Applies the FilterWfs100 handling of OnlineResource, Get and Post elements to documents whose
 * root is WMT_MS_Capabilities; only the root name differs from its parent.
 */
package ee.belbevia.dogis.proxy.utils;

import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;

import jakarta.servlet.http.HttpSession;

import java.io.OutputStream;

public class FilterWms100 extends FilterWfs100 {
    public final static String WMS1_TAG_NAME = "WMT_MS_Capabilities";

	protected FilterWms100() {
	}

	public FilterWms100(OutputStream out, HttpSession session, ProxyHostMapperService hostEncoder) {
		super(out, session, hostEncoder);
	}

    @Override
    protected String rootTag() {
        return WMS1_TAG_NAME;
    }
}
