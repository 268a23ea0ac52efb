/*
 * Registers one health indicator bean per remote service when the container hands over the
 * application context: one for each module with an API URL from ModService, and one for each
 * configured service URL that is not blank. Every indicator polls its service's /actuator/health
 * with the shared HttpClient and maps the returned JSON, read as ModuleHealth, onto a local
 * Health. URLs are cut back to the part before a trailing /api when the configuration is read, and
 * the client is closed when the bean is destroyed.
 */
package ee.belbevia.dogis.proxy.health;

import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.proxy.service.ModService;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;

@Configuration(proxyBeanMethods = false)
public class ModulesApiHealthIndicatorCreator implements ApplicationContextAware {
	private final ModService modules;
	private final ObjectMapper objectMapper;
	private final HttpClient httpClient;

	protected final String contentUrl;
	protected final String dictionaryUrl;
	protected final String bookmarkUrl;
	protected final String authorizerUrl;
	protected final String filesStorageUrl;
	protected final String statisticsUrl;
	protected final String ogrUrl;

	protected ModulesApiHealthIndicatorCreator(ModService modules, ObjectMapper objectMapper,
			SSLContext naiveSSLContext,
			@Value("${application.proxy.configuration.store.url:}") String contentUrl,
			@Value("${application.dictionary.repository:}") String dictionaryUrl,
			@Value("${application.proxy.bookmark.url:}") String bookmarkUrl,
			@Value("${application.authorizer.service.url:}") String authorizerUrl,
			@Value("${application.proxy.storage.url:}") String filesStorageUrl,
			@Value("${application.collect.statistics.url:}") String statisticsUrl,
			@Value("${application.proxy.ogr.url:}") String ogrUrl) {
		this.modules = modules;
		this.objectMapper = objectMapper;
		// One client serves all indicators: it runs on virtual threads, uses the given SSL context
		// and gives up connecting after 5 seconds.
		this.httpClient = HttpClient.newBuilder()
				.executor(CommonUtils.getVirtualExecutor())
				.sslContext(naiveSSLContext)
				.connectTimeout(Duration.ofSeconds(5)).build();
		this.contentUrl = extractRoot(contentUrl);
		// A dictionary location without "://" gets no health check, since null counts as blank
		// below.
		this.dictionaryUrl = dictionaryUrl.contains("://") ? extractRoot(dictionaryUrl) : null;
		this.bookmarkUrl = extractRoot(bookmarkUrl);
		this.authorizerUrl = extractRoot(authorizerUrl);
		this.filesStorageUrl = extractRoot(filesStorageUrl);
		this.statisticsUrl = extractRoot(StringUtils.removeEnd(statisticsUrl, "collect"));
		this.ogrUrl = extractRoot(ogrUrl);
	}

	protected String extractRoot(String url) {
		if (url.endsWith("/api/")) {
			return URI.create(url + "..").normalize().toString();
		} else if (url.endsWith("/api")) {
			return URI.create(url + "/..").normalize().toString();
		} else {
			return url;
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		DefaultListableBeanFactory
				beanFactory = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) applicationContext).getBeanFactory();
		// api[0] holds module names and api[1] the matching API URLs; modules without a URL are
		// skipped, and each bean is named after its module plus ".api".
		String[][] api = modules.get();
		for (int i = 0; i < api[0].length; i++) {
			if (api[1][i] != null) createHealthBean(beanFactory, api[1][i], api[0][i] + ".api");
		}
		// Empty property defaults give blank URLs, which register nothing.
		if (StringUtils.isNotBlank(contentUrl)) {
			createHealthBean(beanFactory, contentUrl, "composition.api");
		}
		if (StringUtils.isNotBlank(dictionaryUrl)) {
			createHealthBean(beanFactory, dictionaryUrl, "dictionary.api");
		}
		if (StringUtils.isNotBlank(bookmarkUrl)) {
			createHealthBean(beanFactory, bookmarkUrl, "bookmark.api");
		}
		if (StringUtils.isNotBlank(authorizerUrl)) {
			createHealthBean(beanFactory, authorizerUrl, "authorizer.api");
		}
		if (StringUtils.isNotBlank(filesStorageUrl)) {
			createHealthBean(beanFactory, filesStorageUrl, "storage.api");
		}
		if (StringUtils.isNotBlank(statisticsUrl)) {
			createHealthBean(beanFactory, statisticsUrl, "statistics.api");
		}
		if (StringUtils.isNotBlank(ogrUrl)) {
			createHealthBean(beanFactory, ogrUrl, "ogr.api");
		}
	}

	/**
	 * Registers only a definition under the given name; the container creates the indicator from
	 * it and passes url to the constructor.
	 */
	protected void createHealthBean(DefaultListableBeanFactory beanFactory, String url, String name) {
		GenericBeanDefinition bd = new GenericBeanDefinition();
		bd.setBeanClass(ModuleHealthIndicator.class);
		ConstructorArgumentValues arguments = new ConstructorArgumentValues();
		// index 0 is the enclosing instance of the inner class
		arguments.addIndexedArgumentValue(1, url);
		bd.setConstructorArgumentValues(arguments);
		beanFactory.registerBeanDefinition(name, bd);
	}

	/**
	 * An inner class, so each indicator uses the outer httpClient and objectMapper.
	 */
	protected class ModuleHealthIndicator implements HealthIndicator {
		private static final String ERROR = "error";

		private static final Logger logger = LoggerFactory.getLogger(ModuleHealthIndicator.class);

		protected final URI serverUri;

		public ModuleHealthIndicator(String serverUri) {
			// "/actuator/health" is appended to the root URL, and normalize resolves any "." and
			// ".." segments.
			this.serverUri = URI.create(serverUri + "/actuator/health").normalize();
		}

		@Override
		public Health health() {
			// Blocks the calling thread until the request finishes; each request times out after 5
			// seconds.
			try {
				HttpRequest get = HttpRequest.newBuilder(serverUri).GET().timeout(Duration.ofSeconds(5)).build();
				return httpClient
						.sendAsync(get, HttpResponse.BodyHandlers.ofInputStream())
						.thenApply((HttpResponse<InputStream> response) -> {
							try {
								if (response.statusCode() == HttpStatus.OK.value()) {
									try (InputStream in = response.body()) {
										ModuleHealth health = objectMapper.readValue(in, ModuleHealth.class);
										// The remote status is copied as is and its components
										// become the details; the remote details map is not used.
										return Health.status(health.status()).withDetails(health.components() == null ? Map.of() : health.components()).build();
									}
								} else {
									// HttpStatus.valueOf throws IllegalArgumentException for an
									// unknown code, which the catch below turns into the bare
									// number, e.g. "599".
									return Health.down().withDetail(ERROR, HttpStatus.valueOf(response.statusCode()).toString()).build();
								}
							} catch (HttpTimeoutException e) {
								// This case has to come before the IOException case, since
								// HttpTimeoutException is a subclass of IOException.
								logger.warn("{}: {}", "Connect timed out", serverUri);
								return Health.down().withDetail(ERROR, "Connect timed out").build();
							} catch (IllegalArgumentException e) {
								return Health.down().withDetail(ERROR, "%d".formatted(response.statusCode())).build();
							} catch (IOException e) {
								logger.error("URL {}\n{}", serverUri, e.getMessage(), e);
								return Health.down(e).build();
							}
						})
						.join();
			} catch (Exception ex) {
				// Failures of sendAsync itself, a request timeout included, reach join wrapped in
				// a CompletionException and end here as DOWN with that exception.
				logger.error("URL {}\n{}", serverUri, ex.getMessage(), ex);
				return Health.down(ex).build();
			}
		}
	}

	@PreDestroy
	void destroy() {
		httpClient.close();
	}
}
