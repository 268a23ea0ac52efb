/*
 * Stand-in for GDAL's Java binding class org.gdal.ogr.Geometry: a geometry as far as its type name.
 */
package org.gdal.ogr;

public class Geometry {

	private final String name;

	public Geometry(String name) {
		this.name = name;
	}

	/** The OGR type name, e.g. POINT or MULTIPOLYGON. */
	public String GetGeometryName() {
		return name;
	}
}
