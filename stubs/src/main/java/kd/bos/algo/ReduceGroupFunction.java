/*
 * Stand-in for the host platform: turns the rows of one group into result rows.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public interface ReduceGroupFunction extends Serializable {
    Iterator<Object[]> reduce(Iterator<Row> rows);

    RowMeta getResultRowMeta();
}
