/*
 * Values the task helpers share: milliseconds per duration unit, the full task behind a reference,
 * a plan start and end completed from a duration, the project's day one (the earliest planned start
 * of its tasks in a plan version), the start of the delay-aware date calculation of a task's
 * successors, the delays of a moved task's predecessor links re-fitted to its new dates, the order
 * numbers of new tasks and the Gantt page's filter values carried onto a new task.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.DateCalUtils;

public class PmtsTaskValueHelper {

    /**
     * 工时单位对应的毫秒数：单位编码40为小时，其余（含空）为天
     */
    public static BigDecimal getUnit(DynamicObject unit) {
        return unit != null && "40".equals(unit.getString("number")) ? SimpleTaskCaculateHelper.ONEHOURMS : SimpleTaskCaculateHelper.ONEDAYMS;
    }

    /**
     * 按引用重新加载完整的任务
     */
    public static DynamicObject getDynamicObject(DynamicObject task) {
        // Reloads the record by the given object's pk and entity name, so the result carries every
        // stored field even when the passed object holds only a few; the passed object itself is
        // not changed.
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), task.getDynamicObjectType().getName());
    }

    /**
     * 计划开始、结束日期，缺的一个按工期（秒）由另一个补齐；两个都为空时返回空Map
     */
    public static Map<String, Date> getStartEndDate(Date startDate, Date endDate, long seconds) {
        Map<String, Date> dateMap = new HashMap<>(2);
        if (startDate == null && endDate == null) {
            return dateMap;
        }
        // Seconds are multiplied by 1000 in long arithmetic. For example, an end of 10:00 with
        // 3600 seconds gives a start of 09:00. When both dates are given, both are kept and
        // seconds is ignored.
        dateMap.put("planstartdate", startDate != null ? startDate : new Date(endDate.getTime() - seconds * 1000));
        dateMap.put("planenddate", endDate != null ? endDate : new Date(startDate.getTime() + seconds * 1000));
        return dateMap;
    }

    /**
     * 项目计划第一天：项目在该版本（0为当前计划）任务中最早的计划开始时间，没有时返回空
     */
    public static Date queryDayOneDate(long projectId, Long versionId) {
        // Rows are sorted ascending by planstartdate and limited to one, so the single row is the
        // earliest start. The not-null filter keeps tasks without a start out of the result.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmts_task", "planstartdate", new QFilter[]{
                new QFilter("projectnum", "=", projectId), new QFilter("version", "=", versionId),
                new QFilter("planstartdate", "is not null", null)}, "planstartdate", 1);
        return rows.isEmpty() ? null : rows.get(0).getDate("planstartdate");
    }

    /**
     * 启动任务时间计算：按前后置关系及延期重新排程该任务的后置任务
     */
    public static void startCalTaskDateDalayed(DynamicObject task, String pageId) {
        SimpleTaskCaculateHelper.caculateNewTask(task);
    }

    /**
     * 任务时间调整后，按新的计划时间重算各前置关系的延迟天数，并同步到前置任务的后置分录。
     * 延迟从前置任务的完成（关系1、2）或开始（3、4）算到本任务的开始（1、3）或完成（2、4），
     * 按项目的延迟日历（1前置任务日历、2本任务日历、4项目日历，其他按自然日）计算。
     */
    public static void setTaskCollection(DynamicObjectCollection prepositiontaskentry, DynamicObject task) {
        // This is the stored copy of the task, read before the loop changes anything, and it is
        // handed to updateReleationTask together with the edited task.
        DynamicObject oldTask = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "pmts_task");
        // The task must reference an existing project, because project is used below without a
        // null check.
        DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "pjcale,calendargroup,createorg",
                new QFilter[]{new QFilter("id", "=", task.getLong("projectnum.id"))});
        String calendarType = project.getString("calendargroup");
        for (DynamicObject preEntry : prepositiontaskentry) {
            DynamicObject preTask = preEntry.getDynamicObject("prepositiontask");
            String relation = preEntry.getString("taskrelation");
            // Rows without a predecessor or relation keep their current delay.
            if (preTask == null || relation == null || relation.trim().isEmpty()) {
                continue;
            }
            // For example, relation 2 gives fromStart false and toEnd true, so the delay runs from
            // the predecessor's planenddate to this task's planenddate. Relation 3 runs from start
            // to start.
            boolean fromStart = "3".equals(relation) || "4".equals(relation);
            boolean toEnd = "2".equals(relation) || "4".equals(relation);
            Date from = preTask.getDate(fromStart ? "planstartdate" : "planenddate");
            Date to = task.getDate(toEnd ? "planenddate" : "planstartdate");
            // If either date is missing, the row's delay is left as it was.
            if (from == null || to == null) {
                continue;
            }
            // The calendar is chosen per row because type 1 reads each predecessor's own
            // taskcalendar.
            long calendarId = "1".equals(calendarType) ? preTask.getLong("taskcalendar")
                    : "2".equals(calendarType) ? task.getLong("taskcalendar")
                    : "4".equals(calendarType) ? project.getLong("pjcale") : 0L;
            // predelayed is overwritten in the caller's own row, so the caller sees the new
            // delays.
            preEntry.set("predelayed", DateCalUtils.calPeriondByCalendar(from, to, null, calendarId, project.getLong("createorg")));
        }
        // Called once, after every row has been handled, with the task as edited and as stored.
        SimpleTaskCaculateHelper.updateReleationTask(task, oldTask);
    }

    /**
     * 按列表顺序给已保存的任务排序号：每个任务排在其项目、WBS下现有任务之后，并保存
     */
    public static void setTaskOrderNo(List<DynamicObject> tasks) {
        // Each task is numbered and saved before the next one is handled, so the list order
        // decides the numbering order.
        for (DynamicObject task : tasks) {
            TaskScheduleUpDownHelper.saveOrdernoByWbsChange(task);
            SaveServiceHelper.update(task);
        }
    }

    /**
     * 把甘特页面的过滤值（如项目、计划类型）带到新任务上任务本身未填写的同名字段
     */
    public static void setFilterValueToGanttTask(DynamicObject task, IFormView view) {
        // The filter string is looked up by this view's page id. If nothing is cached for the
        // page, the task is left unchanged.
        Object filterStr = GanttBigObjectCache.get(view.getPageId(), "filterStr");
        if (filterStr == null) {
            return;
        }
        for (Map.Entry<String, Object> filter : JSON.parseObject(filterStr.toString()).entrySet()) {
            // A key such as "projectnum.id" is cut at the first dot, giving the task field
            // "projectnum". Each filter value must be a JSON object, and its "value" entry is
            // used.
            String field = filter.getKey().split("\\.")[0];
            Object value = ((JSONObject) filter.getValue()).get("value");
            Object current = task.get(field);
            // A reference field counts as empty when its id is 0. A filter therefore never
            // replaces a value already on the task, and a field the task type lacks is skipped.
            boolean empty = current == null || "".equals(current) || current instanceof DynamicObject && task.getLong(field) == 0L;
            if (empty && value != null && task.getDataEntityType().findProperty(field) != null) {
                task.set(field, value);
            }
        }
    }
}
