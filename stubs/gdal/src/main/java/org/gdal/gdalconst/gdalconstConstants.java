/*
 * Stand-in for GDAL's Java binding class org.gdal.gdalconst.gdalconstConstants: the open flags
 * Ogr2ogr passes, with GDAL's values.
 */
package org.gdal.gdalconst;

public interface gdalconstConstants {
	int OF_READONLY = 0x00;
	int OF_VECTOR = 0x04;
}
