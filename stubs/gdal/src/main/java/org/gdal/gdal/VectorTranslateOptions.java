/*
 * Stand-in for GDAL's Java binding class org.gdal.gdal.VectorTranslateOptions: the ogr2ogr options.
 */
package org.gdal.gdal;

import java.util.List;
import java.util.Vector;

public class VectorTranslateOptions {

	final List<String> args;

	public VectorTranslateOptions(Vector<String> options) {
		this.args = List.copyOf(options);
	}
}
