/*
 * Keeps the orderno sequence of pmts_task rows within one project and WBS, using the filters from
 * DragPmtsTaskHelper.getQFilters. saveOrderno either gives an unnumbered task the next number or
 * shifts stored tasks up to free its slot. saveOrdernoByWbsChange always gives the next number.
 * Only the shift branch saves anything; changes to the given task itself are only set on it.
 */
package kd.pmc.pmts.business.helper;

import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.FiledSetUtil;

/**
 *
 * 调度上下拖拽功能
 *
 */
public class TaskScheduleUpDownHelper {

	/**
	 * An orderno equal to this value marks a task with no position yet.
	 */
	public static final Integer ORDERNO = 0;

	/**
	 * 未定序号时取最大序号加一，否则将其后任务序号后移
	 */
	public static void saveOrderno(DynamicObject task) {
		Long wbsid = task.getDynamicObject("wbs") == null ? null : task.getDynamicObject("wbs").getLong("id");//wbs
		List<QFilter> qFilters = DragPmtsTaskHelper.getQFilters(
			task.getDynamicObject("projectnum").getLong("id"), wbsid);
		if(task.getInt("orderno") == ORDERNO) {
			Integer maxOrderNo = 0;
			// Takes the largest orderno among matching tasks; with none numbered (a null max),
			// maxOrderNo is 0 and the task gets 1.
			try (DataSet maxData = QueryServiceHelper.queryDataSet("", "pmts_task", "orderno",
				qFilters.toArray(new QFilter[0]), null).groupBy().max("orderno").finish()) {
				if (maxData.hasNext()) {
					maxOrderNo = Optional.ofNullable(maxData.next().getInteger("orderno")).orElse(0);
				}
			}
			task.set("orderno", maxOrderNo + 1);
		}else {//按照插入的行的orderNo判断相同wbs项目下是否已经有orderno，有的话该行之后的orderno都需要加一
			// For integers, greater than n minus 1 means at least n. Inserting at 3 moves stored
			// tasks 3, 4 and 5 to 4, 5 and 6.
			qFilters.add(new QFilter("orderno", ">", task.getInt("orderno")-1));
			// Whole objects are loaded because all of them are written back by the update below.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pmts_task",
					FiledSetUtil.queryAllFileds("pmts_task", null), qFilters.toArray(new QFilter[0]));
			for (DynamicObject dynamicObject:dynamicObjects) {
				dynamicObject.set("orderno", dynamicObject.getInt("orderno")+1);
			}
			SaveServiceHelper.update(dynamicObjects);
		}
	}

	/**
	 * Ignores the task's current orderno and always places it after the last task of its new WBS.
	 */
	public static void saveOrdernoByWbsChange(DynamicObject task) {
		Integer maxOrderNo = 0;
		Long wbsid = task.getDynamicObject("wbs") == null ? null : task.getDynamicObject("wbs").getLong("id");//wbs
		List<QFilter> qFilters = DragPmtsTaskHelper.getQFilters(
			task.getDynamicObject("projectnum").getLong("id"), wbsid);
		try (DataSet maxData = QueryServiceHelper.queryDataSet("", "pmts_task", "orderno",
			qFilters.toArray(new QFilter[0]), null).groupBy().max("orderno").finish()) {
			if (maxData.hasNext()) {
				maxOrderNo = Optional.ofNullable(maxData.next().getInteger("orderno")).orElse(0);
			}
		}
		task.set("orderno", maxOrderNo + 1);
	}
}
