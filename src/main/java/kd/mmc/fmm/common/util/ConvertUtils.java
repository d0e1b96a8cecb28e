/*
 * Static conversions of loosely typed values (form values, query rows, JSON values, custom
 * parameters) to the types the business code works with. Conversions that callers unbox give a
 * zero-like value for null.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts form values, query rows and parameters to Long, Integer, BigDecimal, Boolean, String or
 * Date. Text is trimmed first, and blank text is treated like null. Only the one-argument
 * toBigDecimal and safeToDate take in bad text without throwing.
 */
public class ConvertUtils {

    /**
     * 转换为Long，空值返回0
     */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        // BigDecimal.longValue drops the fraction, so "12.9" gives 12. Text that is not a number
        // throws NumberFormatException.
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    /**
     * 转换为Long，空值返回默认值
     */
    public static Long toLong(Object value, Long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        // Unlike toLong(Object), blank text gives defaultValue, which may be null.
        return text.isEmpty() ? defaultValue : Long.valueOf(new BigDecimal(text).longValue());
    }

    /**
     * 转换为Integer，空值返回默认值
     */
    public static Integer toInteger(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value == null ? "" : value.toString().trim();
        // intValue keeps only the low 32 bits, so text beyond the int range wraps rather than
        // failing.
        return text.isEmpty() ? defaultValue : new BigDecimal(text).intValue();
    }

    /**
     * 转换为BigDecimal：数字原样（精确）返回，文本去空格后解析；空值、空白或非数字文本返回0，不返回null
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps a Double's printed digits, so 0.1 becomes 0.1 and not
            // its long binary expansion.
            return new BigDecimal(value.toString());
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a number becomes 0 here. Both toLong overloads and the two-argument
            // toBigDecimal throw instead.
            return BigDecimal.ZERO;
        }
    }

    /**
     * 转换为BigDecimal，空值返回默认值
     */
    public static BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value == null ? "" : value.toString().trim();
        // A Number that is not a BigDecimal is parsed from its toString. Bad text throws
        // NumberFormatException.
        return text.isEmpty() ? defaultValue : new BigDecimal(text);
    }

    /**
     * 转换为Boolean，空值返回false；"true"、"1"及非0数字为true
     */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // 0 and 0.0 give false; any other value, 0.5 included, gives true.
            return new BigDecimal(value.toString()).signum() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        // Only "true" in any case, or exactly "1", counts as true, so "2" and "yes" are false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 转换为字符串，空值返回空串
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 转换为日期：日期原样返回，数字为毫秒数，字符串按yyyy-MM-dd HH:mm:ss或yyyy-MM-dd解析；空值返回默认值
     */
    public static Date toDate(Object value, Date defaultValue) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return defaultValue;
        }
        try {
            // Ten characters is the length of yyyy-MM-dd, so anything longer is parsed with the
            // time pattern. The format is lenient by default.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Unparseable text throws IllegalArgumentException with the parse error as its cause.
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /**
     * 安全转换为日期，空值或无法转换时返回null
     */
    public static Date safeToDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value == null ? "" : value.toString().trim();
        try {
            return text.isEmpty() ? null
                : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Where toDate throws, this returns null.
            return null;
        }
    }
}
