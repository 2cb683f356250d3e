// Stand-in for the foundation library (kd.tmc.fbp): data access on the platform's in-memory store.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Loads whole records; "FromCache" reads the store too, as nothing needs a cache in memory. */
public final class TmcDataServiceHelper {

    private static final Pattern UPDATE = Pattern.compile(
            "(?i)\\s*update\\s+T_(\\w+)\\s+set\\s+F(\\w+)\\s*=\\s*\\?\\s+where\\s+F(\\w+)\\s*=\\s*\\?\\s*");

    private TmcDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        // The fields argument is ignored, so each record comes back with all its properties, where
        // the platform's load reads only the named fields.
        return Store.find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return load(entity, fields, filters, orderBy, 0, top);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> found = Store.find(entity, filters, orderBy);
        int from = Math.min(start, found.size());
        return found.subList(from, Math.min(found.size(), from + limit)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entity, fields, filters, null, 0, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(entity, null, new QFilter("id", "=", pk).toArray());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    /** Keyed by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : Store.find(entity, filters, null)) {
            result.put(record.getPkValue(), record);
        }
        return result;
    }

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
    }

    /** Runs "Update T_Entity Set FField = ? Where FKey = ?" on the store, names matched without case. */
    public static void execute(String route, String sql, Object[] params) {
        // A platform execute on a route runs any SQL statement against that database, but this
        // stub ignores the route. It accepts only a one-column update keyed by one column, with
        // params[0] as the new value and params[1] as the key, and throws on any other statement.
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new KDException("Unsupported statement: " + sql);
        }
        Store.update(m.group(1), m.group(3), params[1], m.group(2), params[0]);
    }
}
