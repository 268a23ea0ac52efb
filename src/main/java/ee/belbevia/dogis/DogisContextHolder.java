/*
 * Keeps per-request state in a ThreadLocal. Construction binds a Holder with the request and an
 * empty map, static accessors use it from anywhere on that thread, and close() unbinds it.
 * Accessors work only between construction and close.
 */
package ee.belbevia.dogis;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DogisContextHolder implements Closeable{
    // Per-thread request state; cleared on close()
    private static final ThreadLocal<Holder> context = new ThreadLocal<>();

    /**
     * Constructing the holder binds a fresh Holder to the calling thread, replacing any one
     * already bound there.
     */
    static DogisContextHolder getDogisContextHolder(HttpServletRequest request){
        return new DogisContextHolder(request) {};
    }

    /**
     * A null key throws NullPointerException. A null value removes the key, so the map never
     * stores null.
     */
    public static void setNamedValue(String key, Object value){
        Objects.requireNonNull(key, "Missing value key");
        if (value == null)
            getHolder().namedValues.remove(key);
        else
            getHolder().namedValues.put(key, value);
    }

    public static Object getNamedValue(String key){
        return key == null ? null : getHolder().namedValues.get(key);
    }

    public static HttpServletRequest getWrappedRequest(){
        return getHolder().request;
    }

    /**
     * Any thread the filter did not run on, such as a worker spawned from a request, has no Holder
     * and gets this exception.
     */
    protected static Holder getHolder(){
        Holder holder =  context.get();
        if (holder == null)
            throw new IllegalStateException("No thread-bound request found: Are you referring to request Dogis attributes outside of an actual web request, or processing a request outside of the originally receiving thread?");

        return context.get();
    }

    private DogisContextHolder(HttpServletRequest request){
        Holder holder = new Holder(request);
        context.set(holder);
    }

    @Override
    public void close() throws IOException {
        context.remove();
    }

    private static class Holder {
        protected final Map<String, Object> namedValues = new HashMap<>();
        protected final HttpServletRequest request;

        public Holder(HttpServletRequest request) {
            this.request = request;
        }
    }

}
