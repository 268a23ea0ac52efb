/*
 * Filters WFS capabilities rooted at WFS_Capabilities. OnlineResource, Get and Post elements have
 * their xlink:href sent through getProxyUrl, and every other element is copied with the base
 * filtering.
 */
package ee.belbevia.dogis.proxy.utils;

import ee.belbevia.dogis.proxy.service.ProxyHostMapperService;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;

public class FilterWfs extends FilterXml {
	public final static String WFS_TAG_NAME = "WFS_Capabilities";

	public final static String MAGIC_TAG = "OnlineResource";
	public final static String MAGIC_GET = "Get";
	public final static String MAGIC_POST = "Post";

	protected FilterWfs() {
	}

	public FilterWfs(OutputStream out, HttpSession session, ProxyHostMapperService hostEncoder) {
		super(out, session, hostEncoder);
	}

	@Override
	protected String rootTag() {
		return FilterWfs.WFS_TAG_NAME;
	}

	/**
	 * Matched elements are written self-closed with only their attributes, so their end event
	 * emits nothing.
	 */
	protected void parseStartElement(XMLStreamReader2 reader) throws XMLStreamException, IOException {
		if (FilterWfs.MAGIC_TAG.equals(reader.getLocalName())
				|| FilterWfs.MAGIC_GET.equals(reader.getLocalName())
				|| FilterWfs.MAGIC_POST.equals(reader.getLocalName())) {
			writeOnlineResource(reader);
		} else {
			writeTag(reader);
		}
	}
}
