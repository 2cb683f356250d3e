// Stand-in for the host platform (kd.bos): the org service, on bos_org_structure records (view, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The orgs at a depth of the view numbered viewNumber; its root (no parent) is level 1. */
    public static List<Long> getOrgByLevel(String viewNumber, int level, boolean includeDisabled, boolean checkPerm) {
        List<DynamicObject> nodes = Store.find("bos_org_structure", new QFilter("view.number", "=", viewNumber).toArray(), null);
        List<Long> current = new ArrayList<>();
        for (DynamicObject node : nodes) {
            if (node.getLong("parent.id") == 0L) {
                current.add(node.getLong("org.id"));
            }
        }
        for (int depth = 1; depth < level; depth++) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject node : nodes) {
                if (current.contains(node.getLong("parent.id"))) {
                    children.add(node.getLong("org.id"));
                }
            }
            current = children;
        }
        return current;
    }
}
