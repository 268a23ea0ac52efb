/*
 * Streams an XML response from an input stream to an output stream as UTF-8, rewriting it on the
 * way. filter skips everything before the element named by rootTag, then writes a fresh
 * declaration and that root with an xlink namespace added. parseXml then hands each start element
 * to the subclass's parseStartElement and copies text, CDATA and end tags. The ends stack holds
 * one entry per open element (its closing tag, an empty marker, or a CDATA marker) and must stay
 * in step with the parser's end events.
 */
package ee.belbevia.dogis.proxy.utils;

import ee.belbevia.dogis.proxy.model.CachedResponse;
import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.stax2.XMLStreamReader2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FilterXml {
	protected static final String SCHEMA_LOCATION = "schemaLocation";
	
	private final static Logger logger = LoggerFactory.getLogger(FilterXml.class);

	/**
	 * Marker pushed for elements already closed in the output, so their end event writes nothing.
	 */
	private final static String ENDLESS = "";
	/**
	 * Marker pushed when a CDATA section opens. writeEnd compares by identity, so only this
	 * instance counts as the marker.
	 */
	private final static String CDATA = "<![CDATA["; // NOSONAR

	private final static XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
	static {
		XML_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_VALIDATING, false);
	}

	private final OutputStream out;
	private final HttpSession session;
	private final ProxyHostMapperService hostEncoder;
	private CachedResponse cached;
	private final Deque<String> ends;
	/**
	 * Chunk buffer for text and CDATA; its 1024 length also ends the chunk loops in writeText and
	 * writeCdata.
	 */
	private final char[] buff;
	private StringBuilder sb;
	/**
	 * Set only inside filter, as is sb, so the write helpers work only while filter is running.
	 */
	protected Writer wrt;

	protected FilterXml() {
		out = null;
		session = null;
		hostEncoder = null;
		cached = null;
		ends = null;
		buff = null;
	}

	protected FilterXml(OutputStream out, HttpSession session, ProxyHostMapperService hostEncoder) {
		this.out = out;
		this.session = session;
		this.hostEncoder = hostEncoder;
		this.ends = new ArrayDeque<>();
		this.buff = new char[1024];
	}

	public boolean addToCache() {
		return true;
	}

	public void setCachedResponse(CachedResponse cache) {
		this.cached = cache;
	}

	public CachedResponse getCachedResponse() {
		return this.cached;
	}

	public void filter(InputStream xmlInput) throws IOException {
		XMLStreamReader2 reader = null;
		// The StringBuilder used by getTagName is borrowed here and handed back in finally, even
		// when parsing fails.
		sb = CommonUtils.popBuffer();
		// Closing the writer also flushes and closes out, so the caller's stream is closed when
		// filter returns.
		try (OutputStreamWriter wr = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
			wrt = wr;

			reader = (XMLStreamReader2) XML_INPUT_FACTORY.createXMLStreamReader(xmlInput);
			readDocument(reader);
		} catch (XMLStreamException ex) {
			logger.warn("XMLStreamException: {}", ex.getMessage());
			throw new IOException(ex.getMessage());
		} finally {
			CommonUtils.push(sb);
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException ex) {
					logger.warn("XMLStreamException: {}", ex.getMessage());
				}
			}
		}
	}
	
	protected abstract String rootTag();

	protected abstract void parseStartElement(XMLStreamReader2 reader) throws XMLStreamException, IOException;

	protected void parseXml(XMLStreamReader2 reader) throws XMLStreamException, IOException {
		while (reader.hasNext()) {
			int eventType = reader.next();
			// An open CDATA section ends before a child element or text of mixed content.
			if (eventType != XMLStreamConstants.CDATA && eventType != XMLStreamConstants.END_ELEMENT && ends.peek() == CDATA) {
				ends.pop();
				wrt.write("]]>");
			}

			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
	    		parseStartElement(reader);
				break;

			case XMLStreamConstants.END_ELEMENT:
				writeEnd();
				break;

			case XMLStreamConstants.CHARACTERS:
				writeText(reader);
				break;

			case XMLStreamConstants.CDATA:
				writeCdata(reader);
				break;
			}
		}
	}

	/**
	 * Elements before the root, and any element with another local name, are skipped. If none
	 * matches, the whole input is consumed and the premature-end exception is thrown, as when a
	 * WMS_Capabilities document reaches a filter expecting WMT_MS_Capabilities.
	 */
	private void readDocument(XMLStreamReader2 reader) throws XMLStreamException, IOException {
		while (reader.hasNext()) {
			if (XMLStreamConstants.START_ELEMENT == reader.next()) {
				String elementName = reader.getLocalName();
				if (elementName.equals(rootTag())) {
					wrt.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					// The root is left open so the xlink declaration can be added. writeAttributes
					// drops the source's own xlink declarations, so this is the only one.
					writeTag(reader, false);
					wrt.write(" xmlns:xlink=\"http://www.w3.org/1999/xlink\">");
					parseXml(reader);
					return;
				}
			}
		}
		throw new XMLStreamException("Premature end of file");
	}

	protected String getProxyUrl(String value) {
		return hostEncoder.getProxyUrl(value, session);
	}

	protected void writeText(XMLStreamReader2 reader) throws IOException, XMLStreamException {
		// Reads 1024-char chunks from offset pos while each chunk fills the buffer. For example,
		// 2500 chars give chunks of 1024, 1024 and 452, while exactly 1024 chars give one full
		// chunk and then a 0 that stops the loop.
		int pos = 0;
    	int n = buff.length;
		while (n == buff.length) {
            n = reader.getTextCharacters(pos, buff, 0, buff.length);
            // Each chunk is judged alone. One made only of spaces or control chars is dropped, and
            // one holding &, < or > is escaped, since the reader returns text already unescaped.
            if (isNotAllWhitespace(n)) {
				if (hasToEscape(n)) {
					wrt.write(StringEscapeUtils.escapeXml10(new String(buff, 0, n)));
				} else {
					wrt.write(buff, 0, n);
				}
			}
			pos += n;
		} 
	}
	
	protected void writeCdata(XMLStreamReader2 reader) throws IOException, XMLStreamException {
		int pos = 0;
    	int n = buff.length;
		while (n == buff.length) {
            n = reader.getTextCharacters(pos, buff, 0, buff.length);
            if (isNotAllWhitespace(n)) {
				// Consecutive CDATA events in one element share a single section, which parseXml
				// closes before other content and writeEnd when the enclosing element ends.
				if (ends.peek() != CDATA) {
					ends.push(CDATA);
					wrt.write(CDATA);
				}
				wrt.write(buff, 0, n);
			}
			pos += n;
		} 
	}

	protected void writeOnlineResource(XMLStreamReader2 reader) throws IOException {
		wrt.write('<');
		wrt.write(getTagName(reader));

		int count = reader.getAttributeCount();
		for (int i = 0; i < count; ++i) {
			String prefix = reader.getAttributePrefix(i);
			String name = reader.getAttributeLocalName(i);
			String value = reader.getAttributeValue(i);
			// Only an xlink-prefixed href goes through getProxyUrl; other attributes are copied
			// unchanged, and namespace declarations are not written.
			if ("href".equals(name) && "xlink".equals(prefix)) {
				value = getProxyUrl(value);
			}
			writeAttribute(prefix, name, value);
		}
		wrt.write("/>");

		pushEmptyEnd();
	}

	protected void writeEnd() throws IOException {
		// A CDATA marker on top is closed first, then the element's own entry is popped after it.
		String end = ends.pop();
		if (end == CDATA) {
			wrt.write("]]>");
			end = ends.pop();
		}
		
		if (!ENDLESS.equals(end)) {
			wrt.write("</");
	    	wrt.write(end);
	    	wrt.write('>');
		}
	}

	protected void pushEmptyEnd() {
		ends.push(ENDLESS);
	}

	protected void writeTag(XMLStreamReader2 reader) throws IOException, XMLStreamException {
		writeTag(reader, true);
	}
	
	protected void writeTag(XMLStreamReader2 reader, boolean endit) throws IOException, XMLStreamException {
		String name = getTagName(reader);
		wrt.write('<');
    	wrt.write(name);
		writeAttributes(reader);
		if (endit) {
			// An empty source element such as <a/> is written self-closed and ENDLESS is pushed in
			// place of its name, because StAX still reports an END_ELEMENT for it.
			if (reader.isEmptyElement()) {
				wrt.write("/>");
				name = ENDLESS;
			} else {
				wrt.write('>');
			}
		}
		ends.push(name);
	}
	
	protected String getTagName(XMLStreamReader2 reader) {
        sb.setLength(0);
		return StringUtils.isBlank(reader.getPrefix())
				? reader.getLocalName()
				: sb.append(reader.getPrefix()).append(':').append(reader.getLocalName()).toString();
	}
	
	protected void writeAttributes(XMLStreamReader2 reader) throws IOException {
		int count = reader.getNamespaceCount();
		for (int i = 0; i < count; ++i) {
			String prefix = reader.getNamespacePrefix(i);
			// Declarations for xsi, xlink and a prefix named schemaLocation are left out; the root
			// re-declares xlink.
			if (!"xsi".equals(prefix) && !"xlink".equals(prefix) && !SCHEMA_LOCATION.equals(prefix)) {
				String uri = reader.getNamespaceURI(i);
				writeNsAttribute(prefix, uri);
			}
		}

		count = reader.getAttributeCount();
		for (int i = 0; i < count; ++i) {
			String name = reader.getAttributeLocalName(i);
			String prefix = reader.getAttributePrefix(i);
			String value = reader.getAttributeValue(i);
			writeFilterAttribute(prefix, name, value);
		}
	}

	/**
	 * Writes nothing and returns false for any attribute whose local name is schemaLocation,
	 * whatever its prefix, so overrides can write it themselves.
	 */
	protected boolean writeFilterAttribute(String prefix, String name, String value) throws IOException {
		if (!SCHEMA_LOCATION.equals(name)) {
			writeAttribute(prefix, name, value);
			return true;
		}
		return false;
	}

	protected void writeAttribute(String prefix, String name, String value) throws IOException {
		wrt.write(' ');
		if (!StringUtils.isBlank(prefix)) {
			wrt.write(prefix);
			wrt.write(':');
		}
		wrt.write(name);
		writeAttributeValue(value);
	}

	private void writeNsAttribute(String prefix, String uri) throws IOException {
		wrt.write(" xmlns");
		if (!StringUtils.isBlank(prefix)) {
			wrt.write(':');
			wrt.write(prefix);
		}
		writeAttributeValue(uri);
	}

	private void writeAttributeValue(String value) throws IOException {
		wrt.write("=\"");
		wrt.write(StringEscapeUtils.escapeXml10(value));
		wrt.write('"');
	}

	private boolean isNotAllWhitespace(int len) {
		if (len != 0) {
			for (int i = 0; i < len; i++) {
				if (buff[i] > ' ')
					return true;
			}
		}
		return false;
	}

	private boolean hasToEscape(int len) {
		for (int i = 0; i < len; i++) {
			switch (buff[i]) {
				case '&':
				case '<':
				case '>':
					return true;
			}
		}
		return false;
	}
}
