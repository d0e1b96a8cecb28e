/*
 * Stand-in for the host platform's DataSet: rows held in memory as value arrays with a RowMeta.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class RowDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public RowDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public static DataSet of(List<String[]> selectItems, List<DynamicObject> records) {
        Field[] fields = new Field[selectItems.size()];
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = record.get(selectItems.get(i)[1]);
            }
            rows.add(values);
        }
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (int r = 0; r < rows.size() && sample == null; r++) {
                sample = rows.get(r)[i];
            }
            fields[i] = new Field(selectItems.get(i)[1], DataType.of(sample));
        }
        return new RowDataSet(new RowMeta(fields), rows);
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet copy() {
        return new RowDataSet(rowMeta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** A value as grouping and join keys compare it: numbers by value, references by pk. */
    public static Object keyOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }

    /** A row of values in the order of the RowMeta's fields. */
    public static class ArrayRow implements Row {
        private final RowMeta rowMeta;
        private final Object[] values;

        public ArrayRow(RowMeta rowMeta, Object[] values) {
            this.rowMeta = rowMeta;
            this.values = values;
        }

        public Object[] values() {
            return values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            int index = rowMeta.getFieldIndex(field);
            if (index < 0) {
                throw new IllegalArgumentException("No field " + field + " in the row");
            }
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }

        @Override
        public Integer getInteger(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Boolean ? (Boolean) value
                : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
