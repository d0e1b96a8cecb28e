/*
 * Stand-in for the sibling module: null-safe reads of a data entity's field. A null entity or a
 * field the entity does not carry reads null (as a Boolean: false).
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null || !obj.containsProperty(key)) {
            return null;
        }
        return obj.get(key);
    }

    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
