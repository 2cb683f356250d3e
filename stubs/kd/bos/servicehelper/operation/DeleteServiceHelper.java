// Stand-in for the host platform (kd.bos): deleting records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static int delete(MainEntityType type, Object[] ids) {
        return Store.delete(type.getName(), ids);
    }
}
