/*
 * Stand-in for the host platform: the data type of a DataSet field.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType AnyType = new DataType("Any");
    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Stand-in: the type of a value. */
    public static DataType of(Object value) {
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer) {
            return IntegerType;
        }
        if (value instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        return value instanceof String ? StringType : AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
