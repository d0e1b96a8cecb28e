/*
 * Maps process entry ids to their process rows in fmm_programe. combine drops duplicate
 * processentryid values within a partial chunk, keeping one row each in the input row meta. reduce
 * then queries the entries whose id is among the group's processentryid values and emits the four
 * columns named by getSelectFields.
 */
package kd.mmc.fmm.business.programe.function;

import java.util.Iterator;

import kd.bd.mpdm.business.datastream.CommonGroupCombineReduceFunction;
import kd.bd.mpdm.business.datastream.RowCollector;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 工序数据与单据关联
 *
 */
public class ProcessCombineReduceFunction extends CommonGroupCombineReduceFunction {
	private static final long serialVersionUID = -4854844182781895733L;
	private final RowMeta rowMeta, newRowMeta;

	public ProcessCombineReduceFunction(RowMeta rowMeta) {
		super();
		this.rowMeta = rowMeta;
		// The filter 1 != 1 matches no rows, so this query only yields the row meta of the
		// selected columns, which then describes the rows reduce emits.
		DataSet metaDataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), this.getEntityNumber(),
				this.getSelectFields(), new QFilter[] { new QFilter("1", "!=", 1) }, null);
		this.newRowMeta = metaDataSet.getRowMeta();
		metaDataSet.close();
	}

	@Override
	public void combine(Iterator<Object[]> iterator, RowCollector collector) {
		DataSet dataSet = DataSetUtils.createByIterator(iterator, rowMeta);
		dataSet = dataSet.groupBy(new String[] { "processentryid" }).reduceGroup(new ReduceGroupFunctionWithCollector() {
			private static final long serialVersionUID = 5720791311650276373L;

			@Override
			public void reduce(Iterator<Row> iterator, Collector rowCollector) {
				Row row;
				// 只选择一条即可
				boolean flag = true;
				while (iterator.hasNext()) {
					row = iterator.next();
					// Only the first row of each processentryid group is collected; the remaining
					// rows are read and dropped.
					if (flag) {
						rowCollector.collect(RowUtil.toArray(row));
						flag = false;
					}
				}
			}

			@Override
			public RowMeta getResultRowMeta() {
				return rowMeta;
			}
		});
		for (Row row : dataSet) {
			collector.collect(RowUtil.toArray(row));
		}
	}

	@Override
	public void reduce(Iterator<Object[]> iterator, RowCollector collector) {
		DataSet dataSet = DataSetUtils.createByIterator(iterator, rowMeta);
		// Each input is an ORM query on fmm_programe, restricted by an in filter on entryentity.id
		// over the collected processentryid values.
		Input[] inputs = DataSetUtils.getInputs(dataSet, "processentryid", values -> {
			QFilter[] filters = { new QFilter("entryentity.id", "in", values) };
			return new OrmInput(this.getClass().getSimpleName(), this.getEntityNumber(), this.getSelectFields(),
					filters);
		});
		// With no inputs there is nothing to query, so no DataSet is created and the group yields
		// no rows.
		if (inputs.length == 0) {
			return;
		}
		dataSet = Algo.create(this.getClass().getSimpleName()).createDataSet(inputs);
		for (Row row : dataSet) {
			collector.collect(RowUtil.toArray(row));
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.newRowMeta;
	}

	private String getEntityNumber() {
		return "fmm_programe";
	}

	private String getSelectFields() {
		// The aliases become the result column names, because the constructor takes its meta from
		// a query with these same fields.
		return "entryentity.id processentryid, entryentity.probaseqty probaseqty, entryentity.activeentity.resouce resouce, entryentity.activeentity.basicqty basicqty";
	}
}
