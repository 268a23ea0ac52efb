/*
 * Read-only view of one dictionary row as Jackson writes it to JSON, with its key parts, language,
 * value, and creation and update stamps shown as "yyyy-MM-dd HH:mm".
 */
package ee.belbevia.dogis.admin.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDateTime;

public interface DictionaryDataModel {
    String getCategory();

    String getEntity();

    String getProperty();

    String getTelos();

    String getLanguage();

    /**
     * Rows without a translation leave the value field out instead of writing it as null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    String getValue();

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm")
    LocalDateTime getStampcre();

    /**
     * Java callers can read the updater name, but it is never written to JSON.
     */
    @JsonIgnore
    String getUserupd();

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm")
    LocalDateTime getStampupd();

}
