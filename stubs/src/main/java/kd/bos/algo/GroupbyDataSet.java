/*
 * Stand-in for the host platform: the rows of a data set in groups, aggregated field by field;
 * finish gives one row per group with the aggregated fields (null where a group has no value).
 * Without group fields all rows are one group, so an empty data set gives one row of nulls.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.RowDataSet;

public class GroupbyDataSet {
    private final RowMeta rowMeta;
    private final List<List<Object[]>> groups;
    private final List<String> maxFields = new ArrayList<>();

    public GroupbyDataSet(RowMeta rowMeta, List<List<Object[]>> groups) {
        this.rowMeta = rowMeta;
        this.groups = groups;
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
