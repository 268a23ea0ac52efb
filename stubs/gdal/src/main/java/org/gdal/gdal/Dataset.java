/*
 * Stand-in for GDAL's Java binding class org.gdal.gdal.Dataset: a vector file by its path. The
 * features' geometry types are read once with ogrinfo (-geom=SUMMARY prints one type per feature).
 */
package org.gdal.gdal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;

public class Dataset {

	final String path;

	private Iterator<Feature> features;

	Dataset(String path) {
		this.path = path;
	}

	/** The next feature of all layers, or null after the last. */
	public Feature GetNextFeature() {
		if (features == null) {
			List<Feature> list = new ArrayList<>();
			String report = gdal.run(List.of("ogrinfo", "-ro", "-al", "-fields=NO", "-geom=SUMMARY", path));
			for (String line : report.split("\\R")) {
				if (line.startsWith("OGRFeature(")) {
					list.add(new Feature(null));
				} else if (!list.isEmpty() && line.matches("  [A-Z].* : .*")) {
					list.set(list.size() - 1, new Feature(new Geometry(line.trim().split("[ :]")[0])));
				}
			}
			features = list.iterator();
		}
		return features.hasNext() ? features.next() : null;
	}

	/** Releases the dataset; there is no native handle here. */
	public void delete() {
		features = null;
	}
}
