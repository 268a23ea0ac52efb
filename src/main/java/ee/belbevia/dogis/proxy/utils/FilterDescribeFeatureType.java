/*
 * Streams an XML Schema response starting at its schema root, matched by local name, and copies
 * every element through writeTag. Only the base filtering applies: xsi, xlink and schemaLocation
 * namespace declarations are dropped, as is every attribute named schemaLocation, including those
 * on import elements.
 */
package ee.belbevia.dogis.proxy.utils;

import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;

public class FilterDescribeFeatureType extends FilterXml {
    public final static String SCHEMA_TAG_NAME = "schema";

    protected FilterDescribeFeatureType() {
    }

    public FilterDescribeFeatureType(OutputStream out, HttpSession session, ProxyHostMapperService hostEncoder) {
        super(out, session, hostEncoder);
    }

    @Override
    protected String rootTag() {
        return FilterDescribeFeatureType.SCHEMA_TAG_NAME;
    }

    @Override
    protected void parseStartElement(XMLStreamReader2 reader) throws XMLStreamException, IOException {
        writeTag(reader);
    }
}
