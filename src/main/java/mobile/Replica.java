/*
 * Java proxy for an object that lives on the Go side, reached through go.Seq. Each instance holds
 * a reference number registered with Seq, which ties the Go object's lifetime to this proxy.
 * close, connect, view, apply and sync are forwarded to that object, the replica engine.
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

    private static int __New() { return Seq.incRef(new ReplicaEngine(null)); }

    public void close() throws Exception { ReplicaEngine.of(refnum).close(); }

    public void connect(String server, String credential) throws Exception { ReplicaEngine.of(refnum).connect(server, credential); }

    public String view() throws Exception { return ReplicaEngine.of(refnum).view(); }

    public void apply(String batchJSON) throws Exception { ReplicaEngine.of(refnum).apply(batchJSON); }

    public boolean sync() throws Exception { return ReplicaEngine.of(refnum).sync(); }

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
