/*
 * Static quantity arithmetic of the manufacturing apps. Nulls count as 0.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MMCUtils {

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
}
