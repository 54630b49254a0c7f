/*
 * Gives the organization ids the current user may view for an entity, checked against a fixed
 * permission item id.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织工具
 */
public class OrgUtil {

    /**
     * 当前用户有查看权限的组织(全部组织权限时为所有组织),无则为空列表
     */
    public static List<Long> getAllViewPermissionOrgs(String entityId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, entityId, "47150e89000000ac");
        if (!perm.hasAllOrgPerm()) {
            // Without rights to all organizations, the permitted ids are copied into a new list.
            return new ArrayList<>(perm.getHasPermOrgs());
        }
        List<Long> orgs = new ArrayList<>();
        // With rights to all organizations, every bos_org row is returned, since no filter is
        // passed.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
