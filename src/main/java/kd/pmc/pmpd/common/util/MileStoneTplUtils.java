/*
 * Lays a milestone template (pmpd_milestonetpl) out on a project's calendar. Each node of the tree
 * entry gives its start as an offset from the plan start (startdays) and its length (plandays), both
 * in its time unit (timeunit, days when empty); a milestone (biztype A) has no length. Offsets and
 * lengths count working time of the project calendar (pjcale, createorg); a begin on a non-working
 * day moves to the next working day. A node is kept inside the plan period when one is given: it
 * ends at the latest when the period does. isMilestoneMulTask reads the pmpd app parameter
 * milestonemultask: on, a node names its predecessors and successors in sub-entry rows, off, in one
 * field each.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.pmts.common.util.DateCalUtils;

public class MileStoneTplUtils {

    /**
     * 按项目日历计算模板各节点的计划时间：模板分录id -> 开始、结束时间及工期
     */
    public static Map<Long, TimeResult> calTplTimeWithCalendar(DynamicObject tpl, Date startDate, BigDecimal days, DynamicObject project) {
        Map<Long, TimeResult> results = new HashMap<>(16);
        if (startDate == null) {
            return results;
        }
        long calendarId = project.getLong("pjcale");
        long orgId = project.getLong("createorg");
        Date periodEnd = days == null || days.signum() <= 0 ? null
                : DateCalUtils.calEndTimeByCalendar(startDate, days, null, calendarId, orgId);
        for (DynamicObject entry : tpl.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject unit = entry.getDynamicObject("timeunit");
            Date begin = DateCalUtils.calEndTimeByCalendar(startDate, entry.getBigDecimal("startdays"), unit, calendarId, orgId);
            begin = DateCalUtils.getFirstWorkDate(begin, calendarId, orgId);
            BigDecimal length = "A".equals(entry.getString("biztype")) ? BigDecimal.ZERO : entry.getBigDecimal("plandays");
            Date finish = DateCalUtils.calEndTimeByCalendar(begin, length, unit, calendarId, orgId);
            if (periodEnd != null && finish.after(periodEnd)) {
                finish = periodEnd;
                begin = begin.after(periodEnd) ? periodEnd : begin;
                length = DateCalUtils.calPeriondByCalendar(begin, finish, unit, calendarId, orgId);
            }
            results.put(entry.getLong("id"), new TimeResult(begin, finish, length));
        }
        return results;
    }

    /**
     * 里程碑模板是否按多行维护前置、后置任务（pmpd应用参数）
     */
    public static boolean isMilestoneMulTask() {
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", "pmpd")});
        if (bizApp == null) {
            return false;
        }
        Object mulTask = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), "milestonemultask");
        return Boolean.TRUE.equals(mulTask);
    }
}
