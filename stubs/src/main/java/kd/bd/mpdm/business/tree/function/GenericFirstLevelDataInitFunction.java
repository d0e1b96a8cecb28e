/*
 * Stand-in for the sibling module: makes a first-level row of the tree. The row is widened to the
 * tree layout and onMap fills the tree columns (node id, pid, level, path = node id); subclasses
 * fill their own columns after it.
 */
package kd.bd.mpdm.business.tree.function;

import java.util.Arrays;

import kd.bd.mpdm.business.datastream.CommonMapFunction;
import kd.bd.mpdm.business.tree.DataStreamTreeQueryEngine;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;

public class GenericFirstLevelDataInitFunction extends CommonMapFunction {
    private static final long serialVersionUID = 1L;
    protected final int pid;
    protected final int level;
    protected final RowMeta rowMeta;
    protected final TreeQueryContext treeQueryContext;
    protected final int nodeIdIndex;
    protected final int pidIndex;
    protected final int levelIndex;
    protected final int longNumberIndex;

    public GenericFirstLevelDataInitFunction(int pid, int level, RowMeta rowMeta, TreeQueryContext treeQueryContext) {
        this.pid = pid;
        this.level = level;
        this.rowMeta = rowMeta;
        this.treeQueryContext = treeQueryContext;
        this.nodeIdIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.NODE_ID);
        this.pidIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.PID);
        this.levelIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.LEVEL);
        this.longNumberIndex = rowMeta.getFieldIndex(DataStreamTreeQueryEngine.LONG_NUMBER);
    }

    @Override
    public Object[] map(Object[] values) {
        Object[] row = Arrays.copyOf(values, rowMeta.getFieldCount());
        onMap(row);
        return row;
    }

    protected void onMap(Object[] values) {
        values[nodeIdIndex] = ID.genLongId();
        values[pidIndex] = (long) pid;
        values[levelIndex] = level;
        values[longNumberIndex] = String.valueOf(values[nodeIdIndex]);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
