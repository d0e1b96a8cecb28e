/*
 * Ties of plan tasks to orders. getPlanTypeId reads the plan type the Gantt page filters on;
 * deleteTargetBillRelations removes the card relations (fmm_task_relations) of one source bill type
 * that point at the given target bills.
 */
package kd.pmc.pmts.common.util;

import java.util.List;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BindOrderUtils {

    /**
     * 当前甘特页面过滤的计划类型id，未过滤计划类型时为空
     */
    public static Object getPlanTypeId(IFormView view) {
        Object planTypeId = GanttUtils.getFilterValue("plantype.id", view.getPageId());
        return planTypeId == null ? null : Long.valueOf(planTypeId.toString());
    }

    /**
     * 删除指向这些目标单据的、来源单据类型为billType的卡片关系
     */
    public static void deleteTargetBillRelations(List<String> targetBillIds, String billType) {
        QFilter filter = new QFilter("targetbillid", "in", targetBillIds).and(new QFilter("sourcebilltype", "=", billType));
        DeleteServiceHelper.delete("fmm_task_relations", filter.toArray());
    }
}
