/*
 * Maps each export format to a display name, returned by toString, and to a provider class.
 * getOutputTypeProvider builds a new provider through that class's no-argument constructor and
 * hands it the enum constant, so one provider class can see which format it is serving.
 */
package ee.belbevia.dogis.proxy.export;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.LoggerFactory;

public enum ExportType {
	GEOJSON("GeoJSON", ExportGeojsonProvider.class),
	KML("KML", ExportKmlProvider.class),
	GML("GML", ExportGmlProvider.class),
	SHP("ESRI Shapefile", ExportShpProvider.class),
	MIF("MapInfo File", ExportMiMifProvider.class),
	GPKG("GPKG", ExportGpkgProvider.class),
	DXF("DXF", ExportDxfProvider.class),
	XLSX("XLSX", ExportXlsxProvider.class),
	CSV("CSV", ExportCsvProvider.class);

	private final String typeName;

	private final Class<? extends ExportOutputTypeProvider> provider;

	private ExportType(final String name, final Class<? extends ExportOutputTypeProvider> provider) {
		this.typeName = name;
		this.provider = provider;
	}

	@Override
	public String toString() {
		return this.typeName;
	}

	public ExportOutputTypeProvider getOutputTypeProvider() {
		try {
			// Every call creates a separate instance. A reflection failure is logged with its
			// stack trace and rethrown as an IllegalStateException that carries only the message.
			ExportOutputTypeProvider typeProvider = this.provider.getDeclaredConstructor().newInstance();
			typeProvider.setType(this);
			return typeProvider;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException ex) {
			LoggerFactory.getLogger(ExportType.class).error("Typename {} init error: {}", this.typeName,
					ex.getMessage(), ex);
			throw new IllegalStateException(ex.getMessage());
		}
	}
}
