/*
 * Java proxy for an object that lives on the Go side, reached through go.Seq. Each instance holds
 * a reference number registered with Seq, which ties the Go object's lifetime to this proxy.
 * close, connect, view, apply and sync are native calls forwarded to that object.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Replica implements Seq.Proxy {
    static { Mobile.touch(); }

    private final int refnum;

    /**
     * Registers one more Go-side reference for this proxy before handing the number out.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a reference number the Go side already created, instead of allocating a new object.
     */
    Replica(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Asks Go for a fresh object through __New, then tracks the returned number like the other
     * constructor does.
     */
    public Replica() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public native void connect(String server, String credential) throws Exception;

    public native String view() throws Exception;

    public native void apply(String batchJSON) throws Exception;

    public native boolean sync() throws Exception;

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Replica)) {
            return false;
        }
        Replica that = (Replica)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Replica").append("{");
        return b.append("}").toString();
    }
}
