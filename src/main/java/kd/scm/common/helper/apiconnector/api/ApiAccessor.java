/*
 * Runs an integration service flow by its number, passes the positional parameter list unchanged
 * and returns the flow's raw result.
 */
package kd.scm.common.helper.apiconnector.api;

import java.util.List;

import kd.bos.servicehelper.isc.ServiceFlowServiceHelper;

/**
 * 集成平台接口访问
 */
public class ApiAccessor {

    /**
     * 按编码执行集成平台服务流程(参数按位置传入);失败时抛出异常
     */
    public static Object invokeServiceFlow(String flowNumber, List<Object> params) {
        return ServiceFlowServiceHelper.invoke(flowNumber, params);
    }
}
