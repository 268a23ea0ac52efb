/*
 * Tests the geometry bookkeeping that Ogr2ogr uses to split a shapefile export.
 * Ogr2ogrGeometryTypes sorts OGR type names into per-family sets, and addWhere writes the filter
 * that picks out one family.
 */
package ee.belbevia.dogis.proxy.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** How a shapefile export is split by geometry family. */
class Ogr2ogrTest {

  /**
   * Records the names one at a time through setGeometryType, in the given order.
   */
  private static Ogr2ogr.Ogr2ogrGeometryTypes types(String... names) {
    Ogr2ogr.Ogr2ogrGeometryTypes types = new Ogr2ogr.Ogr2ogrGeometryTypes();
    for (String name : names) {
      types.setGeometryType(name);
    }
    return types;
  }

  @Test
  void sortsGeometryTypesIntoFamiliesAndSplitsOnlyMixedFamilies() {
    Ogr2ogr.Ogr2ogrGeometryTypes mixed = types("POINT", "POLYGON", "MULTIPOLYGON");
    Ogr2ogr.Ogr2ogrGeometryTypes points = types("POINT", "MULTIPOINT");

    // Polygon and line types share a set with their multi forms, so each of those pairs is
    // homogeneous. POINT and MULTIPOINT fall into separate sets, so that pair counts as mixed.
    // GEOMETRYCOLLECTION on its own leaves every set empty, yet beside POINT it still makes the
    // result not homogeneous.
    assertEquals(Set.of("POLYGON", "MULTIPOLYGON"), mixed.polygons);
    assertEquals(Set.of("POINT"), mixed.points);
    assertFalse(mixed.isHomogene());
    assertEquals(Set.of("MULTIPOINT"), points.multipoints);
    assertFalse(points.isHomogene());
    assertTrue(types("POLYGON", "MULTIPOLYGON").isHomogene());
    assertTrue(types("LINESTRING", "MULTILINESTRING").isHomogene());
    assertTrue(types("GEOMETRYCOLLECTION").isEmpty());
    assertFalse(types("POINT", "GEOMETRYCOLLECTION").isHomogene());
  }

  @Test
  void filtersEachFamilyByItsTypeNames() {
    // Index 1 is an empty placeholder for the value after -where, which addWhere overwrites.
    Vector<String> args = new Vector<>(List.of("-where", ""));

    Ogr2ogr.addWhere(args, 1, Set.of("POINT"));
    assertEquals("OGR_GEOMETRY='POINT'", args.get(1));
    // The LinkedHashSet fixes the order of the OR terms. A single type comes without parentheses.
    Ogr2ogr.addWhere(args, 1, new LinkedHashSet<>(List.of("POLYGON", "MULTIPOLYGON")));
    assertEquals("(OGR_GEOMETRY='POLYGON' OR OGR_GEOMETRY='MULTIPOLYGON')", args.get(1));
  }
}
