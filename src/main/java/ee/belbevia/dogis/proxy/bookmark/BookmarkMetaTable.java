/*
 * Carries one bookmark's metadata row for JSON. The class has no accessors or constructor, so
 * Jackson reads and writes each private field directly through its @JsonProperty mark.
 */
package ee.belbevia.dogis.proxy.bookmark;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

/**
 * Table for bookmark metadata.
 */
public class BookmarkMetaTable {
    @JsonProperty
    private String key;
    @JsonProperty
    private String application;
    @JsonProperty
    private String title;
    @JsonProperty
    private String comment;
    @JsonProperty
    private Integer count;
    @JsonProperty
    private LocalDateTime lastused;
    @JsonProperty
    private LocalDateTime stampcre;
    @JsonProperty
    private LocalDateTime stampupd;
    @JsonProperty
    private String groupid;
}
