/*
 * Stand-in for the host platform: a data set of rows in memory with a RowMeta, read row by row.
 */
package kd.bos.algo;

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
}
