/*
 * Reduces each group of rows to its preferred record. The rows are turned into a DataSet and, when
 * the filters apply, narrowed to those matching the configured version and product line. The set
 * is then sorted by orderBy, and only rows carrying the id of the first sorted row are emitted.
 * The constructor's call to the private getResultRowMeta fills fieldIndexs, which reduce reads to
 * project each kept row onto the reduced meta. When no fields are removed, that list stays empty
 * and rows pass through whole.
 */
package kd.mmc.fmm.business.programe.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.datastream.CommonGroupReduceFunction;
import kd.bd.mpdm.business.datastream.RowCollector;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.mmc.fmm.common.util.ConvertUtils;

/**
 * @description 首选数据过滤
 *
 */
public class PreferredDataReduceFunction extends CommonGroupReduceFunction {
	private static final long serialVersionUID = 1888679109590037292L;
	private final int idIndex;
	private final int versionIndex;
	private final int productLineIndex;
	private final String[] orderBy;
	private final boolean firstLevel;
	private final Long versionId;
	private final Long productLineId;
	/**
	 * Source-column positions of the kept fields, in output order; filled only during construction
	 * and read on every reduce.
	 */
	private final List<Integer> fieldIndexs = new ArrayList<>(10);
	private final RowMeta rowMeta, newRowMeta;

	public PreferredDataReduceFunction(RowMeta rowMeta, boolean firstLevel, Long versionId, Long productLineId,
			boolean enableVersion, Set<String> removeFields) {
		super();
		this.rowMeta = rowMeta;
		this.versionId = versionId;
		this.firstLevel = firstLevel;
		this.productLineId = productLineId;
		this.idIndex = rowMeta.getFieldIndex("id");
		this.versionIndex = rowMeta.getFieldIndex("version");
		this.productLineIndex = rowMeta.getFieldIndex("proroute");
		this.newRowMeta = getResultRowMeta(rowMeta, removeFields);
		// With versions enabled the smallest versiontimediff wins and the latest auditdate breaks
		// ties; otherwise only the latest auditdate decides.
		this.orderBy = enableVersion ? new String[] { "versiontimediff asc", "auditdate desc" }
				: new String[] { "auditdate desc" };
	}

	@Override
	protected void reduce(Iterator<Object[]> iterator, RowCollector collector) {
		Long id = null;
		Long currentId;
		Object[] newValue;
		int fieldCount = newRowMeta.getFieldCount();
		DataSet dataSet = getPreferredDataSet(iterator);
		dataSet = dataSet.orderBy(orderBy);
		for (Row row : dataSet) {
			currentId = ConvertUtils.toLong(row.get(idIndex));
			// The first sorted row fixes the winning id. For example, sorted ids 7, 7, 9 emit both
			// rows of 7 and skip 9, because several rows may share one id.
			if (id == null) {
				id = currentId;
			} else if (!id.equals(currentId)) {
				continue;
			}
			if (fieldIndexs.isEmpty()) {
				collector.collect(RowUtil.toArray(row));
				continue;
			}
			// newValue[i] takes source column fieldIndexs.get(i), so fieldCount must equal the
			// list size; both come from the same loop in getResultRowMeta.
			newValue = new Object[fieldCount];
			for (int i = 0; i < fieldCount; ++i) {
				newValue[i] = row.get(fieldIndexs.get(i));
			}
			collector.collect(newValue);
		}
	}

	private DataSet getPreferredDataSet(Iterator<Object[]> iterator) {
		DataSet dataSet = DataSetUtils.createByIterator(iterator, rowMeta);
		if (firstLevel) {
			return dataSet;
		}
		// With neither filter set every row would match, so the split into two builders is
		// skipped.
		if (this.versionId == null && this.productLineId == null) {
			return dataSet;
		}
		Algo algo = Algo.create(this.getClass().getSimpleName());
		DataSetBuilder firstDataSetBuilder = algo.createDataSetBuilder(rowMeta);
		DataSetBuilder secondDataSetBuilder = algo.createDataSetBuilder(rowMeta);
		boolean versionMatched, productLineMatched;
		for (Row row : dataSet) {
			// A null filter accepts any row, while a row whose version value is null never equals
			// a set versionId.
			versionMatched = this.versionId == null || this.versionId.equals(row.getLong(versionIndex));
			productLineMatched = this.productLineId == null || this.productLineId.equals(row.getLong(productLineIndex));
			if (versionMatched && productLineMatched) {
				firstDataSetBuilder.append(row);
			} else {
				secondDataSetBuilder.append(row);
			}
		}
		dataSet = firstDataSetBuilder.build();
		// Matching rows are preferred. Only when none match do the remaining rows compete, so
		// filtering never empties a group that had rows.
		return dataSet.isEmpty() ? secondDataSetBuilder.build() : dataSet;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.newRowMeta;
	}

	private RowMeta getResultRowMeta(RowMeta rowMeta, Set<String> removeFields) {
		// Null or empty removeFields keeps the input meta and leaves fieldIndexs empty, which
		// reduce treats as pass-through.
		if (removeFields == null || removeFields.isEmpty()) {
			return rowMeta;
		}
		Field[] fields = rowMeta.getFields();
		Field field;
		List<Field> newFields = new ArrayList<>(10);
		for (int i = 0, length = fields.length; i < length; ++i) {
			field = fields[i];
			if (!removeFields.contains(field.getAlias())) {
				this.fieldIndexs.add(i);
				newFields.add(field);
			}
		}
		return new RowMeta(newFields.toArray(new Field[0]));
	}
}
