/* Stand-in for the host platform (kd.bos): base-data control; create orgs come from the permission grants. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The orgs where the current user may create the base data (every org for an all-org grant). */
    public static List<Long> getCreateOrgList(String entity, String permItem) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, entity, permItem);
        if (!perm.hasAllOrgPerm()) {
            return perm.getHasPermOrgs();
        }
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            all.add(org.getLong("id"));
        }
        return all;
    }
}
