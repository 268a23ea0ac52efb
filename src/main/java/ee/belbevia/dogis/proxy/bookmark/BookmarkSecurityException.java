/*
 * Checked exception for inconsistent parameters, always built with the same fixed message string.
 */
package ee.belbevia.dogis.proxy.bookmark;

import java.security.GeneralSecurityException;

public class BookmarkSecurityException extends GeneralSecurityException {

	public BookmarkSecurityException() {
		super("exception.inconsistent.parameters");
	}
}
