/*
 * Initializes the root-level rows of a tree expansion after the generic initialization. It sets
 * the standard quantity to the requested qty and the unit quantity to 1. It starts the path in the
 * long-number field with the row's materialentryid and assigns a batch bucket from the id.
 * LevelDataJoinFunction relies on these root values when it extends paths and quantities downward.
 */
package kd.mmc.fmm.business.programe.function;

import java.math.BigDecimal;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.function.GenericFirstLevelDataInitFunction;
import kd.bos.algo.RowMeta;
import kd.mmc.fmm.common.util.ConvertUtils;

public class FirstLevelDataInitFunction extends GenericFirstLevelDataInitFunction {

    private static final long serialVersionUID = -3940100455952932129L;

    private final int batchSize;
    private final BigDecimal qty;

    private final int idIndex, batchIndex, entryIdIndex;
    private final int unitQtyIndex, standardQtyIndex;

    public FirstLevelDataInitFunction(int pid, int level, RowMeta rowMeta, TreeQueryContext treeQueryContext) {
        super(pid, level, rowMeta, treeQueryContext);
        this.idIndex = rowMeta.getFieldIndex("id");
        this.batchIndex = rowMeta.getFieldIndex("batch");
        this.unitQtyIndex = rowMeta.getFieldIndex("unitqty");
        this.entryIdIndex = rowMeta.getFieldIndex("materialentryid");
        this.standardQtyIndex = rowMeta.getFieldIndex("standardqty");

        // Values come from the tree query's custom params, with 1 and 4 passed as the fallbacks.
        this.qty = ConvertUtils.toBigDecimal(treeQueryContext.getCustomParams().get("qty"), BigDecimal.ONE);
        this.batchSize = ConvertUtils.toInteger(treeQueryContext.getCustomParams().get("batchSize"), 4);
    }

    @Override
    protected void onMap(Object[] values) {
        super.onMap(values);
        values[this.standardQtyIndex] = this.qty;
        values[this.unitQtyIndex] = BigDecimal.ONE;
        // The path starts at the material entry id. Child levels append "_" and their own entry id
        // to it.
        values[this.longNumberIndex] = ConvertUtils.toString(values[this.entryIdIndex]);
        // For example, id 10 with batchSize 4 gives bucket 2. A batchSize of 0 makes the modulo
        // throw ArithmeticException, and a negative id gives a negative bucket.
        values[this.batchIndex] = (int) (ConvertUtils.toLong(values[this.idIndex]) % this.batchSize);
    }
}
