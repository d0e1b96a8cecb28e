/*
 * Stand-in for the sibling module: reduces the rows of one group (in the stream's layout) to rows of
 * getResultRowMeta.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.RowMeta;

public abstract class CommonGroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract void reduce(Iterator<Object[]> rows, RowCollector collector);

    public abstract RowMeta getResultRowMeta();
}
