// Stand-in for the host platform (kd.bos): a table of rows in memory with the platform's DataSet operations.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.stub.Expr;

/**
 * Rows under named fields (names matched without regard to case). It is its own cursor: iterator()
 * returns it, and next() reads on from where the last read stopped. Each operation returns a new
 * DataSet over the rows, unread.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {

    private final String[] fields;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    Object value(Object[] row, String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("No field '" + name + "' in " + Arrays.toString(fields));
        }
        return row[index];
    }

    List<Object[]> rows() {
        return rows;
    }

    private Function<String, Object> fieldsOf(Object[] row) {
        return name -> value(row, name);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(this, rows.get(cursor++));
    }

    /**
     * Shares the row list and starts a fresh cursor. Here the source stays readable after this or
     * any other operation, whereas the platform's DataSet is used up once it has been iterated or
     * fed to an operation.
     */
    public DataSet copy() {
        return new DataSet(fields, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields.clone());
    }

    public DataSet addField(String expression, String name) {
        return addFields(new String[]{expression}, new String[]{name});
    }

    public DataSet addFields(String[] expressions, String[] names) {
        String[] newFields = Arrays.copyOf(fields, fields.length + names.length);
        System.arraycopy(names, 0, newFields, fields.length, names.length);
        List<Object[]> newRows = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] newRow = Arrays.copyOf(row, newFields.length);
            for (int i = 0; i < expressions.length; i++) {
                newRow[fields.length + i] = Expr.eval(expressions[i], fieldsOf(row));
            }
            newRows.add(newRow);
        }
        return new DataSet(newFields, newRows);
    }

    public DataSet updateField(String name, String expression) {
        int index = indexOf(name);
        List<Object[]> newRows = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] newRow = row.clone();
            newRow[index] = Expr.eval(expression, fieldsOf(row));
            newRows.add(newRow);
        }
        return new DataSet(fields, newRows);
    }

    public DataSet filter(String expression) {
        List<Object[]> newRows = new ArrayList<>();
        for (Object[] row : rows) {
            if (Expr.isTrue(Expr.eval(expression, fieldsOf(row)))) {
                newRows.add(row);
            }
        }
        return new DataSet(fields, newRows);
    }

    public DataSet select(boolean distinct, String[] names) {
        List<Object[]> newRows = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : rows) {
            Object[] newRow = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                newRow[i] = Expr.eval(names[i], fieldsOf(row));
            }
            if (!distinct || seen.add(Arrays.asList(newRow))) {
                newRows.add(newRow);
            }
        }
        return new DataSet(names.clone(), newRows);
    }

    public GroupbyDataSet groupBy(String[] names) {
        return new GroupbyDataSet(this, names);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    public void close() {
        // nothing is held open in memory
    }
}
