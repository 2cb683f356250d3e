// Stand-in for the host platform (kd.bos): one row of a DataSet, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.Values;

public class Row {
    private final DataSet dataSet;
    private final Object[] values;

    Row(DataSet dataSet, Object[] values) {
        this.dataSet = dataSet;
        this.values = values;
    }

    public Object get(String name) {
        return dataSet.value(values, name);
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        Long value = getLong(name);
        return value == null ? null : value.intValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Date ? Values.formatDate((Date) value) : value.toString();
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }
}
