/*
 * Stand-in for the sibling module: makes the output row of a matching left and right row.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CommonJoinFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] join(Object[] left, Object[] right);

    public abstract RowMeta getResultRowMeta();
}
