/*
 * Builds Apache HttpClient 5 clients that share one socket factory registry (TLS with the default
 * trust store, plus plain HTTP) and one keep-alive strategy, each client with its own connection
 * pool. Each pooled client and pool it creates goes into a queue, so a scheduled task can evict
 * stale connections from every pool and shutdown can close them all. The registry is built once in
 * the constructor, and getCloseableHttpClient depends on that having succeeded.
 */
package ee.belbevia.dogis.config;

import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class CloseableHttpClientProvider {

    private static final TimeValue MAX_IDLE = TimeValue.ofSeconds(60L);
    /**
     * Cache from header element name to its lower-case form, shared by the keep-alive lookups of
     * all clients; it grows by one entry per distinct name seen.
     */
    private final Map<String, String> lowerCaseNames = new ConcurrentHashMap<>();
    private final Queue<PoolingHttpClientConnectionManager> connectionManagers = new ConcurrentLinkedQueue<>();
    private final Queue<CloseableHttpClient> httpClients = new ConcurrentLinkedQueue<>();
    // keep-alive time is ten times the server's Keep-Alive "timeout" value, otherwise MAX_IDLE
    protected final ConnectionKeepAliveStrategy keepAliveStrategy = (response, context) -> {
        // Example: "Keep-Alive: timeout=5, max=100" yields the elements timeout=5 and max=100, so
        // the result is 50 seconds; "Timeout=5" gives the same, as names are compared in lower
        // case.
        BasicHeaderElementIterator it = new BasicHeaderElementIterator(
                response.headerIterator("Keep-Alive"));
        while (it.hasNext()) {
            HeaderElement he = it.next();
            String value = he.getValue();
            // Elements with a blank value are skipped and the search goes on to the next one.
            if (StringUtils.isNotBlank(value) && "timeout".equals(lowerCaseNames.computeIfAbsent(he.getName(), String::toLowerCase))) {
                try {
                    return TimeValue.ofSeconds(Long.parseLong(value) * 10L);
                } catch (final NumberFormatException ignore) {
                    CommonUtils.doNothing(ignore);
                    // A non-numeric timeout such as timeout=abc ends the search, so the 60-second
                    // MAX_IDLE is used.
                    break;
                }
            }
        }
        return MAX_IDLE;
    };

    /**
     * Stays null when the constructor fails, which sends getCloseableHttpClient to its fallback
     * branch.
     */
    protected Registry<ConnectionSocketFactory> socketFactoryRegistry;

    protected CloseableHttpClientProvider() {
        try {
            // server certificates and host names are checked against the platform's default trust store
            SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();
            SSLConnectionSocketFactory sslsf =
                    new SSLConnectionSocketFactory(sslContext);

            socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("https", sslsf)
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .build();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException ex) {
            // The failure is only logged, so construction still completes with no registry.
            LoggerFactory.getLogger(HttpClientsConfiguration.class).error(ex.getMessage(), ex);
        }
    }

    /**
     * Timeouts are in milliseconds. Each call builds a new pool sized by maxTotal and maxPerRoute
     * and a client with no retries, cookies or redirects.
     */
    public CloseableHttpClient getCloseableHttpClient(int maxTotal, int maxPerRoute, int connectTimeout, int readTimeout, boolean compressionEnabled) {
        if (socketFactoryRegistry == null) {
            // Without a registry, a client configured from system properties is returned, none of
            // the arguments are applied, and it is not added to httpClients.
            return HttpClients.createSystem();
        } else {
            // Pooled connections idle for more than one second are checked before reuse.
            ConnectionConfig connConfig = ConnectionConfig.custom()
                    .setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .setSocketTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .setValidateAfterInactivity(Timeout.ofSeconds(1L))
                    .build();
            RequestConfig requestConfig = getRequestConfig(readTimeout, compressionEnabled);
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setKeepAliveStrategy(keepAliveStrategy)
                    .setConnectionManager(httpClientConnectionManager(maxTotal, maxPerRoute, connConfig))
                    .disableAutomaticRetries()
                    .setDefaultRequestConfig(requestConfig)
                    .disableCookieManagement()
                    .build();
            httpClients.add(httpClient);
            return httpClient;
        }
    }

    /**
     * readTimeout bounds both the wait to lease a pooled connection and the wait for the response.
     */
    protected RequestConfig getRequestConfig(int readTimeout, boolean compressionEnabled) {
        return RequestConfig.custom()
                .setConnectionRequestTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .setResponseTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .setRedirectsEnabled(false)
                .setCookieSpec("ignore")
                .setContentCompressionEnabled(compressionEnabled)
                .build();
    }

    /**
     * Runs one second after each previous run ends, starting a minute after startup, only when
     * Spring scheduling is enabled.
     */
    @Scheduled(fixedDelay = 1000, initialDelay = 60000)
    protected void idleConnectionMonitor() {
        connectionManagers.stream().forEach(cm -> {
            cm.closeExpired(); //close expired connections
            cm.closeIdle(MAX_IDLE); //close idle connections
        });
    }

    protected PoolingHttpClientConnectionManager httpClientConnectionManager(int maxTotal, int maxPerRoute, ConnectionConfig connConfig) {
        // Uses the shared registry, so it relies on the constructor having built it.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        connectionManager.setMaxTotal(maxTotal);
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        connectionManager.setDefaultConnectionConfig(connConfig);
        connectionManagers.add(connectionManager);
        return connectionManager;
    }

    /**
     * Clients are closed before the pools, and an IOException from one client is ignored so the
     * rest still close.
     */
    @PreDestroy
    void destroy() {
        httpClients.forEach(httpClient -> {
            try {
                httpClient.close();
            } catch (IOException ignore) {
                CommonUtils.doNothing(ignore);
            }
        });
        connectionManagers.forEach(PoolingHttpClientConnectionManager::close);
    }

}
