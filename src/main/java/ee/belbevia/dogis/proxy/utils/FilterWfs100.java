/*
 * Filters WFS capabilities, also rooted at WFS_Capabilities, whose Get and Post elements carry the
 * endpoint in a plain onlineResource attribute rather than xlink:href. OnlineResource elements
 * still go through writeOnlineResource.
 */
package ee.belbevia.dogis.proxy.utils;

import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.stax2.XMLStreamReader2;

public class FilterWfs100 extends FilterXml {

    protected FilterWfs100() {
    }

    public FilterWfs100(OutputStream out, HttpSession session, ProxyHostMapperService hostEncoder) {
        super(out, session, hostEncoder);
    }

    @Override
    protected String rootTag() {
        return FilterWfs.WFS_TAG_NAME;
    }

    @Override
    protected void parseStartElement(XMLStreamReader2 reader) throws XMLStreamException, IOException {
        if (FilterWfs.MAGIC_TAG.equals(reader.getLocalName())) {
            writeOnlineResource(reader);
        } else if (FilterWfs.MAGIC_GET.equals(reader.getLocalName())
                || FilterWfs.MAGIC_POST.equals(reader.getLocalName())) {
            writeResourceUrl(reader);
        } else {
            writeTag(reader);
        }
    }

    /**
     * Like writeOnlineResource, but rewrites only an unprefixed onlineResource attribute through
     * getProxyUrl; namespace declarations on the element are not written.
     */
    private void writeResourceUrl(XMLStreamReader2 reader) throws IOException {
        wrt.write('<');
        wrt.write(getTagName(reader));

        int count = reader.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            String prefix = reader.getAttributePrefix(i);
            String name = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            if ("onlineResource".equals(name) && StringUtils.isBlank(prefix)) {
                value = getProxyUrl(value);
            }
            writeAttribute(prefix, name, value);
        }
        // The element is closed here, so an empty marker is pushed and the matching END_ELEMENT
        // writes no closing tag.
        wrt.write(" />");

        pushEmptyEnd();
    }
}
