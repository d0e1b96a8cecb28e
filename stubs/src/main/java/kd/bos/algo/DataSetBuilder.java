/*
 * Stand-in for the host platform: collects rows and builds an in-memory data set of them.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.RowDataSet;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Row row) {
        rows.add(RowUtil.toArray(row));
        return this;
    }

    public DataSet build() {
        return new RowDataSet(rowMeta, new ArrayList<>(rows));
    }
}
