// Stand-in for the host platform (kd.bos): a business record held as named values, with no schema.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Values;

/**
 * A record of an entity. Names may be paths through references ("currency.id"), and "x_id" reads
 * the id of reference x. A number where a reference is expected stands for the record with that id.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityName);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * A name that is not stored reads as null here, after a dotted path and the x_id form have
     * been tried. The platform's DynamicObject instead checks the name against the properties of
     * its entity type and throws when that type does not define it.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            return Values.id(values.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Long id = Values.toLong(value);
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", id);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public String getString(String name) {
        Object value = Values.id(get(name));
        return value == null ? null : value instanceof Date ? Values.formatDate((Date) value) : value.toString();
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    /** A deep copy: records and entry tables are copied, other values shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.values.put(e.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(Values.plain(this));
    }
}
