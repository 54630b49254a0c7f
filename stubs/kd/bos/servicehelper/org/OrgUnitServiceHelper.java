/*
 * Stand-in for the host platform (kd.bos): the org tree, read from the store's bos_org_structure
 * rows (org, parent, view with its number, level); the root org has no parent.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    private static DynamicObjectCollection structure(String viewNumber, QFilter filter) {
        return QueryServiceHelper.query("bos_org_structure", "org,parent,level",
                new QFilter[]{new QFilter("view.number", "=", viewNumber), filter});
    }

    public static Long getRootOrgId() {
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[]{new QFilter("parent", "=", 0L)});
        return roots.isEmpty() ? 0L : roots.get(0).getLong("org");
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : structure(viewNumber, new QFilter("org", "in", orgIds))) {
            if (row.getLong("parent") != 0L) {
                parents.put(row.getLong("org"), row.getLong("parent"));
            }
        }
        return parents;
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        Long cur = orgId;
        while ((cur = getDirectSuperiorOrg(viewNumber, java.util.Collections.singletonList(cur)).get(cur)) != null && !superiors.contains(cur)) {
            superiors.add(cur);
        }
        return superiors;
    }

    /**
     * This stub ignores includeDisabled and onlyLeaf and returns every org at the level in the
     * view, while the platform leaves out disabled orgs or non-leaf orgs as those flags ask.
     */
    public static List<Long> getOrgByLevel(String viewNumber, int level, boolean includeDisabled, boolean onlyLeaf) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : structure(viewNumber, new QFilter("level", "=", level))) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }
}
