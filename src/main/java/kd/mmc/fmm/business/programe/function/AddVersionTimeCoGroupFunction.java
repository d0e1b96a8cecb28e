/*
 * A co-group step that pairs each group's left rows with right rows carrying
 * "versioneffectivetime". It emits each left row widened to the result layout, with
 * "versiontimediff" set to the distance in milliseconds from expandTime back to that version's
 * effective time. With no right rows, each left row is emitted once with Long.MAX_VALUE. Otherwise
 * it is emitted once per right row, giving the cross product within the group.
 */
package kd.mmc.fmm.business.programe.function;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import kd.bd.mpdm.business.datastream.CommonCoGroupFunction;
import kd.bd.mpdm.business.datastream.RowCollector;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.mmc.fmm.common.util.ConvertUtils;

public class AddVersionTimeCoGroupFunction extends CommonCoGroupFunction {

    private static final long serialVersionUID = -5100162103248471235L;

    private final int versionTimeDiffIndex;
    private final int versionEffectiveTimeIndex;

    private final Date expandTime;

    private final RowMeta leftRowMeta;
    private final RowMeta rightRowMeta;
    private final RowMeta resultRowMeta;

    public AddVersionTimeCoGroupFunction(Date expandTime, RowMeta leftRowMeta, RowMeta rightRowMeta, RowMeta resultRowMeta) {
        this.expandTime = expandTime;
        this.leftRowMeta = leftRowMeta;
        this.rightRowMeta = rightRowMeta;
        this.resultRowMeta = resultRowMeta;
        // The diff index is looked up in the result layout, and the effective-time index in the
        // right layout, because each is read from or written to a different row shape.
        this.versionTimeDiffIndex = resultRowMeta.getFieldIndex("versiontimediff");
        this.versionEffectiveTimeIndex = rightRowMeta.getFieldIndex("versioneffectivetime");
    }

    @Override
    protected void coGroup(Iterator<Object[]> leftIterator, Iterator<Object[]> rightIterator, RowCollector collector) {
        DataSet leftDataSet = DataSetUtils.createByIterator(leftIterator, leftRowMeta);
        // Without left rows nothing is emitted, even when right rows exist.
        if (leftDataSet.isEmpty()) {
            return;
        }
        int fieldCount = this.resultRowMeta.getFieldCount();
        DataSet rightDataSet = DataSetUtils.createByIterator(rightIterator, rightRowMeta);
        if (rightDataSet.isEmpty()) {
            for (Row leftRow : leftDataSet) {
                // 转换数据，和结果BoM的字段无法对齐，先额外的补偿位置
                Object[] newValues = Arrays.copyOf(RowUtil.toArray(leftRow), fieldCount);
                // Long.MAX_VALUE stands for "no version", the largest possible diff.
                newValues[this.versionTimeDiffIndex] = Long.MAX_VALUE;
                collector.collect(newValues);
            }
        } else {
            for (Row rightRow : rightDataSet) {
                Date versionEffectiveTime = ConvertUtils.safeToDate(rightRow.get(this.versionEffectiveTimeIndex));
                // A fresh copy of the left data set is iterated for every right row, so all left
                // rows are produced again for each version.
                for (Row leftRow : leftDataSet.copy()) {
                    // 转换数据，和结果BoM的字段无法对齐，先额外的补偿位置
                    Object[] newValues = Arrays.copyOf(RowUtil.toArray(leftRow), fieldCount);
                    // For example, an expandTime of 10000 ms and an effective time of 4000 ms give
                    // 6000. A null effective time gives 10000, and an effective time after
                    // expandTime gives a negative value.
                    newValues[this.versionTimeDiffIndex] = versionEffectiveTime == null ? this.expandTime.getTime() : this.expandTime.getTime() - versionEffectiveTime.getTime();
                    collector.collect(newValues);
                }
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }
}
