/*
 * Provides dictionary beans backed by a remote content store whenever
 * application.dictionary.repository looks like a URL. The provider wraps the reader, so both beans
 * share the same repository URL, dictionary name, RestTemplate and JSON parser.
 */
package ee.belbevia.dogis.config;

import ee.belbevia.dogis.dictionary.DictionaryContentStoreProvider;
import ee.belbevia.dogis.dictionary.DictionaryContentStoreReader;
import ee.belbevia.dogis.dictionary.DictionaryProvider;
import ee.belbevia.dogis.utils.JsonParserService;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnExpression("'${application.dictionary.repository:}'.contains('://')")
public class DictionaryContentStoreConfiguration {
	protected final String dictionaryName;
	protected final String dictionaryUrl;

	public DictionaryContentStoreConfiguration(
			@Value("${application.dictionary.repository.name:dictionary}") String dictionaryName,
			@Value("${application.dictionary.repository}") String dictionaryUrl) {
		this.dictionaryName = dictionaryName;
		this.dictionaryUrl = dictionaryUrl;
	}

	@Bean
	public DictionaryContentStoreReader dictionaryContentStoreReader(RestTemplate restTemplate,
	        JsonParserService parser) {
		return new DictionaryContentStoreReader(restTemplate, parser, dictionaryUrl, dictionaryName);
	}

	@Bean
	public DictionaryProvider dictionaryProvider(RestTemplate restTemplate, JsonParserService parser) {

		LoggerFactory.getLogger(DictionaryFilestoreConfiguration.class).info("Dictionary Content Store Service initiated");

		// With the default proxied @Configuration, this call goes through the Spring proxy and
		// reuses the singleton reader bean rather than building a second one.
		return new DictionaryContentStoreProvider(dictionaryContentStoreReader(restTemplate, parser));
	}

}
