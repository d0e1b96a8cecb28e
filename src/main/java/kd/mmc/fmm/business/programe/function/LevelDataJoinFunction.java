/*
 * Completes each child row when it is joined to its parent during level-by-level tree expansion.
 * It rejects a cycle when the child's entry id is already in the parent's path. It derives the
 * child's unit quantity from its numerator, its denominator and the parent's unit quantity, and
 * scales that by the requested qty. It then extends the path and assigns the same id-modulo batch
 * bucket used for root rows by FirstLevelDataInitFunction.
 */
package kd.mmc.fmm.business.programe.function;

import java.math.BigDecimal;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.function.GenericLevelDataJoinFunction;
import kd.bd.mpdm.business.tree.support.TreeQueryErrors;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.MMCUtils;

public class LevelDataJoinFunction extends GenericLevelDataJoinFunction {

    private static final long serialVersionUID = 6646083070912807188L;

    private final int batchSize;
    private final BigDecimal qty;

    private final int idIndex, batchIndex, numberIndex, entryIdIndex;
    private final int unitQtyIndex, numeratorIndex, standardQtyIndex, denominatorIndex;

    public LevelDataJoinFunction(TreeQueryContext treeQueryContext, int level, RowMeta rowMeta) {
        super(treeQueryContext, level, rowMeta);
        this.idIndex = rowMeta.getFieldIndex("id");
        this.batchIndex = rowMeta.getFieldIndex("batch");
        this.numberIndex = rowMeta.getFieldIndex("number");
        this.unitQtyIndex = rowMeta.getFieldIndex("unitqty");
        this.numeratorIndex = rowMeta.getFieldIndex("qtynumerator");
        this.entryIdIndex = rowMeta.getFieldIndex("materialentryid");
        this.standardQtyIndex = rowMeta.getFieldIndex("standardqty");
        this.denominatorIndex = rowMeta.getFieldIndex("qtydenominator");
        this.qty = ConvertUtils.toBigDecimal(treeQueryContext.getCustomParams().get("qty"), BigDecimal.ONE);
        this.batchSize = ConvertUtils.toInteger(treeQueryContext.getCustomParams().get("batchSize"), 4);
    }

    @Override
    protected void onJoin(Object[] values, Object[] parentValues) {
        super.onJoin(values, parentValues);
        // 把自身的id拼接到完整路径上去
        String entryId = ConvertUtils.toString(values[this.entryIdIndex]);
        String parnetLongNumber = ConvertUtils.toString(parentValues[this.longNumberIndex]);
        // An entry id that already appears in the parent's path means the structure loops back on
        // itself. Whole "_"-separated ids are compared, so id "1" is not found in path "12". The
        // exception carries this row's number.
        if (("_" + parnetLongNumber + "_").contains("_" + entryId + "_")) {
            throw new KDBizException(TreeQueryErrors.cyclicVerificationException(), ConvertUtils.toString(values[this.numberIndex]));
        }

        // The parent's unit quantity is fed in, so quantities compound down the levels from the
        // root value of 1 set at the first level.
        BigDecimal unitQty = MMCUtils.multiplyAndDivide(ConvertUtils.toBigDecimal(values[this.numeratorIndex]), ConvertUtils.toBigDecimal(parentValues[this.unitQtyIndex]), ConvertUtils.toBigDecimal(values[this.denominatorIndex]));
        values[this.unitQtyIndex] = unitQty;
        // For example, a requested qty of 10 and a unit quantity of 1.5 give a standard quantity
        // of 15.
        values[this.standardQtyIndex] = this.qty.multiply(unitQty);
        // For example, a parent path "100" and entry id "205" give "100_205".
        values[this.longNumberIndex] = parnetLongNumber + "_" + entryId;
        // The bucket uses the same rule as the first level: id 10 with batchSize 4 gives 2.
        values[this.batchIndex] = (int) (ConvertUtils.toLong(values[this.idIndex]) % this.batchSize);
    }
}
