// Stand-in for the host platform (kd.bos): queries on the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.run(entity, selectFields, filters, orderBy);
    }

    /** Flat rows, each field named by its alias or path. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DataSet dataSet = Query.run(entity, selectFields, filters, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(entity);
            for (String name : names) {
                obj.set(name, row.get(name));
            }
            rows.add(obj);
        }
        return rows;
    }
}
