package kd.sdk.scm.common.extpoint;

import java.util.Map;

/**
 * 供应商资料变更过滤扩展点
 */
public interface ISupChgFilterService {

    /**
     * 能否发起资料变更：success(Boolean)，不能时附message
     */
    Map<String, Object> supplierChgFilter(Long supplierId);
}
