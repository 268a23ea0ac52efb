/*
 * Holds one saved bookmark as a serializable value: key, application, title and comment are fixed
 * at construction, and only the bookmark text can be replaced through its setter.
 */
package ee.belbevia.dogis.proxy.bookmark;

import java.io.Serializable;

public class BookmarkEntry implements Serializable {
	
	private final String key;
	private final String application;
	private final String title;
	private final String comment;
	private String bookmark;
	
	/**
	 * The argument order is key, application, bookmark, title, comment, so bookmark comes before
	 * title; all are strings, so swapping them still compiles.
	 */
	public BookmarkEntry(final String key, final String application, final String bookmark, final String title, final String comment) {
		this.key = key;
		this.application = application;
		this.bookmark = bookmark;
		this.comment = comment;
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public String getApplication() {
		return application;
	}

	public String getTitle() {
		return title;
	}

	public String getComment() {
		return comment;
	}

	public String getBookmark() {
		return bookmark;
	}
	
	public void setBookmark(final String bookmark) {
		this.bookmark = bookmark;
	}
}
