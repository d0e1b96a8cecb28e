/*
 * Stand-in for the host platform: a data set of rows in memory with a RowMeta, read row by row.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** All rows left as one group. */
    default GroupbyDataSet groupBy() {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            Object[] values = new Object[getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return new GroupbyDataSet(getRowMeta(), Collections.singletonList(rows));
    }
}
