/*
 * Stand-in for the sibling module: combine emits rows in the stream's layout from a part of the
 * rows; those are grouped by the keys and reduce turns each group into rows of getResultRowMeta.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.RowMeta;

public abstract class CommonGroupCombineReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract void combine(Iterator<Object[]> rows, RowCollector collector);

    protected abstract void reduce(Iterator<Object[]> rows, RowCollector collector);

    public abstract RowMeta getResultRowMeta();
}
