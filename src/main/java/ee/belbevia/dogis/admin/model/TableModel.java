/*
 * Paging block written to JSON as the fields first, limit and count. The no-arg constructor leaves
 * all three at zero, and only code in the same package can set them.
 */
package ee.belbevia.dogis.admin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TableModel {
    @JsonProperty
    protected int first;
    @JsonProperty
    protected int limit;
    @JsonProperty
    protected int count;
    
    public TableModel() {
    }
    
    TableModel(int first, int limit, int count) {
        this.first = first;
        this.limit = limit;
        this.count = count;
    }
}
