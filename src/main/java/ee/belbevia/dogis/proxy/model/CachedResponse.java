/*
 * Holds a cached response body with its content type and an entity tag. Equality, hash code and
 * string form depend only on the etag, so two entries built from the same bytes compare equal even
 * when their content types differ.
 */
package ee.belbevia.dogis.proxy.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

public record CachedResponse(byte[] response, String contentType, String etag) implements Serializable {

    public CachedResponse(byte[] response, String contentType) {
        // The etag is the SHA-256 hex digest of the body wrapped in double quotes, the quoted form
        // an HTTP entity tag takes.
        this(response, contentType, "\"%s\"".formatted(DigestUtils.sha256Hex(response)));
    }

    public InputStream getInputStream() {
        // Each call returns a new stream over the same array, so the body can be read more than
        // once.
        return new ByteArrayInputStream(response);
    }

    @Override
    public int hashCode() {
        return Objects.hash(etag);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CachedResponse other) {
            return Objects.equals(etag, other.etag);
        }
        return false;
    }

    @Override
    public String toString() {
        return etag;
    }
}
