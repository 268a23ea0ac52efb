/*
 * Stand-in for GDAL's Java binding class org.gdal.gdal.gdal, whose native library is not served
 * here: only the members Ogr2ogr calls. The work is handed to Debian's ogr2ogr and ogrinfo
 * (package gdal-bin); config options go to each run as --config pairs.
 */
package org.gdal.gdal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class gdal {

	private static final Map<String, String> CONFIG = new ConcurrentHashMap<>();

	private static volatile int driverCount;

	private gdal() {
	}

	/** Zero until AllRegister, then the number of vector drivers ogrinfo lists. */
	public static int GetDriverCount() {
		return driverCount;
	}

	public static void AllRegister() {
		driverCount = (int) run(List.of("ogrinfo", "--formats")).lines().filter(line -> line.startsWith("  ")).count();
	}

	public static void SetConfigOption(String key, String value) {
		CONFIG.put(key, value);
	}

	/** Checks that ogrinfo can open the file; throws as the binding does with exceptions on. */
	public static Dataset OpenEx(String path, long flags) {
		run(List.of("ogrinfo", "-ro", "-q", path));
		return new Dataset(path);
	}

	public static Dataset VectorTranslate(String dest, Dataset src, VectorTranslateOptions options) {
		List<String> cmd = new ArrayList<>(List.of("ogr2ogr"));
		cmd.addAll(options.args);
		cmd.add(dest);
		cmd.add(src.path);
		run(cmd);
		return new Dataset(dest);
	}

	/** Runs a GDAL program with the config options and answers its output; a failure throws. */
	static String run(List<String> command) {
		List<String> cmd = new ArrayList<>(command.subList(0, 1));
		CONFIG.forEach((key, value) -> cmd.addAll(List.of("--config", key, value)));
		cmd.addAll(command.subList(1, command.size()));
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0) {
				throw new RuntimeException(out.strip());
			}
			return out;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(ex);
		}
	}
}
