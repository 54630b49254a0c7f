/*
 * Serializes any object to a JSON string with fastjson.
 */
package kd.scm.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON序列化
 */
public class JacksonJsonUtil {

    public static String toJSON(Object value) {
        return JSON.toJSONString(value);
    }
}
