/*
 * Provides the configuration manager bean that reads application and layer configuration from a
 * remote content store, but only when application.proxy.configuration.store.url is set to a
 * non-empty value.
 */
package ee.belbevia.dogis.config;

import ee.belbevia.dogis.configuration.ConfigurationContentStoreManager;
import ee.belbevia.dogis.configuration.ConfigurationFilter;
import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.utils.DogisUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnExpression("'${application.proxy.configuration.store.url:}' != ''")
public class ConfigurationContentStoreConfiguration {

	private final RestTemplate restTemplate;
	private final String contentUrl;
	private final ConfigurationFilter filter;

	public ConfigurationContentStoreConfiguration(RestTemplate restTemplate,
			@Value("${application.proxy.configuration.store.url}") String contentUrl,
	        ConfigurationFilter filter) {
		this.restTemplate = restTemplate;
		this.contentUrl = contentUrl;
		this.filter = filter;
	}

	@Bean
	protected ConfigurationManager configurationReader() {
		// The default locale's language code becomes the fallback language for manuals and
		// dictionaries.
		return new ConfigurationContentStoreManager(restTemplate, contentUrl,
		        DogisUtils.defaultLocale().getLanguage(), filter);
	}

}
