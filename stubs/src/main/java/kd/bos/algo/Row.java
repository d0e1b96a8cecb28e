/*
 * Stand-in for the host platform: one row of a DataSet, read by field name or index.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    default String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    default Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
