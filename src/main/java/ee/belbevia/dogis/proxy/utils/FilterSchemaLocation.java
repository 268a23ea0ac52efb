/*
 * Filters a feature collection whose root has local name FeatureCollection, copying it with the
 * base filtering, and opts out of caching.
 */
package ee.belbevia.dogis.proxy.utils;

import java.io.OutputStream;

public class FilterSchemaLocation extends FilterDescribeFeatureType {
    private final static String DATA_TAG_NAME = "FeatureCollection";

    protected FilterSchemaLocation() {}

    /**
     * Session and host encoder are null; this works only because nothing on this path calls
     * getProxyUrl.
     */
    public FilterSchemaLocation(OutputStream out) {
        super(out, null, null);
    }

    @Override
    public boolean addToCache() {
        return false;
    }

    @Override
    protected String rootTag() {
        return FilterSchemaLocation.DATA_TAG_NAME;
    }
}
