/*
 * Carries the filter, sort and paging parameters for a dictionary table query. The getters fill in
 * defaults, so a request with no sort order or limit still gives a usable query.
 */
package ee.belbevia.dogis.admin.model;

public class DictionaryRequestModel {
    
    /**
     * The sort column is limited to these names, so getSortname can only return one of them or
     * null.
     */
    enum Column { category, entity, property, telos, language, value, stampcre, stampupd }
    enum Order { asc, desc }

    private String category;
    private String entity;
    private String property;
    private String telos;
    private String language;
    private String value;
    private Column sortname;
    private Order sortorder;
    private int first;
    private int limit;
    
    /**
     * Fills every field in one call and stores each value as given, with no checks.
     */
    protected static DictionaryRequestModel of(String category, String entity, String property, String telos, String language, String value, Column sortname, Order sortorder, int first, int limit) {
        DictionaryRequestModel model = new DictionaryRequestModel();
        model.category = category;
        model.entity = entity;
        model.property = property;
        model.telos = telos;
        model.language = language;
        model.value = value;
        model.sortname = sortname;
        model.sortorder = sortorder;
        model.first = first;
        model.limit = limit;
        return model;
    }
    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }
    /**
     * @return the entity
     */
    public String getEntity() {
        return entity;
    }
    /**
     * @return the property
     */
    public String getProperty() {
        return property;
    }
    /**
     * @return the telos
     */
    public String getTelos() {
        return telos;
    }
    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }
    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
    /**
     * @return the sortname
     */
    public String getSortname() {
        // Null means no sort column was chosen.
        return sortname == null ? null : sortname.name();
    }
    /**
     * @return the sortorder
     */
    public String getSortorder() {
        // Falls back to "asc" when no order was given.
        return sortorder == null ? Order.asc.name() : sortorder.name();
    }
    /**
     * @return the first
     */
    public int getFirst() {
        return first;
    }
    /**
     * @return the limit
     */
    public int getLimit() {
        // Zero, which includes a field that was never set, becomes a page size of ten. Any other
        // value, even a negative one, is returned unchanged.
        return limit == 0 ? 10 : limit;
    }
}
