// Stand-in for the host platform (kd.bos): grouping of a DataSet with sums.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Expr;
import kd.bos.stub.Values;

/** Groups rows by the key fields in first-seen order; sums skip nulls. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sums.add(new String[]{field, alias});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String name : keys) {
                Object value = Values.id(source.value(row, name));
                key.add(value instanceof Number ? Values.toDecimal(value).stripTrailingZeros() : value);
            }
            Object[] group = groups.get(key);
            if (group == null) {
                group = new Object[keys.length + sums.size()];
                for (int i = 0; i < keys.length; i++) {
                    group[i] = source.value(row, keys[i]);
                }
                groups.put(key, group);
            }
            for (int i = 0; i < sums.size(); i++) {
                Object value = source.value(row, sums.get(i)[0]);
                if (value != null) {
                    int at = keys.length + i;
                    group[at] = group[at] == null ? value : Expr.arithmetic('+', group[at], value);
                }
            }
        }
        String[] fields = Arrays.copyOf(keys, keys.length + sums.size());
        for (int i = 0; i < sums.size(); i++) {
            fields[keys.length + i] = sums.get(i)[1];
        }
        return new DataSet(fields, new ArrayList<>(groups.values()));
    }
}
