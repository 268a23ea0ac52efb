/*
 * Customises Spring MVC in three ways. It supplies its own message converters (resource, UTF-8
 * string, JSON, XML), with the JSON and XML mappers built from the shared Jackson builder. It
 * serves webjars and static files with caching, pre-compressed variants and content-hash
 * versioning. It runs async request handling on the shared executor with no default timeout.
 * Whether the "dev" profile is active is read once in the constructor and decides how long static
 * files are cached. The JTS module is optional: when its bean is missing, the JSON mapper is built
 * without it.
 */
package ee.belbevia.dogis.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.async.TimeoutCallableProcessingInterceptor;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.EncodedResourceResolver;
import org.springframework.web.servlet.resource.PathResourceResolver;
import org.springframework.web.servlet.resource.VersionResourceResolver;

/**
 * Responsible for configuring Spring MVC servlet.
 *
 */
@Configuration
public class MvcConfiguration implements WebMvcConfigurer {

  /**
   * 365 days is 31,536,000 seconds, which still fits in an int.
   */
  private static final Integer CACHETIME = (int) TimeUnit.SECONDS.convert(365, TimeUnit.DAYS);
  /**
   * One hour, 3,600 seconds, used for static files under the dev profile.
   */
  private static final Integer CACHETIME_DEV = (int) TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);

  private Logger logger = LoggerFactory.getLogger(MvcConfiguration.class);
  private final boolean useResourceCache;
  private final Jackson2ObjectMapperBuilder jacksonBuilder;
  private final AsyncTaskExecutor asyncExecutor;
  private final com.fasterxml.jackson.databind.Module jtsModule;

  /**
   * required = false makes jtsModule null when GeoJsonModuleConfig is skipped because JtsModule is
   * not on the classpath.
   */
  protected MvcConfiguration(Environment env, Jackson2ObjectMapperBuilder jacksonBuilder, AsyncTaskExecutor asyncExecutor,
                             @Qualifier("jtsModule") @Autowired(required = false) com.fasterxml.jackson.databind.Module jtsModule) {
    super();
    // False only when the "dev" profile is active.
    this.useResourceCache = !env.acceptsProfiles(Profiles.of("dev"));
    this.jacksonBuilder = jacksonBuilder;
    this.asyncExecutor = asyncExecutor;
    this.jtsModule = jtsModule;
  }

  /**
   * Adding converters here replaces Spring's default list. Order matters because the first
   * converter able to write a type is used: resources, then strings, then JSON before XML, so JSON
   * wins when a client accepts both.
   */
  @Override
  public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
    logger.info("configureMessageConverters");
    converters.add(new ResourceHttpMessageConverter());
    converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));

    // JSON and XML acceptable by default
    final Jackson2ObjectMapperBuilder builder = jacksonBuilder;
    // The XML mapper is built before the JTS module is added, so only the JSON mapper gets it.
    // createXmlMapper changes the shared builder bean, and the call at the JSON converter switches
    // it back to JSON.
    final ObjectMapper xmlMapper = builder.createXmlMapper(true).build();
    // Lets the XML mapper honour Jakarta XML Binding annotations on model classes.
    xmlMapper.registerModule(new JakartaXmlBindAnnotationModule());
    // jts
    if (jtsModule != null) {
      // This changes the shared builder bean, so any mapper built from it later also includes the
      // JTS module.
      builder.modulesToInstall(jtsModule);
    }
    converters.add(new MappingJackson2HttpMessageConverter(builder.createXmlMapper(false).build()));
    converters.add(new MappingJackson2XmlHttpMessageConverter(xmlMapper));
  }

  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    logger.info("addResourceHandlers with cache={}", useResourceCache);
    // /webjars
    ResourceHandlerRegistration reg = registry.addResourceHandler("/webjars/**")
        .addResourceLocations("classpath:/META-INF/resources/webjars/");
    // Webjars are always cached for a year whatever the profile; EncodedResourceResolver serves
    // pre-compressed variants when the client accepts them, and PathResourceResolver, placed last,
    // does the actual lookup.
    reg.setCachePeriod(CACHETIME).resourceChain(true).addResolver(new EncodedResourceResolver()).addResolver(new PathResourceResolver());
    // /public /static
    reg = registry.addResourceHandler("/public/**", "/static/**")
        .addResourceLocations("classpath:/META-INF/resources/static/", "classpath:/META-INF/resources/",
            "classpath:/static/", "/public/");
    // Versions every path with a hash of the file content, so a changed file gets a new URL and
    // long cache periods stay correct.
    VersionResourceResolver versionResourceResolver = new VersionResourceResolver().addContentVersionStrategy("/**");
    reg.setCachePeriod(useResourceCache ? CACHETIME : CACHETIME_DEV).resourceChain(true).addResolver(new EncodedResourceResolver()).addResolver(versionResourceResolver)
        .addResolver(new PathResourceResolver());
  }

  @Override
  public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
    // A timeout of -1 means async requests never time out by default; Callable and @Async work
    // runs on the same executor bean.
    configurer.setDefaultTimeout(-1).setTaskExecutor(asyncExecutor);
    // invoked only for controllers returning Callable
    configurer.registerCallableInterceptors(new TimeoutCallableProcessingInterceptor() {

      // Logs the timeout, then falls back to the parent's default timeout handling.
      @Override
      public <T> Object handleTimeout(NativeWebRequest request, Callable<T> task) throws Exception {
        LoggerFactory.getLogger(TimeoutCallableProcessingInterceptor.class).error("Async Streaming Response Timeout!");
        return super.handleTimeout(request, task);
      }
    });
  }
}
