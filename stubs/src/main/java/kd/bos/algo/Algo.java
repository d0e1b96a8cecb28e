/*
 * Stand-in for the host platform: makes in-memory data sets from inputs (one data set holding the
 * rows of every input in turn, laid out as the first) and data set builders.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.RowDataSet;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        RowMeta rowMeta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            DataSet dataSet = input.read();
            if (rowMeta == null) {
                rowMeta = dataSet.getRowMeta();
            }
            for (Row row : dataSet) {
                rows.add(RowUtil.toArray(row));
            }
        }
        return new RowDataSet(rowMeta == null ? new RowMeta(new Field[0]) : rowMeta, rows);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
