/*
 * Runs an ogr2ogr-style vector conversion in-process through GDAL's Java bindings. execute
 * registers the drivers once and splits the argument array into options, a destination and a
 * source. It then opens the source read-only and passes it to VectorTranslate. For shapefile
 * exports it first scans every feature's geometry type; when the types are mixed, it writes one
 * file per geometry family, each filtered by a reused -where option. The source dataset is
 * released in finally, after all writes finish.
 */
package ee.belbevia.dogis.proxy.export;

import ee.belbevia.dogis.utils.CommonUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.VectorTranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ogr2ogr {
	private static final Logger LOGGER = LoggerFactory.getLogger(Ogr2ogr.class);

	private Ogr2ogr() {
		// prevent new
	}

	public static void execute(ExportType type, String[] args) {
		// Initializing GDAL only once
		if (gdal.GetDriverCount() == 0) {
			gdal.AllRegister();
			gdal.SetConfigOption("GDAL_DISABLE_READDIR_ON_OPEN", "EMPTY_DIR");
			gdal.SetConfigOption("DXF_WRITE_HATCH", "FALSE");
			gdal.SetConfigOption("CPL_CURL_GZIP", "YES");
			gdal.SetConfigOption("OGR_WFS_USE_STREAMING", "YES");
			gdal.SetConfigOption("GML_DOWNLOAD_WFS_SCHEMA", "NO");
			gdal.SetConfigOption("GML_EXPOSE_FID", "NO");
			gdal.SetConfigOption("GML_EXPOSE_GML_ID", "NO");
		}

		String src = null;
		String dest = null;
		boolean shp = type == ExportType.SHP;
		Vector<String> newArgs = new Vector<>();

		// An argument starting with '-' is an option, and the next argument becomes its value
		// unless it also starts with '-'. The first bare argument is the destination and the
		// second is the source; any later ones pass through. Example:
		// {"-f","XLSX","out.xlsx","in.gml"} gives options [-f, XLSX], dest out.xlsx and src
		// in.gml.
		for (int i = 0; i < args.length; ++i) {
			if (args[i].charAt(0) == '-') {
				newArgs.add(args[i]);
				int nx = (i + 1);
				if (nx < args.length && args[nx].charAt(0) != '-') {
					newArgs.add(args[++i]);
				}
			} else if (dest == null) {
				dest = args[i];
			} else if (src == null) {
				src = args[i];
			} else {
				newArgs.add(args[i]);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SRC={}\nARGS={}", src, newArgs.stream().collect(Collectors.joining(" ")));
		}

		Dataset srcDS = null;
		try {
			srcDS = gdal.OpenEx(src, gdalconstConstants.OF_VECTOR | gdalconstConstants.OF_READONLY);
			// When saveShp finds no geometries, it returns false and the whole dataset is written
			// to dest unchanged.
			if (shp && saveShp(dest, srcDS, newArgs)) {
				// nothing to do
			} else {
				saveResult(dest, srcDS, newArgs);
			}
		} finally {
			if (srcDS != null) {
				srcDS.delete();
			}
		}
	}

	/**
	 * Save SHP split by geometry type; returns false if no geometries were found.
	 */
	protected static boolean saveShp(String dest, Dataset srcDS, Vector<String> newArgs) {
		// Features with no geometry are skipped. Names that fall outside the four families go to
		// other, which isEmpty ignores but which makes isHomogene false.
		Ogr2ogrGeometryTypes types = new Ogr2ogrGeometryTypes();
		Feature feat;
		while ((feat = srcDS.GetNextFeature()) != null) {
			Geometry geom = feat.GetGeometryRef();
			if (geom != null) {
				String type = geom.GetGeometryName();
				types.setGeometryType(type);
			}
		}

		if (types.isEmpty()) {
			return false;
		}

		return types.isHomogene() ? saveHomogene(dest, srcDS, newArgs)
				: saveMultiType(dest, srcDS, newArgs, types);
	}

	protected static boolean saveMultiType(String dest, Dataset srcDS, Vector<String> newArgs,
			Ogr2ogrGeometryTypes types) {
		// The empty string after -where holds a slot at pos, which addWhere overwrites for each
		// family before that family's file is written. The same vector is reused, so it still
		// holds the last filter afterwards.
		newArgs.add("-where");
		int pos = newArgs.size();
		newArgs.add("");

		if (!types.polygons.isEmpty()) {
			addWhere(newArgs, pos, types.polygons);
			saveTyped(dest, srcDS, newArgs, "polygons");
		}
		if (!types.lines.isEmpty()) {
			addWhere(newArgs, pos, types.lines);
			saveTyped(dest, srcDS, newArgs, "lines");
		}
		if (!types.points.isEmpty()) {
			addWhere(newArgs, pos, types.points);
			saveTyped(dest, srcDS, newArgs, "points");
		}
		if (!types.multipoints.isEmpty()) {
			addWhere(newArgs, pos, types.multipoints);
			saveTyped(dest, srcDS, newArgs, "multipoints");
		}
		return true;
	}

	/**
	 * With one name the filter is OGR_GEOMETRY='POINT'. With {POLYGON, MULTIPOLYGON} it becomes
	 * (OGR_GEOMETRY='POLYGON' OR OGR_GEOMETRY='MULTIPOLYGON'), and the order of the two follows
	 * HashSet iteration.
	 */
	protected static void addWhere(Vector<String> newArgs, int pos, Set<String> geomtypes) {
		String[] names = geomtypes.toArray(new String[geomtypes.size()]);
		if (names.length == 1) {
			newArgs.set(pos, CommonUtils.concatenate("OGR_GEOMETRY='", names[0], "'"));
		} else {
			newArgs.set(pos,
					CommonUtils.concatenate("(OGR_GEOMETRY='", names[0], "' OR OGR_GEOMETRY='", names[1], "')"));
		}
	}

	protected static void saveTyped(String dest, Dataset srcDS, Vector<String> newArgs, String type) {
		// dest must contain a '.', otherwise substring throws. Example: /tmp/out/result.zip with
		// type lines becomes /tmp/out/result-lines.shp.
		String name = CommonUtils.concatenate(dest.substring(0, dest.lastIndexOf('.')), "-", type, ".shp");
		saveResult(name, srcDS, newArgs);
	}

	protected static boolean saveHomogene(String dest, Dataset srcDS, Vector<String> newArgs) {
		String name = CommonUtils.concatenate(dest.substring(0, dest.lastIndexOf('.')), ".shp");
		saveResult(name, srcDS, newArgs);
		return true;
	}

	protected static void saveResult(String dest, Dataset srcDS, Vector<String> newArgs) {
		Dataset outDS = null;
		try {
			// The output dataset is deleted in finally, which releases its native handle even when
			// the translation throws.
			outDS = gdal.VectorTranslate(dest, srcDS, new VectorTranslateOptions(newArgs));
		} finally {
			if (outDS != null) {
				outDS.delete();
			}
		}
	}

	/**
	 * Sorts GDAL geometry names into families by case-insensitive substring while keeping the
	 * original spelling, because the names are later placed in OGR_GEOMETRY filters.
	 */
	static class Ogr2ogrGeometryTypes {
		protected Set<String> polygons = new HashSet<>();
		protected Set<String> lines = new HashSet<>();
		protected Set<String> points = new HashSet<>();
		protected Set<String> multipoints = new HashSet<>();
		protected Set<String> other = new HashSet<>();

		void setGeometryType(String type) {
			String typ = type.toLowerCase();
			// The order of the checks matters: MULTIPOLYGON lands in polygons, MULTILINESTRING in
			// lines, MULTIPOINT in multipoints and GEOMETRYCOLLECTION in other.
			if (typ.contains("polyg")) {
				this.polygons.add(type);
			} else if (typ.contains("line")) {
				this.lines.add(type);
			} else if (typ.contains("point")) {
				if (typ.contains("multi")) {
					this.multipoints.add(type);
				} else {
					this.points.add(type);
				}
			} else {
				this.other.add(type);
			}
		}

		boolean isEmpty() {
			return this.polygons.isEmpty()
					&& this.lines.isEmpty()
					&& this.points.isEmpty()
					&& this.multipoints.isEmpty();
		}

		/**
		 * True only when other is empty and exactly one family is non-empty. For example,
		 * {POLYGON, MULTIPOLYGON} counts as homogeneous, but {POLYGON, POINT} does not.
		 */
		boolean isHomogene() {
			return this.other.isEmpty()
					&& (!this.polygons.isEmpty() && this.lines.isEmpty() && this.points.isEmpty() && this.multipoints.isEmpty()
					|| this.polygons.isEmpty() && !this.lines.isEmpty() && this.points.isEmpty() && this.multipoints.isEmpty()
					|| this.polygons.isEmpty() && this.lines.isEmpty() && !this.points.isEmpty() && this.multipoints.isEmpty()
					|| this.polygons.isEmpty() && this.lines.isEmpty() && this.points.isEmpty() && !this.multipoints.isEmpty());
		}
	}
}
