/*
 * Null-safe reads and quantity arithmetic shared by the fmm business classes. A data entity's
 * field reads as text with a default when the entity, the field or its value is missing; a form
 * model's field reads as a BigDecimal that is 0 when the field is empty, so callers can compare it
 * at once. In the arithmetic nulls count as 0.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.mmc.fmm.common.bom.bean.Fraction;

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

    /**
     * 先乘后除：a × b ÷ c，保留10位小数（四舍五入）；除数为空或0时返回0
     */
    public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
        if (c == null || c.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal product = (a == null ? BigDecimal.ZERO : a).multiply(b == null ? BigDecimal.ZERO : b);
        return product.divide(c, 10, RoundingMode.HALF_UP);
    }

    /**
     * 乘法：a × b；空值按0计
     */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).multiply(b == null ? BigDecimal.ZERO : b);
    }

    /**
     * 除法：a ÷ b，保留10位小数（四舍五入）；除数为空或0时返回0
     */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        return multiplyAndDivide(a, BigDecimal.ONE, b);
    }

    /**
     * 替代用量：分子 a1 × a2 × a3，分母 b1 × b2 × b3（替代比例 × 用量 ÷ 主料比例）
     */
    public static Fraction replaceMultiply(BigDecimal a1, BigDecimal a2, BigDecimal a3, BigDecimal b1, BigDecimal b2,
        BigDecimal b3) {
        return new Fraction(multiply(multiply(a1, a2), a3), multiply(multiply(b1, b2), b3));
    }

    /**
     * 替代用量：分子 a × b ÷ c，分母 d × e ÷ f
     */
    public static Fraction replaceMultiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d, BigDecimal e,
        BigDecimal f) {
        return new Fraction(multiplyAndDivide(a, b, c), multiplyAndDivide(d, e, f));
    }
}
