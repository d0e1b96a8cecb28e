/*
 * Stand-in for the host platform: row helpers.
 */
package kd.bos.algo;

import kd.bos.standin.RowDataSet.ArrayRow;

public class RowUtil {

    /** A new array of the row's values in the order of its RowMeta. */
    public static Object[] toArray(Row row) {
        return ((ArrayRow) row).values().clone();
    }
}
