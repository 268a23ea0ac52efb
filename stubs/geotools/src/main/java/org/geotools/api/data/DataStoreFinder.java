/*
 * Stand-in for GeoTools' org.geotools.api.data.DataStoreFinder (GeoTools is not served here): finds
 * the store of a vector file given as "url", which ogrinfo (Debian's gdal-bin) can open.
 */
package org.geotools.api.data;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

public final class DataStoreFinder {

	private DataStoreFinder() {
	}

	/** The store of the file, or null when none can read it. */
	public static DataStore getDataStore(Map<String, ?> params) throws IOException {
		Object url = params.get("url");
		if (!(url instanceof URL)) {
			return null;
		}
		try {
			DataStore store = new DataStore(Path.of(((URL) url).toURI()));
			return store.getTypeNames().length == 0 ? null : store;
		} catch (URISyntaxException | IOException ex) {
			return null;
		}
	}

	static String ogrinfo(Path file) throws IOException {
		Process process = new ProcessBuilder("ogrinfo", "-ro", "-q", file.toString()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		try {
			if (process.waitFor() != 0) {
				throw new IOException(out.strip());
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException(ex);
		}
		return out;
	}
}
