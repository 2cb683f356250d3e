// Stand-in for the host platform (kd.bos): a transaction; closing it after markRollback() undoes its changes.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {
    private final Object[] before;
    private boolean rollback;

    TXHandle(Object[] before) {
        this.before = before;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback && before != null) {
            Store.restore(before);
        }
    }
}
