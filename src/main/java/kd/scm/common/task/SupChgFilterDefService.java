/*
 * Default supplier-change filter that lets every change through: each call returns a new map whose
 * success entry is TRUE, whatever supplier is passed.
 */
package kd.scm.common.task;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.common.extpoint.ISupChgFilterService;

/**
 * 供应商资料变更过滤的默认实现：不拦截
 */
public class SupChgFilterDefService implements ISupChgFilterService {

    @Override
    public Map<String, Object> supplierChgFilter(Long supplierId) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }
}
