/*
 * Stand-in for GeoTools' org.geotools.data.geojson.GeoJSONWriter: writes a feature collection as a
 * GeoJSON FeatureCollection through ogr2ogr (Debian's gdal-bin), coordinates as they are stored.
 */
package org.geotools.data.geojson;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import org.geotools.data.simple.SimpleFeatureCollection;

public class GeoJSONWriter implements Closeable {

	private final OutputStream out;

	private int maxDecimals = 4;

	public GeoJSONWriter(OutputStream out) {
		this.out = out;
	}

	public void setMaxDecimals(int maxDecimals) {
		this.maxDecimals = maxDecimals;
	}

	public void writeFeatureCollection(SimpleFeatureCollection collection) throws IOException {
		Process process = new ProcessBuilder("ogr2ogr", "-f", "GeoJSON", "-lco", "COORDINATE_PRECISION=" + maxDecimals,
				"/vsistdout/", collection.file().toString(), collection.typeName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		process.getInputStream().transferTo(out);
		try {
			int code = process.waitFor();
			if (code != 0) {
				throw new IOException("ogr2ogr exit code " + code);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException(ex);
		}
	}

	@Override
	public void close() throws IOException {
		out.flush();
	}
}
