/*
 * Stand-in for GeoTools' org.geotools.api.data.DataStore: a vector file whose layers (type names)
 * ogrinfo (Debian's gdal-bin) lists.
 */
package org.geotools.api.data;

import java.io.IOException;
import java.nio.file.Path;

import org.geotools.data.simple.SimpleFeatureCollection;

public class DataStore {

	private final Path file;

	DataStore(Path file) {
		this.file = file;
	}

	/** The layer names, from ogrinfo's lines "1: name (Geometry type)". */
	public String[] getTypeNames() throws IOException {
		return DataStoreFinder.ogrinfo(file).lines()
				.filter(line -> line.matches("\\d+: .*"))
				.map(line -> line.substring(line.indexOf(": ") + 2).replaceFirst(" \\([^)]*\\)$", ""))
				.toArray(String[]::new);
	}

	public SimpleFeatureSource getFeatureSource(String typeName) {
		return () -> new SimpleFeatureCollection(file, typeName);
	}

	/** Nothing is held open between calls. */
	public void dispose() {
		// nothing to release
	}
}
