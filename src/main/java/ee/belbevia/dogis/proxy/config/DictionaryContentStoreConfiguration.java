/*
 * Active only when application.dictionary.repository holds a URL (contains "://"). Registers a
 * reader for that URL and a DictionaryProvider that wraps it; the dictionary name defaults to
 * "dictionary".
 */
package ee.belbevia.dogis.proxy.config;

import ee.belbevia.dogis.dictionary.DictionaryProvider;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Possibility to store dictionary somewhere potentially outside Dogis
 */
@Configuration
@ConditionalOnExpression("'${application.dictionary.repository:}'.contains('://')")
public class DictionaryContentStoreConfiguration {

    protected final String dictionaryName;
    protected final String dictionaryUrl;

    protected DictionaryContentStoreConfiguration(
            @Value("${application.dictionary.repository.name:dictionary}") String dictionaryName,
            @Value("${application.dictionary.repository}") String dictionaryUrl) {
        this.dictionaryName = dictionaryName;
        this.dictionaryUrl = dictionaryUrl;
    }

    @Bean
    protected DictionaryContentStoreReader dictionaryContentStoreReader(RestTemplate restTemplate) {
        return new DictionaryContentStoreReader(restTemplate, dictionaryUrl, dictionaryName);
    }

    @Bean
    protected DictionaryProvider dictionaryProvider(RestTemplate restTemplate) {
        LoggerFactory.getLogger(DictionaryContentStoreConfiguration.class)
                .info("Dictionary Content Store Service initiated");
        // Called through the proxied configuration class, so this returns the reader bean rather
        // than a second instance.
        return new DictionaryContentStoreProvider(dictionaryContentStoreReader(restTemplate));
    }

}
