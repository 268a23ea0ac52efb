/*
 * Spring configuration that supplies the file-backed bookmark provider, created lazily. It applies
 * only when no other BookmarkProvider bean exists and a ProxyMappingsCacheLocal bean is present.
 * The constructor builds the provider at once, so path checks and folder creation run when this
 * configuration is created. The bean method then hands out that same instance.
 */
package ee.belbevia.dogis.proxy.bookmark;

import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCacheLocal;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;

/**
 * Filesystem based implementation of bookmark management service
 */
@ConditionalOnMissingBean(BookmarkProvider.class)
@ConditionalOnBean(ProxyMappingsCacheLocal.class)
@Configuration(proxyBeanMethods = false)
@Lazy
public class FileBookmark {
    private final FileBookmarkProvider bookmark;

    protected FileBookmark(
        @Value("${application.proxy.configuration.store.path}") String confPath,
        @Value("${application.bookmarks.filestorage.location:}") String bookStore,
        Environment environment,
        @Value("${application.debug.approot:}") String debugroot
    ) {
        // bookStore and debugroot default to empty strings; an empty bookStore makes the provider
        // derive its folder from confPath.
        bookmark = new FileBookmarkProvider(confPath, bookStore, environment, debugroot);
    }

    @Bean
    protected BookmarkProvider bookmarkProvider() {
        LoggerFactory.getLogger(FileBookmark.class).info("File Bookmark Provider initiated");

        return bookmark;
    }
}
