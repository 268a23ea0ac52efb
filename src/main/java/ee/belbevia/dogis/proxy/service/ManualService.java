/*
 * Finds the manual document for an application in a requested language, and rejects languages
 * outside the configured set. The general lookup tries the application's own manual, then its
 * parent application's manual, then a common PDF bundled on the classpath, first in the requested
 * language and then in the default locale's language; if none is found it throws a 404. The
 * page-specific lookup asks the configuration only once and has no fallback.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.configuration.ConfigurationManager;
import ee.belbevia.dogis.exception.Http404Exception;
import ee.belbevia.dogis.exception.HttpStatusException;
import ee.belbevia.dogis.utils.DogisUtils;

import java.util.Optional;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
@Lazy
public class ManualService {

  private final Logger logger;

  private final ConfigurationManager provider;

  /**
   * The accepted language codes, taken from DogisUtils when the service is built.
   */
  private final Set<String> langs;

  protected ManualService(
      final ConfigurationManager provider,
      final DogisUtils utils) {
    this.logger = LoggerFactory.getLogger(ManualService.class);
    this.provider = provider;
    this.langs = utils.getLanguages();
  }

  public Resource getManual(final String appid, final String language)
      throws HttpStatusException {
    // An unknown language is rejected before any lookup, which also keeps arbitrary text out of
    // the classpath path built below.
    if (!langs.contains(language)) {
      throw new Http404Exception("Unsupported language");
    }
    Resource manual = provider.getApplicationManual(appid, language);
    if (manual == null) {
      // The parent application is tried only when the application itself has no manual.
      final Optional<String> parent = provider.getSuperApplication(appid);
      if (parent.isPresent()) {
        manual = provider.getApplicationManual(parent.get(), language);
      }
    }
    if (manual == null) {
      // For language "en" this looks up /languages/common-manual_en.pdf.
      var classpath = "/languages/common-manual_" + language + ".pdf";
      manual = new ClassPathResource(classpath, this.getClass().getClassLoader());
      
      // The default-language fallback is skipped when the requested language already is the
      // default, to avoid repeating the same lookup.
      if (!manual.exists() && !DogisUtils.defaultLocale().getLanguage().equals(language)) {
        classpath = "/languages/common-manual_" + DogisUtils.defaultLocale().getLanguage() + ".pdf";
        manual = new ClassPathResource(classpath, this.getClass().getClassLoader());
      }
      if (!manual.exists()){
        if (logger.isInfoEnabled()) {
          // The language is HTML-encoded before it is logged.
          logger.info("Manual \"manual_{}\" not exists!", Encode.forHtmlContent(language));
        }
        throw new Http404Exception("Manual not exists!");
      }
    }
    return manual;
  }


  public Resource getManual(final String appid, final String page, final String language)
      throws HttpStatusException {
    if (!langs.contains(language)) {
      throw new Http404Exception("Unsupported language");
    }
    // Both stores answer null for a missing page; it gives the 404 that names the page and
    // language, as a resource that does not exist does.
    final Resource manual = provider.getApplicationManual(appid, page, language);
    if (manual == null || !manual.exists()) {
      if (logger.isInfoEnabled()) {
        logger.info("Manual \"{}_{}\" not exists!", Encode.forHtmlContent(page), Encode.forHtmlContent(language));
      }
      throw new Http404Exception("Manual \"" + page + "_" + language + "\" not exists!");
    }    
    return manual;
  }

}
