/*
 * Stand-in for the sibling module: makes the row of a child joined to a parent row. The child row
 * is widened to the tree layout and onJoin fills the tree columns (node id, pid = the parent's node
 * id, level, path = parent path + "_" + node id); subclasses fill their own columns after it.
 */
package kd.bd.mpdm.business.tree.function;

import java.util.Arrays;

import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.tree.DataStreamTreeQueryEngine;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;

public class GenericLevelDataJoinFunction extends CommonJoinFunction {
    private static final long serialVersionUID = 1L;
    protected final TreeQueryContext treeQueryContext;
    protected final int level;
    protected final RowMeta rowMeta;
    protected final int nodeIdIndex;
    protected final int pidIndex;
    protected final int levelIndex;
    protected final int longNumberIndex;

    public GenericLevelDataJoinFunction(TreeQueryContext treeQueryContext, int level, RowMeta rowMeta) {
        this.treeQueryContext = treeQueryContext;
        this.level = level;
        this.rowMeta = rowMeta;
        this.nodeIdIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.NODE_ID);
        this.pidIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.PID);
        this.levelIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.LEVEL);
        this.longNumberIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.LONG_NUMBER);
    }

    @Override
    public Object[] join(Object[] values, Object[] parentValues) {
        Object[] row = Arrays.copyOf(values, rowMeta.getFieldCount());
        onJoin(row, parentValues);
        return row;
    }

    protected void onJoin(Object[] values, Object[] parentValues) {
        values[nodeIdIndex] = ID.genLongId();
        values[pidIndex] = parentValues[nodeIdIndex];
        values[levelIndex] = level;
        values[longNumberIndex] = parentValues[longNumberIndex] + "_" + values[nodeIdIndex];
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
