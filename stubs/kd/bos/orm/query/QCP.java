// Stand-in for the host platform (kd.bos): the comparison operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String less_equals = "<=";
    public static final String large_than = ">";

    private QCP() {
    }
}
