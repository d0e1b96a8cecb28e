/*
 * Null-safe reads shared by the fmm business classes. A data entity's field reads as text with a
 * default when the entity, the field or its value is missing; a form model's field reads as a
 * BigDecimal that is 0 when the field is empty, so callers can compare it at once.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class MMCUtils {

    public static String getDynamicObjectStringData(DynamicObject obj, String key, String defaultValue) {
        if (obj == null || !obj.containsProperty(key)) {
            return defaultValue;
        }
        Object value = obj.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key) {
        return toBigDecimal(dm.getValue(key));
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, int rowIndex) {
        return toBigDecimal(dm.getValue(key, rowIndex));
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
