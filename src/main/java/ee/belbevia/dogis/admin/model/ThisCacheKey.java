/*
 * Builds a cache key from a call's target class, method and arguments. Each argument is reduced to
 * an integer hash at construction, and the combined hash is computed once and kept.
 */
package ee.belbevia.dogis.admin.model;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.util.StringUtils;

public class ThisCacheKey implements Serializable{
	private static final long serialVersionUID = 1L;
	private static final Integer[] EMPTY = new Integer[0];
    private final Integer[] parameters;
    private final int hashCode;
    
    public ThisCacheKey(Object target, Method method, Object[] params) {
        if (params == null || params.length == 0) {
            this.parameters = EMPTY;
        } else {
            // Each argument becomes one Integer: 0 for null, a deep hash for an array, and
            // Objects.hash for anything else. For example, "a" gives 31 + 97 = 128.
            this.parameters = Arrays.stream(params)
           		.map(this::paramHash)
           		.toList().toArray(new Integer[params.length]);
        }
        // Every field is final, so the hash is computed once here and hashCode just reads it.
        this.hashCode = Objects.hash(target.getClass(), method, Arrays.hashCode(this.parameters));
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two keys are equal when their stored argument hashes match element by element.
        return (this == obj || (obj instanceof ThisCacheKey other && Objects.deepEquals(this.parameters, other.parameters)));
    }

    @Override
    public final int hashCode() {
        return this.hashCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + StringUtils.arrayToCommaDelimitedString(this.parameters)  + "]";
    }
    
    private Integer paramHash(Object el) {
    	if(el == null) {
    		return 0;
    	}
    	if(el.getClass().isArray()) {
    		return Arrays.deepHashCode((Object[]) el);
    	} else {
    		return Objects.hash(el);
    	}
    }
}
