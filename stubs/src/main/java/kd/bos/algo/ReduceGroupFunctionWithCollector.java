/*
 * Stand-in for the host platform: turns the rows of one group into result rows given to a collector.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public interface ReduceGroupFunctionWithCollector extends Serializable {
    void reduce(Iterator<Row> rows, Collector collector);

    RowMeta getResultRowMeta();
}
