/*
 * Stand-in for the host platform (kd.bos): permissions, answered from a table of grants
 * (user, entity, permission item, org; org 0 grants every org) that a test or a try fills.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private static final List<Object[]> GRANTS = new ArrayList<>();

    private PermissionServiceHelper() {
    }

    public static void grant(long userId, String entity, String permItem, long orgId) {
        GRANTS.add(new Object[]{userId, entity, permItem, orgId});
    }

    public static void clear() {
        GRANTS.clear();
    }

    private static List<Long> orgs(long userId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (Object[] g : GRANTS) {
            if ((Long) g[0] == userId && g[1].equals(entity) && g[2].equals(permItem)) {
                orgs.add((Long) g[3]);
            }
        }
        return orgs;
    }

    /** True when the user holds the item on the entity in the org (any org when none is given). */
    public static boolean checkPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        List<Long> orgs = orgs(userId, entity, permItem);
        return orgId == null ? !orgs.isEmpty() : orgs.contains(0L) || orgs.contains(orgId);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        List<Long> orgs = orgs(userId, entity, permItem);
        return new HasPermOrgResult(orgs.contains(0L), orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }
}
