/*
 * Stand-in for the host platform: a data set of rows in memory with a RowMeta, read row by row.
 * Its operations read the rows left (consuming them) and give a new in-memory data set.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.RowDataSet;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet copy();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    /** Stand-in: a data set of query rows, one field per select item (named by its alias). */
    static DataSet of(List<String[]> selectItems, List<DynamicObject> rows) {
        return RowDataSet.of(selectItems, rows);
    }

    default boolean isEmpty() {
        return !hasNext();
    }

    default DataSet filter(FilterFunction function) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            if (function.test(row)) {
                rows.add(RowUtil.toArray(row));
            }
        }
        return new RowDataSet(getRowMeta(), rows);
    }

    default DataSet map(MapFunction function) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            rows.add(function.map(row));
        }
        return new RowDataSet(function.getResultRowMeta(), rows);
    }

    /** Sorts by "field [asc|desc]" items, stable; values compare as QFilter.compare does. */
    default DataSet orderBy(String[] orderBys) {
        RowMeta rowMeta = getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            rows.add(RowUtil.toArray(row));
        }
        rows.sort((x, y) -> {
            for (String orderBy : orderBys) {
                String[] words = orderBy.trim().split("\\s+");
                int index = rowMeta.getFieldIndex(words[0]);
                int c = QFilter.compare(x[index], y[index]);
                if (c != 0) {
                    return words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? -c : c;
                }
            }
            return 0;
        });
        return new RowDataSet(rowMeta, rows);
    }

    /** Adds one field per expression: a field of the row or a number constant. */
    default DataSet addFields(String[] expressions, String[] aliases) {
        RowMeta rowMeta = getRowMeta();
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + aliases.length);
        for (int i = 0; i < aliases.length; i++) {
            int index = rowMeta.getFieldIndex(expressions[i]);
            fields[rowMeta.getFieldCount() + i] = new Field(aliases[i],
                index >= 0 ? rowMeta.getField(index).getDataType() : DataType.BigDecimalType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            Object[] values = Arrays.copyOf(RowUtil.toArray(row), fields.length);
            for (int i = 0; i < aliases.length; i++) {
                int index = rowMeta.getFieldIndex(expressions[i]);
                values[rowMeta.getFieldCount() + i] = index >= 0 ? values[index] : new BigDecimal(expressions[i].trim());
            }
            rows.add(values);
        }
        return new RowDataSet(new RowMeta(fields), rows);
    }

    /** All rows as one group (also when there are none, as an aggregate without keys). */
    default GroupbyDataSet groupBy() {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            rows.add(RowUtil.toArray(row));
        }
        return new GroupbyDataSet(getRowMeta(), Collections.singletonList(rows));
    }

    /** Groups the rows by the values of the fields (compared by value, see RowDataSet.keyOf). */
    default GroupbyDataSet groupBy(String[] fields) {
        RowMeta rowMeta = getRowMeta();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Row row : this) {
            Object[] values = RowUtil.toArray(row);
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(RowDataSet.keyOf(values[rowMeta.getFieldIndex(field)]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
        }
        return new GroupbyDataSet(rowMeta, new ArrayList<>(groups.values()));
    }
}
