/*
 * Holds an application's id, visibility flag, file list and timestamp; the JSON flag hidden is
 * read back inverted through isVisible.
 */
package ee.belbevia.dogis.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Application metadata.
 *
 */
public class ApplicationMetadata {

  protected String appid;

  @JsonProperty protected boolean hidden;

  /** Files list in application. */
  protected List<String> files;

  /** Timestamp of this application metadata. */
  protected String timestamp;

  public String getAppid() {
    return appid;
  }

  /**
   * Inverts the stored flag, so a missing hidden field (false) means visible.
   */
  public boolean isVisible() {
    return !hidden;
  }

  public List<String> getFiles() {
    return files;
  }

  public String getTimestamp() {
    return timestamp;
  }
}
