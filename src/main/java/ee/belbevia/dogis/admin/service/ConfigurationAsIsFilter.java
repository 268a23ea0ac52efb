/*
 * Parses an application configuration from a UTF-8 JSON stream and returns it unchanged, except
 * that a "_fatLayer" map gathered by ConfigurationConstants.seekForFats is added when a
 * "components" entry is present. The session argument is not used, and every bookmark operation
 * fails with IllegalStateException.
 */
package ee.belbevia.dogis.admin.service;

import ee.belbevia.dogis.configuration.ConfigurationConstants;
import ee.belbevia.dogis.configuration.ConfigurationFilter;
import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.exception.ManagedServerException;
import ee.belbevia.dogis.model.UnfilteredBookmark;
import ee.belbevia.dogis.utils.CommonUtils;
import ee.belbevia.dogis.utils.JsonParserService;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationAsIsFilter implements ConfigurationFilter {
    private static final String NOT_NEEDED_IN_THIS_APPLICATION = "Not needed in this application";
    private final JsonParserService parser;
    
    protected ConfigurationAsIsFilter(JsonParserService parser) {
        this.parser = parser;
    }
    
    @Override
    public Map<String, Object> getApplicationConfiguration(InputStream in, HttpSession session) 
            throws ManagedException {
        // Closing the reader at the end of this block also closes the caller's stream.
        try(Reader inreader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Map<String, Object> conf;
            // The buffer is taken from a shared pool and pushed back in finally, so it is returned
            // even when parsing throws.
            StringBuilder sb = CommonUtils.popBuffer();
            try {
                conf = parser.parseJson(inreader, sb );
            } finally {
                CommonUtils.push(sb);
            }
            // Only configurations that have components get the extra "_fatLayer" key, which is the
            // same key DeployService looks up to choose which layers to pack.
            if(conf.get("components") != null) {
                HashMap<String, Object> fatiz = new HashMap<>();
                ConfigurationConstants.seekForFats(conf, fatiz);
                conf.put("_fatLayer", fatiz);
            }
            return conf;
        } catch (IOException ex) {
            LoggerFactory.getLogger(ConfigurationAsIsFilter.class).error(ex.getMessage(), ex);
            throw new ManagedServerException(ex.getMessage());
        }
    }

    @Override
    public Map<String, Object> filterBookmark(String bookmark, HttpSession session) {
        // Bookmark filtering has no role here, so the call fails at once instead of returning
        // data.
        throw new IllegalStateException(NOT_NEEDED_IN_THIS_APPLICATION);
    }

    @Override
    public Map<String, Object> filterBookmark(String bookmark) {
        throw new IllegalStateException(NOT_NEEDED_IN_THIS_APPLICATION);
    }

    @Override
    public UnfilteredBookmark unfilterBookmark(String bookmark, HttpSession session) throws ManagedException {
        throw new IllegalStateException(NOT_NEEDED_IN_THIS_APPLICATION);
    }
}
