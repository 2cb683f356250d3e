// Stand-in for the host platform (kd.bos): an inner or left join of two DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.stub.Values;

/** Joins on equal key values; a null key matches nothing, and a left join keeps unmatched left rows. */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : right.rows()) {
                boolean equal = true;
                for (String[] pair : on) {
                    equal = equal && Values.same(left.value(l, pair[0]), right.value(r, pair[1]));
                }
                if (equal) {
                    matched = true;
                    rows.add(joined(l, r));
                }
            }
            if (!matched && keepLeft) {
                rows.add(joined(l, null));
            }
        }
        String[] fields = Arrays.copyOf(leftFields, leftFields.length + rightFields.length);
        System.arraycopy(rightFields, 0, fields, leftFields.length, rightFields.length);
        return new DataSet(fields, rows);
    }

    private Object[] joined(Object[] l, Object[] r) {
        Object[] row = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            row[i] = left.value(l, leftFields[i]);
        }
        for (int i = 0; i < rightFields.length; i++) {
            row[leftFields.length + i] = r == null ? null : right.value(r, rightFields[i]);
        }
        return row;
    }
}
