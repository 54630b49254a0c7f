/*
 * Parses text to a long leniently, and turns a failed operation result into a business exception.
 */
package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 公共工具
 */
public class CommonUtil {

    /**
     * 文本转长整数,空或非数字时为0
     */
    public static long parseLong(String value) {
        // Surrounding spaces are allowed but a plus sign is not: " 42 " gives 42, while "+5" and
        // "4a" give 0. Text of more than 19 digits makes Long.parseLong throw.
        if (value == null || !value.trim().matches("-?\\d+")) {
            return 0L;
        }
        return Long.parseLong(value.trim());
    }

    /**
     * 操作失败时抛出错误明细
     */
    public static void check(OperationResult result) {
        // A null result passes silently.
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
    }
}
