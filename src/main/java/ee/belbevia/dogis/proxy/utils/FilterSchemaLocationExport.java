/*
 * Filters a feature collection like FilterSchemaLocation but keeps schemaLocation attributes,
 * pointing their last location at the export's WFS address instead of dropping them.
 */
package ee.belbevia.dogis.proxy.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.stream.Collectors;

public class FilterSchemaLocationExport extends FilterSchemaLocation{

    /**
     * The WFS URI given to the constructor, cut at its first '?'.
     */
    private String wfsUrl;

    protected FilterSchemaLocationExport() {}

    public FilterSchemaLocationExport(OutputStream out, URI wfsUri) {
        super(out);
        String strUri = wfsUri.toString();
        int idx = strUri.indexOf('?');
        if (idx != -1) {
            this.wfsUrl = strUri.substring(0, strUri.indexOf('?'));
        } else {
            this.wfsUrl = strUri;
        }
    }

    @Override
    protected boolean writeFilterAttribute(String prefix, String name, String value) throws IOException {
        // The base writes every attribute except schemaLocation and returns false for it, so only
        // schemaLocation reaches this branch. Returning true tells callers the attribute has been
        // written.
        if (!super.writeFilterAttribute(prefix, name, value)) {
            String[] schema = value.split("\\s+");
            String location = schema[schema.length - 1];
            // Only the last whitespace-separated token is rewritten. If it has a query, wfsUrl
            // replaces everything before the '?'; otherwise the token is resolved against wfsUrl,
            // taking the place of its last path segment.
            if (!location.startsWith(wfsUrl)) {
                int idx = location.indexOf('?');
                if (idx != -1) {
                    schema[schema.length - 1] = wfsUrl + location.substring(idx);
                } else {
                    schema[schema.length - 1] = URI.create(wfsUrl).resolve(location).normalize().toString();
                }
            }
            String newValue = Arrays.stream(schema).collect(Collectors.joining(" "));
            writeAttribute(prefix, name, newValue);
        }
        return true;
    }
}
