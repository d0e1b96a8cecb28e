/*
 * Stand-in for the sibling module: given the left and the right rows of one key (either side may be
 * empty), emits rows of getResultRowMeta.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.RowMeta;

public abstract class CommonCoGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract void coGroup(Iterator<Object[]> left, Iterator<Object[]> right, RowCollector collector);

    public abstract RowMeta getResultRowMeta();
}
