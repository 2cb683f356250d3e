// Stand-in for the host platform (kd.bos): permission grants, records of perm_entrypermitem (entryid, formid, permitemid).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class PermissionServiceHelper {

    private static final String GRANTS = "perm_entrypermitem";

    private PermissionServiceHelper() {
    }

    /**
     * Each row: old form, old item, new form, new item, Long[] entry ids. For each entry holding the
     * old item on the old form, grants the new item on the new form once and logs a line.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder log) {
        for (Object[] row : rows) {
            if (row.length < 5) {
                continue;
            }
            for (Long entryId : (Long[]) row[4]) {
                if (!granted(entryId, row[0], row[1]) || granted(entryId, row[2], row[3])) {
                    continue;
                }
                DynamicObject grant = new DynamicObject(GRANTS);
                grant.set("entryid", entryId);
                grant.set("formid", row[2]);
                grant.set("permitemid", row[3]);
                Store.save(grant);
                log.append("entry ").append(entryId).append(": ").append(row[3]).append(" on ").append(row[2])
                        .append(" from ").append(row[0]).append('\n');
            }
        }
    }

    private static boolean granted(Long entryId, Object formId, Object permItemId) {
        QFilter filter = new QFilter("entryid", "=", entryId).and("formid", "=", formId).and("permitemid", "=", permItemId);
        return !Store.find(GRANTS, filter.toArray(), null).isEmpty();
    }
}
