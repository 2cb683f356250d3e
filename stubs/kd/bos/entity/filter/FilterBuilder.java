// Stand-in for the host platform (kd.bos): turns a filter condition into one QFilter, its rows ANDed.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreInvalid) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreInvalid) {
        filter = null;
        for (FilterCondition.FilterRow row : condition.filterRow) {
            QFilter one = new QFilter(row.fieldName, row.compareType, row.value);
            filter = filter == null ? one : filter.and(one);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
