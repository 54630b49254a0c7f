/*
 * Turns operation errors and exceptions into text for messages and logs.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 异常信息
 */
public class ExceptionUtil {

    /**
     * 操作错误明细,每条一行
     */
    public static String getErrorInfoDetails(List<IOperateInfo> errors) {
        StringBuilder details = new StringBuilder();
        for (IOperateInfo error : errors) {
            details.append(error.getMessage()).append('\n');
        }
        // Each message ends with a newline and trim drops the last one, so messages A and B give
        // "A\nB".
        return details.toString().trim();
    }

    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static String wrapExceptionErrorInfo(Exception e) {
        // Falls back to the class name when the exception has no message.
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }
}
