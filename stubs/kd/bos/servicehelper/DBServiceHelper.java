// Stand-in for the host platform (kd.bos): global ids from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
