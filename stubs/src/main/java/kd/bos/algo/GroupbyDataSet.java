/*
 * Stand-in for the host platform: the rows of a data set grouped by the values of key fields (no
 * keys: one group of all rows), reduced group by group in the order the groups first appear, or
 * aggregated field by field: finish gives one row per group with the aggregated fields (null where
 * a group has no value).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.RowDataSet;
import kd.bos.standin.RowDataSet.ArrayRow;

public class GroupbyDataSet {
    private final RowMeta rowMeta;
    private final List<List<Object[]>> groups;
    private final List<String> maxFields = new ArrayList<>();

    public GroupbyDataSet(RowMeta rowMeta, List<List<Object[]>> groups) {
        this.rowMeta = rowMeta;
        this.groups = groups;
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups) {
            Iterator<Object[]> rows = function.reduce(rows(group));
            while (rows.hasNext()) {
                result.add(rows.next());
            }
        }
        return new RowDataSet(function.getResultRowMeta(), result);
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups) {
            function.reduce(rows(group), result::add);
        }
        return new RowDataSet(function.getResultRowMeta(), result);
    }

    private Iterator<Row> rows(List<Object[]> group) {
        List<Row> rows = new ArrayList<>();
        for (Object[] values : group) {
            rows.add(new ArrayRow(rowMeta, values));
        }
        return rows.iterator();
    }

    public GroupbyDataSet max(String field) {
        maxFields.add(field);
        return this;
    }

    public DataSet finish() {
        Field[] fields = new Field[maxFields.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rowMeta.getField(rowMeta.getFieldIndex(maxFields.get(i)));
        }
        List<Object[]> rows = new ArrayList<>();
        for (List<Object[]> group : groups) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                int index = rowMeta.getFieldIndex(maxFields.get(i));
                for (Object[] row : group) {
                    if (row[index] != null && (values[i] == null || QFilter.compare(row[index], values[i]) > 0)) {
                        values[i] = row[index];
                    }
                }
            }
            rows.add(values);
        }
        return new RowDataSet(new RowMeta(fields), rows);
    }
}
