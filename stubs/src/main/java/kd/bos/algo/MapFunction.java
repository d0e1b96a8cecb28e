/*
 * Stand-in for the host platform: turns each row of a data set into a row of its result layout.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface MapFunction extends Serializable {
    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
