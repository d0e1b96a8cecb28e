/*
 * Stand-in for the sibling module: data set helpers. getInputs reads a data set (consuming it) and
 * makes one input per chunk of the distinct non-null values of a field; createByIterator and
 * newRowMeta build data sets and layouts in memory.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.standin.RowDataSet;

public class DataSetUtils {
    private static final int CHUNK_SIZE = 1000;

    public static Input[] getInputs(DataSet dataSet, String field, Function<Set<Object>, Input> inputFactory) {
        return getInputs(dataSet, field, row -> true, inputFactory);
    }

    public static Input[] getInputs(DataSet dataSet, String field, Predicate<Row> rowFilter,
        Function<Set<Object>, Input> inputFactory) {
        Set<Object> values = new LinkedHashSet<>();
        for (Row row : dataSet) {
            Object value = row.get(field);
            if (value != null && rowFilter.test(row)) {
                values.add(value);
            }
        }
        List<Input> inputs = new ArrayList<>();
        Set<Object> chunk = new LinkedHashSet<>();
        for (Object value : values) {
            chunk.add(value);
            if (chunk.size() == CHUNK_SIZE) {
                inputs.add(inputFactory.apply(chunk));
                chunk = new LinkedHashSet<>();
            }
        }
        if (!chunk.isEmpty()) {
            inputs.add(inputFactory.apply(chunk));
        }
        return inputs.toArray(new Input[0]);
    }

    public static DataSet createByIterator(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new RowDataSet(rowMeta, list);
    }

    /** The fields of the layout in order, then the extra fields. */
    public static RowMeta newRowMeta(RowMeta rowMeta, Field[] extraFields) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + extraFields.length);
        System.arraycopy(extraFields, 0, fields, rowMeta.getFieldCount(), extraFields.length);
        return new RowMeta(fields);
    }
}
