/*
 * Joins a material row with a process resource row into one wider row. The material values are
 * copied first, and the resource, consumption coefficient and resource base quantity then come
 * from the right side. Four quantities are derived from these values. The result meta is the
 * material meta extended with seven fields, and every index except the three right-side ones
 * resolves against it, so the left array must fit at its start.
 */
package kd.mmc.fmm.business.programe.function;

import java.math.BigDecimal;

import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.mmc.fmm.common.util.ConvertUtils;

public class ProcessDataJoinFunction extends CommonJoinFunction {
	private static final long serialVersionUID = -811107781212589817L;
	// 用量
	private final BigDecimal qty;
	private final RowMeta rowMeta;
	// 基本单位数量索引
	private final int unitQtyIndex;
	// 左侧资源字段索引（物料）
	private final int leftResourceIndex;
	// 左侧工序消耗系数字段索引（物料）
	private final int leftProcessQtyIndex;
	// 左侧资源基本数量字段索引（物料）
	private final int leftResourceQtyIndex;
	// 右侧资源字段索引（资源表）
	private final int rightResourceIndex;
	// 右侧工序消耗系数字段索引（资源表）
	private final int rightProcessQtyIndex;
	// 右侧资源基本数量字段索引（资源表）
	private final int rightResourceQtyIndex;
	// 资源工序数量字段索引
	private final int processUnitQtyIndex;
	// 资源数量字段索引
	private final int resourceUnitQtyIndex;
	// 折合标准用量
	private final int processStandardQtyIndex;
	// 折合标准用量
	private final int resourceStandardQtyIndex;
	
	public ProcessDataJoinFunction(RowMeta processRowMeta, RowMeta materialRowMeta, TreeQueryContext treeQueryContext) {
		this.rowMeta = DataSetUtils.newRowMeta(materialRowMeta, new Field[] { 
				new Field("probaseqty", DataType.BigDecimalType),
				new Field("resouce", DataType.LongType), new Field("basicqty", DataType.BigDecimalType),
				new Field("processunitqty", DataType.BigDecimalType),
				new Field("processstandardqty", DataType.BigDecimalType),
				new Field("resourceunitqty", DataType.BigDecimalType),	
				new Field("resourcestandardqty", DataType.BigDecimalType)
		});
		this.unitQtyIndex = rowMeta.getFieldIndex("unitqty");
		this.leftResourceIndex = rowMeta.getFieldIndex("resouce");
		this.leftProcessQtyIndex = rowMeta.getFieldIndex("probaseqty");
		this.leftResourceQtyIndex = rowMeta.getFieldIndex("basicqty");
		this.rightResourceIndex = processRowMeta.getFieldIndex("resouce");
		this.rightProcessQtyIndex = processRowMeta.getFieldIndex("probaseqty");
		this.rightResourceQtyIndex = processRowMeta.getFieldIndex("basicqty");
		this.processUnitQtyIndex = rowMeta.getFieldIndex("processunitqty");
		this.resourceUnitQtyIndex = rowMeta.getFieldIndex("resourceunitqty");
		this.processStandardQtyIndex = rowMeta.getFieldIndex("processstandardqty");
		this.resourceStandardQtyIndex = rowMeta.getFieldIndex("resourcestandardqty");
		// qty is read from the tree query's custom params, with BigDecimal.ONE given as the
		// default, and scales both standard quantities.
		this.qty = ConvertUtils.toBigDecimal(treeQueryContext.getCustomParams().get("qty"), BigDecimal.ONE);
	}

	@Override
	public Object[] join(final Object[] leftValues, final Object[] rightValues) {
		Object[] newValues = new Object[rowMeta.getFieldCount()];
		// Slots past the copied left values start as null and are filled below, so leftValues must
		// not be longer than the result meta.
		System.arraycopy(leftValues, 0, newValues, 0, leftValues.length);
		BigDecimal unitQty = ConvertUtils.toBigDecimal(leftValues[unitQtyIndex]);
		BigDecimal processQty = ConvertUtils.toBigDecimal(rightValues[rightProcessQtyIndex]);
		BigDecimal resourcetQty = ConvertUtils.toBigDecimal(rightValues[rightResourceQtyIndex]);
		// 基本单位用量 * 工序消耗系数
		BigDecimal processUnitQty = unitQty.multiply(processQty);
		newValues[leftResourceIndex] = rightValues[rightResourceIndex];
		newValues[leftProcessQtyIndex] = processQty;
		newValues[leftResourceQtyIndex] = resourcetQty;
		newValues[processUnitQtyIndex] = processUnitQty;
		// The resource unit quantity is the process unit quantity times the resource base quantity.
		newValues[resourceUnitQtyIndex] = processUnitQty.multiply(resourcetQty);
		// 用量 * 基本单位用量 * 工序消耗系数
		newValues[processStandardQtyIndex] = this.qty.multiply(unitQty).multiply(processQty);
		// With qty 2 this gives 2 × 3 × 2 = 12, that is qty × unitQty × coefficient × resource
		// quantity.
		newValues[resourceStandardQtyIndex] = this.qty.multiply(processUnitQty).multiply(resourcetQty);
		return newValues;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
}
