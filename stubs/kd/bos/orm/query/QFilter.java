// Stand-in for the host platform (kd.bos): a query condition, tested against records in memory.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Expr;
import kd.bos.stub.Values;

/**
 * A condition "field op value", or an expression (QFilter.of), joined to others with and / or.
 * AND binds before OR, as in SQL; a comparison with null is false.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    public static QFilter of(String expression) {
        return new QFilter(null, null, null, expression);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** True when every filter of the array that is not null holds for the record. */
    public static boolean test(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The platform's QFilter is turned into a SQL condition by the ORM and run by the database;
     * this stub instead evaluates the same chain of filters against each record in memory.
     */
    public boolean test(DynamicObject record) {
        boolean any = false;
        boolean current = testSelf(record);
        for (Object[] nest : nests) {
            QFilter next = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                current = current && next.test(record);
            } else {
                any = any || current;
                current = next.test(record);
            }
        }
        return any || current;
    }

    private boolean testSelf(DynamicObject record) {
        if (expression != null) {
            return Expr.isTrue(Expr.eval(expression, path -> Values.id(record.get(path))));
        }
        Object actual = record.get(property);
        switch (cp.toLowerCase()) {
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                for (Object option : options) {
                    if (Values.same(actual, option)) {
                        return true;
                    }
                }
                return false;
            case "like":
                if (actual == null || value == null) {
                    return false;
                }
                String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
            default:
                Integer c = Values.compare(actual, value);
                return c != null && Values.holds(c, cp);
        }
    }

    @Override
    public String toString() {
        return expression != null ? expression : property + " " + cp + " " + value + (nests.isEmpty() ? "" : " ...");
    }
}
