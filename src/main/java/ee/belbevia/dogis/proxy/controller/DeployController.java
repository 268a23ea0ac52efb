/*
 * Receives a zipped application package over HTTP and hands it to DeployService. The request must
 * carry an X-D6-Deploy header, which DeployCrypterService decrypts into the date, an expected
 * CRC32 and the application reference. The upload is saved only if the server is deployable, the
 * header decrypts, the date is today and the checksum of the streamed body matches. Failed checks
 * answer 404 or 403.
 */
package ee.belbevia.dogis.proxy.controller;

import ee.belbevia.dogis.exception.Http403Exception;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.proxy.service.DeployService;
import ee.belbevia.dogis.utils.DeployCrypterService;
import ee.belbevia.dogis.utils.DogisUtils;
import ee.belbevia.dogis.utils.TempFilesUtils;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Lazy
@RequestMapping("/deploy")
public class DeployController {

	private final Logger logger = LoggerFactory.getLogger(DeployController.class);
	private final DeployService srv;
	private final DeployCrypterService crypter;
	private final TempFilesUtils temp;

	protected DeployController(
		final DeployService srv,
		final DeployCrypterService crypter,
		final TempFilesUtils temp
	) {
		this.srv = srv;
		this.crypter = crypter;
		this.temp = temp;
		// Deployability is logged once, when the bean is created. The same check is repeated on
		// every request, where a false result answers 404.
		logger.info(srv.isDeployable() ? "Is deployable" : "Is NOT deployable");
	}

	/**
	 * The headers attribute makes Spring match this handler only when X-D6-Deploy is present, so
	 * requests without it never reach the method.
	 */
	@PostMapping(value = "/", headers = "X-D6-Deploy", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@Hidden
	public String saveAppConfiguration(@RequestHeader("X-D6-Deploy") final String key, final InputStream request) throws HttpStatusException {
		if (!srv.isDeployable()) {
			throw new Http404Exception("Not deployable server");
		}
		final String decoded;
		try {
			decoded = crypter.decrypt(key);
		} catch (final Exception ex) {
			// Any decryption failure answers 403; the cause is neither logged nor returned.
			throw new Http403Exception();
		}
		// decoded key holds date, CRC32 and application reference separated by '#'
		final String[] params = decoded.split("#");
		final LocalDate sent = DateTimeFormatter.ISO_LOCAL_DATE.parse(params[0], LocalDate::from);
		final LocalDate current = LocalDate.now(ZoneId.of("Z"));// always UTC
		// A key is valid only on the day it names. A key dated the previous day is rejected once
		// midnight UTC has passed.
		if (!sent.isEqual(current)) {
			logger.warn("Sent [{}] and current [{}] dates are not equals", sent, current);
			throw new Http403Exception();
		}
		final Long crc32 = Long.valueOf(params[1]);
		final Path file = temp.getTempFilePath("deploy-", ".zip");
		try (final OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE)) {
			// The body is written to the temporary zip while its CRC32 is computed in the same
			// pass, so the upload is read only once.
			final long gotCrc32 = DogisUtils.getCrc32(request, out);
			if (crc32 != gotCrc32) {
				logger.warn("Sent [{}] but got [{}] CRC32 are not equals", crc32, gotCrc32);
				throw new Http403Exception();
			}
		} catch (final Http403Exception ex) {
			throw ex;
		} catch (final IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new HttpStatusException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		// Reached only after the checksum matched; the third '#' field selects the application to
		// save.
		srv.saveApplication(params[2], file);
		return "{\"result\":\"OK\"}";
	}

}
