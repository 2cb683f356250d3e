// Stand-in for the host platform (kd.bos): select lists over the in-memory store.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Runs a select list ("expr", "expr as alias" or "path alias", comma-separated) over the records of
 * an entity. A reference projects as its id; a path through an entry table gives one row per entry
 * row, and a record with no entry rows one row with its entry fields null.
 */
public final class Query {

    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][\\w.]*)$");
    private static final Pattern PATH_ALIAS = Pattern.compile("^([A-Za-z_][\\w.]*)\\s+([A-Za-z_]\\w*)$");
    private static final Pattern FIRST_SEGMENT = Pattern.compile("\\b([A-Za-z_]\\w*)\\.");

    private Query() {
    }

    public static DataSet run(String entity, String select, QFilter[] filters, String orderBy) {
        List<String> expressions = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : split(select)) {
            Matcher m = AS_ALIAS.matcher(item);
            if (!m.matches()) {
                m = PATH_ALIAS.matcher(item);
            }
            expressions.add(m.matches() ? m.group(1) : item);
            names.add(m.matches() ? m.group(2) : item);
        }
        Set<String> segments = new LinkedHashSet<>();
        Matcher m = FIRST_SEGMENT.matcher(select);
        while (m.find()) {
            segments.add(m.group(1));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : Store.find(entity, filters, orderBy)) {
            String entryName = null;
            for (String segment : segments) {
                if (entryName == null && record.getValues().get(segment) instanceof DynamicObjectCollection) {
                    entryName = segment;
                }
            }
            final String entry = entryName;
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entryName != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entryName));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                String prefix = entry + ".";
                Function<String, Object> fields = path -> Values.id(entry != null && path.startsWith(prefix)
                        ? (entryRow == null ? null : entryRow.get(path.substring(prefix.length())))
                        : record.get(path));
                Object[] row = new Object[expressions.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Expr.eval(expressions.get(i), fields);
                }
                rows.add(row);
            }
        }
        return new DataSet(names.toArray(new String[0]), rows);
    }

    /** Splits on commas outside parentheses and quotes. */
    private static List<String> split(String select) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < select.length(); i++) {
            char c = select.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(select.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(select.substring(start).trim());
        return items;
    }
}
