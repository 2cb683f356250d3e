// Stand-in for the host platform (kd.bos): the database, an in-memory store of records per entity.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Entity name to records by id. Reads return copies; only save and delete change the store. It
 * remembers what a run saved and deleted, for the launcher to print. All access is synchronized.
 */
public final class Store {

    private static final Object LOCK = new Object();
    private static Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();
    private static Map<String, Set<Long>> saved = new LinkedHashMap<>();
    private static Map<String, Set<Long>> deleted = new LinkedHashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store and fills it with the given records, which are not counted as saved. */
    public static void reset(Map<String, List<DynamicObject>> records) {
        synchronized (LOCK) {
            data = new LinkedHashMap<>();
            saved = new LinkedHashMap<>();
            deleted = new LinkedHashMap<>();
            for (Map.Entry<String, List<DynamicObject>> e : records.entrySet()) {
                Map<Long, DynamicObject> table = table(e.getKey());
                for (DynamicObject record : e.getValue()) {
                    Long id = Values.toLong(record.getPkValue());
                    if (id != null) {
                        nextId = Math.max(nextId, id + 1);
                    }
                }
                for (DynamicObject record : e.getValue()) {
                    Long id = Values.toLong(record.getPkValue());
                    if (id == null || id == 0L) {
                        id = nextId++;
                        record.set("id", id);
                    }
                    table.put(id, record);
                }
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static long newId() {
        synchronized (LOCK) {
            return nextId++;
        }
    }

    /** Copies of the matching records, ordered by "f1 asc, f2 desc" when an order is given. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        synchronized (LOCK) {
            for (DynamicObject record : table(entity).values()) {
                if (QFilter.test(filters, record)) {
                    found.add(record.copy());
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> one = (a, b) -> {
                    Object x = Values.id(a.get(words[0]));
                    Object y = Values.id(b.get(words[0]));
                    Integer c = Values.compare(x, y);
                    return c != null ? c : x == null ? (y == null ? 0 : -1) : 1;
                };
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            found.sort(order);
        }
        return found;
    }

    /** Stores a copy; a record with no id gets one, set on the caller's record too. */
    public static void save(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        synchronized (LOCK) {
            Long id = Values.toLong(record.getPkValue());
            if (id == null || id == 0L) {
                id = nextId++;
                record.set("id", id);
            }
            table(entity).put(id, record.copy());
            saved.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
        }
    }

    /**
     * Sets field to value on the records whose key field equals keyValue; entity and field names
     * are matched without regard to case, as the database's table and column names are.
     */
    public static void update(String entity, String keyField, Object keyValue, String field, Object value) {
        synchronized (LOCK) {
            for (Map.Entry<String, Map<Long, DynamicObject>> e : data.entrySet()) {
                if (!e.getKey().equalsIgnoreCase(entity)) {
                    continue;
                }
                for (DynamicObject record : e.getValue().values()) {
                    if (Values.same(record.get(column(record, keyField)), keyValue)) {
                        record.set(column(record, field), value);
                        saved.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).add(Values.toLong(record.getPkValue()));
                    }
                }
            }
        }
    }

    private static String column(DynamicObject record, String name) {
        for (String key : record.getValues().keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name.toLowerCase();
    }

    public static int delete(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject record : table(entity).values()) {
                if (QFilter.test(filters, record)) {
                    ids.add(record.getPkValue());
                }
            }
            return delete(entity, ids.toArray());
        }
    }

    public static int delete(String entity, Object[] ids) {
        int count = 0;
        synchronized (LOCK) {
            for (Object pk : ids) {
                Long id = Values.toLong(pk);
                if (table(entity).remove(id) != null) {
                    deleted.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
                    count++;
                }
            }
        }
        return count;
    }

    /** The whole state, to be put back by restore(): what a rolled-back transaction returns to. */
    public static Object[] snapshot() {
        synchronized (LOCK) {
            return new Object[]{copy(data), copyIds(saved), copyIds(deleted)};
        }
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object[] snapshot) {
        // Putting a snapshot back also drops whatever other threads saved or deleted after it was
        // taken, and nothing hid the uncommitted changes from those threads in the meantime,
        // unlike a database rollback, which undoes only its own transaction's changes.
        synchronized (LOCK) {
            data = (Map<String, Map<Long, DynamicObject>>) snapshot[0];
            saved = (Map<String, Set<Long>>) snapshot[1];
            deleted = (Map<String, Set<Long>>) snapshot[2];
        }
    }

    /** Records saved by the run that are still in the store, per entity. */
    public static Map<String, List<DynamicObject>> saved() {
        synchronized (LOCK) {
            Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Long>> e : saved.entrySet()) {
                for (Long id : e.getValue()) {
                    DynamicObject record = table(e.getKey()).get(id);
                    if (record != null) {
                        result.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(record.copy());
                    }
                }
            }
            return result;
        }
    }

    public static Map<String, Set<Long>> deleted() {
        synchronized (LOCK) {
            return copyIds(deleted);
        }
    }

    public static Map<String, List<DynamicObject>> all() {
        synchronized (LOCK) {
            Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Long, DynamicObject>> e : data.entrySet()) {
                result.put(e.getKey(), new ArrayList<>(e.getValue().values()));
            }
            return result;
        }
    }

    private static Map<String, Map<Long, DynamicObject>> copy(Map<String, Map<Long, DynamicObject>> source) {
        Map<String, Map<Long, DynamicObject>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : source.entrySet()) {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> r : e.getValue().entrySet()) {
                table.put(r.getKey(), r.getValue().copy());
            }
            result.put(e.getKey(), table);
        }
        return result;
    }

    private static Map<String, Set<Long>> copyIds(Map<String, Set<Long>> source) {
        Map<String, Set<Long>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Long>> e : source.entrySet()) {
            result.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        }
        return result;
    }
}
