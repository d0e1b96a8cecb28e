/*
 * A group-reduce step that rescales the quantity numerator of every row in a group from its output
 * ratios. First, a map copies outputratio into entryoutputratio for rows that are not co-products
 * or by-products. Next, a single-row aggregate sums the co-/by-product entry ratios plus the
 * outputratio of the first main row. Finally, each row with a positive outputratio gets a new
 * numerator, and all rows are emitted in the input layout.
 */
package kd.mmc.fmm.business.programe.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;

import kd.bd.mpdm.business.datastream.CommonGroupReduceFunction;
import kd.bd.mpdm.business.datastream.RowCollector;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.util.ConvertUtils;

public class OutputRatioReduceFunction extends CommonGroupReduceFunction {

    private static final long serialVersionUID = 7696093364391288929L;

    private final RowMeta rowMeta;

    private final int numeratorIndex, outputRatioIndex, productionTypeIndex, entryOutputRatioIndex;

    public OutputRatioReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.numeratorIndex = rowMeta.getFieldIndex("qtynumerator");
        this.outputRatioIndex = rowMeta.getFieldIndex("outputratio");
        this.productionTypeIndex = rowMeta.getFieldIndex("prodtype");
        this.entryOutputRatioIndex  = rowMeta.getFieldIndex("entryoutputratio");
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    protected void reduce(Iterator<Object[]> iterator, RowCollector collector) {
        DataSet dataSet = DataSetUtils.createByIterator(iterator, this.rowMeta);
        // After this map, main rows carry their outputratio in entryoutputratio, while
        // co-/by-product rows keep their own entry ratio.
        dataSet = dataSet.map(new MapFunction() {

            private static final long serialVersionUID = 6550458449661876622L;

            @Override
            public Object[] map(Row row) {
                Object[] values = RowUtil.toArray(row);
                String productionType = ConvertUtils.toString(values[OutputRatioReduceFunction.this.productionTypeIndex]);
                if (!BomReplaceUtils.isCoProductOrByProduct(productionType)) {
                    values[OutputRatioReduceFunction.this.entryOutputRatioIndex] = values[OutputRatioReduceFunction.this.outputRatioIndex];
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return OutputRatioReduceFunction.this.rowMeta;
            }
        });
        // The layout holds only the single total field.
        RowMeta aggregatedRowMeta = new RowMeta(new Field[] {
                new Field("totaloutputratio", DataType.BigDecimalType)
        });
        // The group is reduced over a copy so the mapped data set can still be iterated at the
        // final loop. groupBy() with no keys treats the whole group as one.
        DataSet totalRatioDataSet = dataSet.copy().groupBy().reduceGroup(new ReduceGroupFunction() {

            private static final long serialVersionUID = 9154316263618343634L;

            @Override
            public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                // A null value means no main row has been seen yet. Only the first main row's
                // ratio is counted, however many main rows exist.
                BigDecimal outputRatio = null;
                BigDecimal result = BigDecimal.ZERO;
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String productionType = ConvertUtils.toString(row.get(OutputRatioReduceFunction.this.productionTypeIndex));
                    if (BomReplaceUtils.isCoProductOrByProduct(productionType)) {
                        result = result.add(ConvertUtils.toBigDecimal(row.get(OutputRatioReduceFunction.this.entryOutputRatioIndex)));
                    } else {
                        // 主产出取一个
                        if (outputRatio == null) {
                            outputRatio = ConvertUtils.toBigDecimal(row.get(OutputRatioReduceFunction.this.outputRatioIndex));
                        }
                    }
                }
                // If there are no main rows, the total is just the co-/by-product sum.
                if (outputRatio != null) {
                    result = result.add(outputRatio);
                }

                return Collections.singletonList(new Object[] {
                        result
                }).iterator();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return aggregatedRowMeta;
            }
        });
        // The aggregate yields one row. If it yields none, no rows are collected for the group.
        if (totalRatioDataSet.hasNext()) {
            BigDecimal totalOutputRatio = ConvertUtils.toBigDecimal(totalRatioDataSet.next().get("totaloutputratio"));
            for (Row row : dataSet) {
                Object[] values = RowUtil.toArray(row);
                BigDecimal outputRatio = ConvertUtils.toBigDecimal(values[this.outputRatioIndex]);
                // Rows with a zero or negative outputratio are emitted unchanged. This also
                // prevents division by zero in both branches.
                if (outputRatio.compareTo(BigDecimal.ZERO) > 0) {
                    String productionType = ConvertUtils.toString(values[this.productionTypeIndex]);
                    BigDecimal numerator;
                    if (BomReplaceUtils.isCoProductOrByProduct(productionType)) {
                        // For example, an entry ratio of 0.3 and an outputratio of 0.6 give a
                        // numerator of 0.5, rounded half-up to 10 decimals.
                        numerator = ConvertUtils.toBigDecimal(values[this.entryOutputRatioIndex]).divide(outputRatio, 10, RoundingMode.HALF_UP);
                    } else {
                        // 先乘后除
                        numerator = ConvertUtils.toBigDecimal(values[this.numeratorIndex]).multiply(ConvertUtils.toBigDecimal(totalOutputRatio)).divide(outputRatio, 10, RoundingMode.HALF_UP);
                    }
                    values[this.numeratorIndex] = numerator;
                }
                // Every row is emitted whether or not its numerator was changed.
                collector.collect(values);
            }
        }
    }
}
