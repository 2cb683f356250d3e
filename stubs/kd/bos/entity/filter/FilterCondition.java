// Stand-in for the host platform (kd.bos): a filter condition, a list of rows (field, compare op, value).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    /** One row: a field of the entity, a QFilter operator (=, !=, <, <=, >, >=, in, like) and a value. */
    public static class FilterRow {
        public String fieldName;
        public String compareType;
        public Object value;
    }

    public List<FilterRow> filterRow = new ArrayList<>();
}
