/*
 * Converts loosely typed values (form values, query cells, JSON values) to plain Java types.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

public class ConvertUtils {

    /**
     * A number as it is (exactly), a text parsed after trimming; null, blank or text that is not a
     * number gives zero, never null.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
