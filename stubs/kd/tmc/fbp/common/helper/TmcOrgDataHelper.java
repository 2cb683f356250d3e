// Stand-in for the foundation library (kd.tmc.fbp): org structure, from bos_org_structure records (view, org, parent).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class TmcOrgDataHelper {
    private TmcOrgDataHelper() {
    }

    private static List<Long> children(List<DynamicObject> nodes, Long parentId) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject node : nodes) {
            if (node.getLong("parent.id") == parentId) {
                result.add(node.getLong("org.id"));
            }
        }
        return result;
    }

    private static List<DynamicObject> nodes(Long viewId) {
        return Store.find("bos_org_structure", new QFilter("view.id", "=", viewId).toArray(), null);
    }

    /** All orgs below the given ones in the view, with the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgsForCache(Long viewId, List<Long> orgIds, boolean includeSelf, boolean checkEnable) {
        List<DynamicObject> nodes = nodes(viewId);
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long id : level) {
                for (Long child : children(nodes, id)) {
                    if (!result.contains(child)) {
                        result.add(child);
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /** The root's direct children in the view. */
    public static List<Long> getSecondOrgIdsForCache(Long viewId, Long rootOrgId, boolean checkEnable) {
        return children(nodes(viewId), rootOrgId);
    }
}
