/*
 * An interface for building a map session from a request; its default implementation does nothing,
 * so implementers override it only when needed.
 */
package ee.belbevia.dogis.proxy.service;

import ee.belbevia.dogis.exception.HttpStatusException;

import jakarta.servlet.http.HttpServletRequest;

public interface LegacyService {
  
  @SuppressWarnings("unused")
  default void generateMapsession(final HttpServletRequest request) throws HttpStatusException {
    // does nothing by default
  }
  
}
