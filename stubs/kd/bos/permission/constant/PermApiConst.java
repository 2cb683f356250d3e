// Stand-in for the host platform (kd.bos): permission constants.
package kd.bos.permission.constant;

public final class PermApiConst {
    /** The entry of the security administrator under three-way separation of duties. */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;

    private PermApiConst() {
    }
}
