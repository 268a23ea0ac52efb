/*
 * Stand-in for GeoTools' org.geotools.api.data.SimpleFeatureSource: the features of one layer.
 */
package org.geotools.api.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureCollection;

public interface SimpleFeatureSource {

	SimpleFeatureCollection getFeatures() throws IOException;
}
