// Stand-in for the host platform (kd.bos): starting transactions on the in-memory store.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public final class TX {
    private TX() {
    }

    /** A new transaction: the store as it is now comes back if it is rolled back. */
    public static TXHandle requiresNew() {
        return new TXHandle(Store.snapshot());
    }

    /** Runs outside any transaction: nothing to undo. */
    public static TXHandle notSupported() {
        return new TXHandle(null);
    }
}
