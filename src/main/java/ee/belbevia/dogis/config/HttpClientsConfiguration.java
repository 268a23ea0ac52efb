package ee.belbevia.dogis.config;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP clients shared by the services that call other servers: the SSL context of the JDK clients
 * (the platform's default trust store), and one RestTemplate and RestClient.
 */
@Configuration(proxyBeanMethods = false)
public class HttpClientsConfiguration {

  protected HttpClientsConfiguration() {
    super();
  }

  @Bean
  protected SSLContext naiveSSLContext() throws NoSuchAlgorithmException {
    return SSLContext.getDefault();
  }

  @Bean
  protected RestTemplate restTemplate(RestTemplateBuilder builder) {
    return builder.build();
  }

  @Bean
  protected RestClient restClient(RestClient.Builder builder) {
    return builder.build();
  }
}
