package ee.belbevia.dogis.configuration;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.model.UnfilteredBookmark;

import jakarta.servlet.http.HttpSession;

import java.io.InputStream;
import java.util.Map;

public interface ConfigurationFilter {

    /**
     * Parses and filters a configuration stream for the given session; session may be null. A
     * ManagedException carries which side was at fault, CLIENT or otherwise.
     */
    Map<String, Object> getApplicationConfiguration(InputStream is, HttpSession session) throws ManagedException;

    /**
     * Get application with filtered layers from bookmark data
     * @param bookmark bookmark data
     * @param session for dynamic filters
     * @return bookmarked application
     */
    Map<String, Object> filterBookmark(String bookmark, HttpSession session);
    /**
     * Get application with filtered layers from bookmark data
     * @param bookmark bookmark data
     * @return bookmarked application
     */
    Map<String, Object> filterBookmark(String bookmark);

    /**
     * Get application with full layers from bookmark data
     * @param bookmark bookmark data
     * @param session for dynamic filters
     * @return bookmarked application
     */
    UnfilteredBookmark unfilterBookmark(String bookmark, HttpSession session) throws ManagedException;

}
