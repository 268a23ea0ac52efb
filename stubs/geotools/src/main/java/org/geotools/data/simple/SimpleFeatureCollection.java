/*
 * Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureCollection: one layer of a vector
 * file, read when it is written out.
 */
package org.geotools.data.simple;

import java.nio.file.Path;

public record SimpleFeatureCollection(Path file, String typeName) {
}
