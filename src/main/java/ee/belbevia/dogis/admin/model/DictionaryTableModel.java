/*
 * Pairs one page of dictionary rows with a pager that records first, limit and total count for the
 * JSON response.
 */
package ee.belbevia.dogis.admin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DictionaryTableModel {
    @JsonProperty
    protected List<? extends DictionaryDataModel> data;
    @JsonProperty
    protected TableModel pager;
    
    /**
     * The empty constructor leaves both fields null.
     */
    public DictionaryTableModel() {
    }
    
    public DictionaryTableModel(List<? extends DictionaryDataModel> data, int first, int limit, int count) {
        this.data = data;
        pager = new TableModel(first, limit, count);
    }
}
