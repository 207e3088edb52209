/*
 * Stand-in for gomobile's runtime class go.Seq (the bridge between Java proxies and Go objects),
 * which this machine lacks. It keeps only what mobile.Replica needs: a reference table of the
 * core's objects by reference number, each with a count of live references; a proxy tracked with
 * trackGoRef gives its reference back when it is garbage collected, and the object is dropped from
 * the table when the count reaches zero.
 */
package go;

import java.lang.ref.Cleaner;
import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /**
     * A Java object standing for an object held in the table.
     */
    public interface Proxy {
        int incRefnum();
    }

    private static final class Ref {
        final Object target;
        int count;

        Ref(Object target) { this.target = target; }
    }

    private static final Cleaner cleaner = Cleaner.create();
    private static final Map<Integer, Ref> refs = new HashMap<>();
    // Objects of the core side take negative numbers, as in gomobile.
    private static int next = -1;

    private Seq() {}

    /**
     * Registers an object of the core side and returns its new reference number, with one
     * reference counted.
     */
    public static synchronized int incRef(Object target) {
        int refnum = next--;
        Ref ref = new Ref(target);
        ref.count = 1;
        refs.put(refnum, ref);
        return refnum;
    }

    /**
     * The object registered under refnum; a number never registered or already released throws.
     */
    public static synchronized Object getRef(int refnum) {
        Ref ref = refs.get(refnum);
        if (ref == null) {
            throw new IllegalStateException("unknown reference " + refnum);
        }
        return ref.target;
    }

    /**
     * Counts one more reference to refnum, taken on behalf of proxy.
     */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        Ref ref = refs.get(refnum);
        if (ref == null) {
            throw new IllegalStateException("unknown reference " + refnum);
        }
        ref.count++;
    }

    /**
     * Ties one counted reference of refnum to proxy: it is released once proxy is unreachable.
     */
    public static void trackGoRef(int refnum, Proxy proxy) {
        cleaner.register(proxy, () -> decRef(refnum));
    }

    static synchronized void decRef(int refnum) {
        Ref ref = refs.get(refnum);
        if (ref != null && --ref.count <= 0) {
            refs.remove(refnum);
        }
    }
}
