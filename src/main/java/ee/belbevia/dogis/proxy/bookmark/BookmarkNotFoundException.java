/*
 * Checked exception raised when a bookmark is absent, carrying a fixed message string.
 */
package ee.belbevia.dogis.proxy.bookmark;

import java.security.GeneralSecurityException;

public class BookmarkNotFoundException extends GeneralSecurityException {

	public BookmarkNotFoundException() {
		super("exception.bookmark.not-found");
	}

}
