/*
 * Keeps the configured modules with their API and UI base URLs, and reads each module's version
 * from its module-info.json with a bearer token, caching results for five minutes. The module
 * lists are loaded once in the constructor from configuration, sorted by name, and stored as
 * parallel {names, urls} arrays in atomic references. getModVersions pairs names with fetched
 * versions, and getMainModuleVersion finds "main" by binary search, which depends on that sort.
 * The HTTP client runs on a virtual-thread executor and is shut down when the bean is destroyed.
 */
package ee.belbevia.dogis.proxy.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import ee.belbevia.dogis.proxy.oauth.OAuthTokenService;
import ee.belbevia.dogis.utils.CommonUtils;

import jakarta.annotation.PreDestroy;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class ModService {
  
  private static final String MODULE_INFO_JSON = "/module-info.json";
  
  private final Logger logger = LoggerFactory.getLogger(ModService.class);
  
  /**
   * Used as the module list when application.proxy.modules is blank, so only "main" is known.
   */
  private final String[] INITIAL = {"main"};
  
  /**
   * A shared result with version "err" returned by getModVersion on any fetch failure.
   */
  private final ModVersion onError;
  
  private final OAuthTokenService oauthService;
  private final HttpClient httpClient;
  private final RestTemplate restTemplate;
  
  /**
   * Each holds {names, urls} with matching indexes; modules has API URLs and modulesUi has UI
   * URLs.
   */
  private final AtomicReference<String[][]> modules = new AtomicReference<>(); 
  private final AtomicReference<String[][]> modulesUi = new AtomicReference<>(); 
  
  /**
   * Entries expire five minutes after being written; a loader that throws stores nothing, so a
   * failed module is queried again on the next call.
   */
  private final Cache<String, ModVersion> modVersionCache = 
      Caffeine.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
  
  protected ModService(
      final RestTemplateBuilder builder, final SSLContext naiveSSLContext,
      final Environment env, final OAuthTokenService oauthService) {
    super();
    this.oauthService = oauthService;
    // HTTP/1.1 with a five-second connect timeout, plus the five-second read timeout set below,
    // limits how long a slow module can hold a version request.
    this.httpClient = HttpClient.newBuilder()
        .executor(CommonUtils.getVirtualExecutor())
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(5))
        .build();
    final JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(httpClient);
    factory.setReadTimeout(Duration.ofSeconds(5));
    // The request factory ignores the builder's settings and always returns the factory wrapping
    // this httpClient, so the timeouts above apply to every call.
    this.restTemplate = builder.requestFactoryBuilder((settings) -> factory).build();
    // Must run in the constructor, because get() and getUi() return null until the references are
    // set.
    loadMods(env);
    onError = new ModVersion("err",null);
  }
  
  /**
   * Get list of enabled module versions.
   * @return the list of module versions
   */
  public Map<String, String> getModVersions() {
    return getModVersions(getUi());
  }
  
  /**
   * Get list of enabled module versions.
   * @return the list of module versions
   */
  public Map<String, String> getModApiVersions() {
    return getModVersions(get());
  }
  
  protected Map<String, String> getModVersions(final String[][] data) {
    final HashMap<String, String> mods = new HashMap<String, String>();
    // Index i lines up across data and get() because both lists come from the same sorted names
    // array. A module with a null URL maps to a null version, while a failed fetch maps to "err".
    for (int i = 0; i < data[0].length; i++) {
      final ModVersion module = getModVersion(data[1][i]);
      mods.put(get()[0][i], module == null ? null : module.version());
    }
    return mods;
  }
  
  /**
   * Get the main module version in /version format.
   * @return the current module version or /err when the main module is not configured
   */
  public String getMainModuleVersion() {
    // The binary search is valid because loadMods sorts the names; if version "3" is returned, the
    // result is "/3".
    final int idx = Arrays.binarySearch(getUi()[0], "main");
    return idx >= 0 && getUi()[1][idx] != null
        ? CommonUtils.concatenate("/", getModVersion(getUi()[1][idx]).version())
        : "/err";
    
  }
  
  /**
   * Get current module version. The expected result the {@code module-info.json} file
   * contains JSON key/pair {"version": "1"} with optional {@code "name":"my-module"} entry.
   * @param modUrl the module endpoint path/name
   * @return the current module version, null when {@code modUrl} is null, or err on error.
   */
  public ModVersion getModVersion(final String modUrl) {
    try {
      // oauth, authorization: Bearer xxx
      return modUrl == null ? null : modVersionCache.get(modUrl, k -> {
        final String url = CommonUtils.concatenate(k, MODULE_INFO_JSON);
        final HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer "  + oauthService.getToken());
        final HttpEntity<Void> entity = new HttpEntity<Void>(headers);
        return Optional.ofNullable(restTemplate
            .exchange(url, HttpMethod.GET, entity, ModVersion.class).getBody()).orElseGet(
                () -> new ModVersion(null, null));
      });
    } catch (final Exception ex) {
      // A client error status is logged briefly with its status code, any other failure with its
      // stack trace; both return onError.
      if (ex instanceof HttpClientErrorException er) {
        logger.error("[{}{}] version read error: {}", modUrl, MODULE_INFO_JSON, er.getStatusCode());
      } else {
        logger.error("[{}{}] version read error:\n{}", modUrl, MODULE_INFO_JSON, ex.getMessage(), ex);
      }
      return onError;
    }
  }
  

  /**
   * Get list of module in an array ["mod1",...] and ["http://...", ...].
   * @return the module names and their endpoint URLs
   */
  public String[][] get() {
    return modules.get();
  }
  
  /**
   * Get list of module with UI in an array ["mod1",...] and ["http://...", ...].
   * @return the module names and their UI endpoint URLs
   */
  public String[][] getUi() {
    return modulesUi.get();
  }

  protected void loadMods(final Environment env) {
    // The value is a comma-separated list of module names; each name's URLs come from the
    // properties application.proxy.module.<name> and application.proxy.module.ui.<name>.
    final var fromProp = env.getProperty("application.proxy.modules");
    final var mods = StringUtils.isNotBlank(fromProp)
        ? CommonUtils.split(fromProp, ',') : INITIAL;
    // The sort happens in place before the URL arrays are filled, so URL indexes follow the sorted
    // names.
    Arrays.sort(mods);
    final String[] modUrls = new String[mods.length];
    final String[] modUiUrls = new String[mods.length];
    int i = 0;
    for (final String mod : mods) {
      // "main" gets no API URL, so its modUrls entry stays null, but its UI URL is still read.
      if (!"main".equals(mod)) {
        modUrls[i] = normalizeUrl(env.getProperty("application.proxy.module." + mod));
      }
      modUiUrls[i++] = normalizeUrl(env.getProperty("application.proxy.module.ui." + mod));
    }
    this.modules.set(new String[][] {mods, modUrls});
    this.modulesUi.set(new String[][] {mods, modUiUrls});
    logger.info("Modules with UI {} loaded", mods);
  }

  /**
   * Check config value of the module url and normalize it. Returns {@code null}
   * when {@code url} is not set or not found.
   * @param url the url value from configuration file
   * @return the normalized url value or {@code null} if {@code url} is not found
   */
  protected String normalizeUrl(final String url) {
    if (StringUtils.isNotBlank(url)) {
      return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
    return null;
  }
  
  /**
   * The model for getting module version. {@link JsonIgnoreProperties} annotation is
   * used so that only the required properties are read and unknown ones are ignored.
   * @param version the module version
   * @param name the module name
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static record ModVersion(String version, String name) {
  }
  
  /**
   * Stops the shared HttpClient when the bean is destroyed.
   */
  @PreDestroy
  void destroy() {
    httpClient.shutdown();
  }
  
}
