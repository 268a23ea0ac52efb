package ee.belbevia.dogis.proxy.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;
import ee.belbevia.dogis.proxy.export.ExportType;
import ee.belbevia.dogis.proxy.service.OGRService.OGRExportType;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The formats filter of application.export.formats on both export paths. */
class ExportFormatsTest {

  @Test
  void localExportOffersTheListedFormatsInTheirOrderAllWithoutAListAndNoneWithoutOgr2ogr() {
    ProxyMappingsCache cache = mock(ProxyMappingsCache.class);

    assertArrayEquals(new ExportType[] {ExportType.SHP, ExportType.KML},
        new ExportService(".", "SHP,KML", null, null, null, cache).getExportFormats());
    assertArrayEquals(ExportType.values(), new ExportService(".", "", null, null, null, cache).getExportFormats());
    assertEquals(0, new ExportService("no-ogr2ogr", "SHP", null, null, null, cache).getExportFormats().length);
    assertThrows(IllegalArgumentException.class, () -> new ExportService(".", "PDF", null, null, null, cache));
  }

  @Test
  void serviceExportOffersTheListedFormatsOfTheServiceInTheListsOrder() {
    assertEquals(List.of("SHP", "GEOJSON"), offered(List.of("SHP", "PDF", "GEOJSON", "SHP")));
    assertEquals(List.of(), offered(List.of()));
  }

  private static List<String> offered(List<String> formats) {
    OGRService service = new OGRService("http://localhost/api/", null, null, formats, null) {
      @Override
      protected OGRExportType[] getOGRFormats() {
        return new OGRExportType[] {new OGRExportType("GEOJSON", "GeoJSON"), new OGRExportType("KML", "KML"),
            new OGRExportType("SHP", "ESRI Shapefile")};
      }
    };
    return service.getExportFormats().stream().map(OGRExportType::name).toList();
  }
}
