/*
 * Filters WMS capabilities rooted at WMT_MS_Capabilities. The xlink:href of each OnlineResource
 * element is rewritten to its proxy form through writeOnlineResource, and every other element is
 * copied with the base filtering.
 */
package ee.belbevia.dogis.proxy.utils;

import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;

public class FilterWms11x extends FilterXml {
    protected final static String MAGIC_TAG = "OnlineResource";

    protected FilterWms11x() {
    }

    public FilterWms11x(OutputStream out, HttpSession session, ProxyHostMapperService hostEncoder) {
        super(out, session, hostEncoder);
    }

    @Override
    protected String rootTag() {
        return "WMT_MS_Capabilities";
    }

    @Override
    protected void parseStartElement(XMLStreamReader2 reader) throws IOException, XMLStreamException {
        // Unlike FilterWfs, Get and Post elements are not rewritten here; only OnlineResource
        // matches.
        if (FilterWms11x.MAGIC_TAG.equals(reader.getLocalName())) {
            writeOnlineResource(reader);
        } else {
            writeTag(reader);
        }
    }
}
