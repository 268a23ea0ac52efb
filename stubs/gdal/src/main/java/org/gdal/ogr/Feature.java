/*
 * Stand-in for GDAL's Java binding class org.gdal.ogr.Feature: a feature as far as its geometry.
 */
package org.gdal.ogr;

public class Feature {

	private final Geometry geometry;

	public Feature(Geometry geometry) {
		this.geometry = geometry;
	}

	/** The geometry, or null for a feature without one. */
	public Geometry GetGeometryRef() {
		return geometry;
	}
}
