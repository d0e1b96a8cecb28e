/*
 * Stand-in for the sibling module: turns each row of a stream into a row of getResultRowMeta.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CommonMapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Object[] values);

    public abstract RowMeta getResultRowMeta();
}
