/*
 * Handles a left or right drag of a bar on a list-based Gantt chart. It parses the dragged item,
 * loads the task and its project calendar, and checks the new start and end: work-day shifting,
 * the WBS range, the calendar range and the front-end time check. It then writes the dates to the
 * task or its last segment, fills the operation log and saves. Percent-type drags take a separate
 * path that sets the completion percentage and the actual date instead. A non-null return is a
 * verification message; null means the change was applied.
 */
package kd.pmc.pmts.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.pmts.common.model.ProjectCalInfo;
import kd.pmc.pmts.common.util.DateCalUtils;

/**
 * 左右拉动帮助类
 */
public class AdjustPmtsTaskHelper {
    /**
     * Every check that can throw or return a message runs before the task object is modified, so a
     * rejected drag leaves the loaded task unchanged and unsaved.
     */
    public static String updateData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
        String args = ctx.geteArgs();
        JSONObject jsonobj = JSON.parseObject(args);
        // The dragged bar arrives as JSON under the "item" key of the event arguments; its start
        // and end are epoch milliseconds.
        GanttTaskModel taskModel = JSON.parseObject(jsonobj.getString("item"), GanttTaskModel.class);
        // 任务id
        String taskId = taskModel.getObjId();
        // 记录开始时间和结束时间字段
        String starttimeToField = taskModel.getStarttimeToField();
        // These hold the names of the task fields the bar is bound to, so writes and the
        // before-log go to those fields rather than fixed names.
        String endtimeToField = taskModel.getEndtimeToField();
        // 拉动后的单据开始时间，表示当前需要更新的最新的开始时间
        Long startTime = taskModel.getStartDate();
        // 拉动后的单据结束时间，表示当前需要更新的最新的结束时间
        Long endTime = taskModel.getEndDate();
        // The view must be a ListView; any other view type fails this cast.
        ListView view = (ListView) ctx.getView();
        String metaKey = view.getListModel().getEntityId();
        long mainId = Long.parseLong(taskId);
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(mainId, metaKey);
        // 获取任务所属项目的日历和创建组织
        DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project", "pjcale,createorg", new QFilter[]{new QFilter("id", "=", dynObj.getLong("projectnum.id"))});
        // The project calendar drives every later date check and the work-time calculation.
        long calendarId = projectDyn.getLong("pjcale");
        ProjectCalInfo calInfo = new ProjectCalInfo();
        calInfo.setCalendarId(calendarId);
        calInfo.setCreateOrgId(projectDyn.getLong("createorg"));

        // Work-day shifting and the WBS range check apply only to the plan bar of a task, not to
        // actual or percent bars.
        if (GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj())
                && GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())) {

            GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) ctx.getView());
            // The setting comes from the user's page-show configuration. Start and end are checked
            // separately, so either or both may move before any range check sees them.
            if (pageShowSet.getExclusionDay()) {
                // 日期类型为3或4时，顺延到第一个工作日
                String startDateType = CalendarHelper.getWorkDateType(calInfo.getCreateOrgId(), "A", "C", calendarId, new Date(startTime));
                if (StringUtils.equals(startDateType, "4") || StringUtils.equals(startDateType, "3")) {
                    startTime = DateCalUtils.getFirstWorkDate(new Date(startTime), calendarId, calInfo.getCreateOrgId()).getTime();
                }
                String endDateType = CalendarHelper.getWorkDateType(calInfo.getCreateOrgId(), "A", "C", calendarId, new Date(endTime));
                if (StringUtils.equals(endDateType, "4") || StringUtils.equals(endDateType, "3")) {
                    endTime = DateCalUtils.getFirstWorkDate(new Date(endTime), calendarId, calInfo.getCreateOrgId()).getTime();
                }
            }

            DynamicObject wbs = dynObj.getDynamicObject("wbs");
            // If the task has no WBS, this range check is skipped.
            if (Objects.nonNull(wbs)) {
                Date startDate = new Date(startTime);
                Date endDate = new Date(endTime);
                Date planStartDate = wbs.getDate("planstartdate");
                Date planEndDate = wbs.getDate("planenddate");

                DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{new QFilter("number", "=", "pmts")});
                // The flag is read from the pmts app parameters at the root organisation, not at
                // the project's organisation.
                Object strictControlTaskTime = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), "strictcontroltasktime");
                //WBS开启严格控制项目任务在WBS起止时间内,项目任务起止时间必须在WBS起止时间之内
                if ((strictControlTaskTime instanceof Boolean) && (Boolean) strictControlTaskTime && Objects.nonNull(planStartDate) && Objects.nonNull(planEndDate)) {
                    // Equal boundaries pass: only a start strictly before the WBS plan start or an
                    // end strictly after the WBS plan end is rejected. For a WBS from day 1 to day
                    // 10, a task from day 1 to day 10 passes and one from day 0 to day 5 fails.
                    if (startDate.before(planStartDate) || endDate.after(planEndDate)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        throw new KDBizException(String.format(ResManager.loadKDString("项目任务的起止时间必须包含在WBS的起止时间内(%1$s~%2$s)。", "AdjustPmtsTaskHelper_9", "mmc-fmm-business", new Object[0]), sdf.format(planStartDate), sdf.format(planEndDate)));
                    }
                }
            }
        }

        // Plan and actual bars must both lie inside the calendar's own start and end dates,
        // inclusive. The check is skipped when the calendar record or either of its dates is
        // missing.
        if (GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType()) || GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())) {
            DynamicObject calendarObj = QueryServiceHelper.queryOne("mpdm_calendar", "startdate, enddate", new QFilter[]{new QFilter("id", "=", calendarId)});
            if (calendarObj != null) {
                Date startDate = calendarObj.getDate("startdate");
                Date endDate = calendarObj.getDate("enddate");
                if (startDate != null && endDate != null) {
                    // 开始时间不能超出日历起始时间范围内
                    if (startDate.getTime() > startTime || endDate.getTime() < startTime) {
                        // The message names plan or actual start according to the bar type; the
                        // completion-time message below does the same.
                        String timeStr = ResManager.loadKDString("计划开始时间", "AdjustPmtsTaskHelper_5", "mmc-fmm-business", new Object[0]);
                        if (GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())) {
                            timeStr = ResManager.loadKDString("实际开始时间", "AdjustPmtsTaskHelper_6", "mmc-fmm-business", new Object[0]);
                        }
                        throw new KDBizException(ResManager.loadKDString("“%s”超出日历范围。", "AdjustPmtsTaskHelper_4", "mmc-fmm-business", timeStr));
                    }
                    // 完成时间不能超出日历的结束时间范围内
                    if (startDate.getTime() > endTime || endDate.getTime() < endTime) {
                        String timeStr = ResManager.loadKDString("计划完成时间", "AdjustPmtsTaskHelper_7", "mmc-fmm-business", new Object[0]);
                        if (GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())) {
                            timeStr = ResManager.loadKDString("实际完成时间", "AdjustPmtsTaskHelper_8", "mmc-fmm-business", new Object[0]);
                        }
                        throw new KDBizException(ResManager.loadKDString("“%s”超出日历范围。", "AdjustPmtsTaskHelper_4", "mmc-fmm-business", timeStr));
                    }
                }
            }
        }

        // The possibly shifted times go back into the model so that the time verification and the
        // segment overlap check below use them.
        taskModel.setStartDate(startTime);
        taskModel.setEndDate(endTime);
        // 根据开始和结束时间获取工时
        BigDecimal planTime = DateCalUtils.calPeriondByCalendar(new Date(startTime), new Date(endTime),
                null, calendarId, calInfo.getCreateOrgId());
        // 操作日志的编号
        String number = GanttCommandUtils.getBillNo(dynObj);
        ganttLogModel.setBusinessObj(taskModel.getMetaKey());
        // The bill number identifies the task in the operation log.
        ganttLogModel.setBillNo(number);
        ganttLogModel.setName(ResManager.loadKDString("左右拉动", "AdjustPmtsTaskHelper_0", "mmc-fmm-business", new Object[0]));
        // 前端界面进行时间的校验
        String verifyResult = GanttCommandUtils.verifyTime(ctx, startTime, endTime);
        // A non-blank verification result is returned as is, before anything is written to the
        // task, so nothing is saved.
        if (StringUtils.isNotBlank(verifyResult)) {
            return verifyResult;
        }
        //拼接日志的前置和后置内容
        StringBuilder beforeContent = new StringBuilder(ResManager.loadKDString("开始时间：", "AdjustPmtsTaskHelper_1", "mmc-fmm-business", new Object[0]));
        StringBuilder afterContent = new StringBuilder(ResManager.loadKDString("开始时间：", "AdjustPmtsTaskHelper_1", "mmc-fmm-business", new Object[0]));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // The before-log reads the bound fields before they are overwritten; a missing date is
        // logged as an underscore.
        Date beforeStartTime = dynObj.getDate(starttimeToField);
        beforeContent.append(Objects.isNull(beforeStartTime) ? "_" : sdf.format(beforeStartTime));
        // The %s in the end label is filled with a comma and a space, so the log reads as "start:
        // A, end: B".
        beforeContent.append(String.format(ResManager.loadKDString("%s结束时间：", "AdjustPmtsTaskHelper_2", "mmc-fmm-business", new Object[0]), ", "));
        Date beforeEndTime = dynObj.getDate(endtimeToField);
        beforeContent.append(Objects.isNull(beforeEndTime) ? "_" : sdf.format(beforeEndTime));

        // 修改前任务的开始时间和完成时间
        long oldstartTime = dynObj.getDate("planstartdate") == null ? 0 : dynObj.getDate("planstartdate").getTime();
        // The old plan dates, or 0 when missing, are captured before any field changes so that
        // successor handling below receives both the old and the new values.
        long oldendTime = dynObj.getDate("planenddate") == null ? 0 : dynObj.getDate("planenddate").getTime();

        //完成百分比状态下的任务单独处理
        if (GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj())
                && GanttCrossTypeEnum.PERCENT.getValue().equals(taskModel.getCrossType())) {
            // This path saves inside setPercentValueByAdjust, unless the task has no planned time.
            // It returns without log before/after content, segment updates, resource sync or
            // successor handling.
            setPercentValueByAdjust(dynObj, taskModel, planTime, calendarId, projectDyn.getLong("createorg"));
            return null;
        }

        //判断是否分段，分段时更新最后一个分段的时间
        if (!taskModel.isSubcross()) {
            dynObj.set(starttimeToField, new Timestamp(startTime));
            dynObj.set(endtimeToField, new Timestamp(endTime));
        } else {
            DynamicObjectCollection subsectionentry = dynObj.getDynamicObjectCollection("subsectionentry");
            for (DynamicObject object : subsectionentry) {
                //判断两个分段时间不能冲突
                if (!StringUtils.equals(object.getString("id"), taskModel.getTaskSubEntryId())) {
                    // When isRightLine is set and isLeftLine is not, the new start is compared
                    // with the end of every other segment. Any segment ending after it rejects the
                    // drag as an overlap.
                    if (taskModel.isRightLine() && !taskModel.isLeftLine() && object.getDate("subsubplanenddate").getTime() > taskModel.getStartDate()) {
                        throw new KDBizException(ResManager.loadKDString("两个分段横道不可重叠。", "AdjustPmtsTaskHelper_3", "mmc-fmm-business", new Object[0]));
                    }
                }
            }
            DynamicObjectCollection dynamicObjects = dynObj.getDynamicObjectCollection("subsectionentry");
            if (!dynamicObjects.isEmpty()) {
                // Only the last segment takes the new start and end, written to the fixed segment
                // fields; earlier segments keep their dates.
                DynamicObject lastSubCross = subsectionentry.get(subsectionentry.size() - 1);
                lastSubCross.set("subplanstartdate", new Timestamp(startTime));
                lastSubCross.set("subsubplanenddate", new Timestamp(endTime));
            }
        }
        afterContent.append(sdf.format(new Date(startTime)));
        afterContent.append(String.format(ResManager.loadKDString("%s结束时间：", "AdjustPmtsTaskHelper_2", "mmc-fmm-business", new Object[0]), ", "));
        afterContent.append(sdf.format(new Date(endTime)));

        ganttLogModel.setBeforeContent(beforeContent.toString());
        ganttLogModel.setAfterContent(afterContent.toString());

        //同步资源时间
        if (GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj())
                && GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())) {
            // Resource dates follow only plan bars of tasks.
            ResourceDateChangeHelper.changeTaskByPlanDate(dynObj);
        }
        // 处理后置任务
        DragPmtsTaskHelper.toUpdateDelayed(dynObj, taskModel, ctx, oldstartTime, oldendTime);
        // Saving comes last, so any changes the resource and successor helpers make to this task
        // object are persisted together with the new dates.
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        return null;
    }

    /**
     * 完成百分比状态下的任务拉动后设置完成百分比和实际完成时间
     *
     * @param dynObj      任务
     * @param taskModel   拉动的任务模型
     * @param time        拉动后的工时
     * @param calendarId  日历id
     * @param createOrgId 创建组织id
     */
    private static void setPercentValueByAdjust(DynamicObject dynObj, GanttTaskModel taskModel, BigDecimal time, long calendarId, long createOrgId) {
        // The ratio of dragged work time to planned work time becomes the completion percentage,
        // rounded half-up to four decimals. For example, 6 against 8 gives 0.7500, stored
        // as 75.00.
        BigDecimal plantime = dynObj.getBigDecimal("plantime");
        // Without a planned time there is no percentage to take, so the task is left unchanged.
        if (plantime == null || plantime.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal result = time.divide(plantime, 4, BigDecimal.ROUND_HALF_UP);
        if (result.compareTo(BigDecimal.ONE) < 0) {
            dynObj.set("finishpercent", result.multiply(new BigDecimal(100)));
            //100%前默认实际完成日期
            Date date = DateCalUtils.calEndTimeByCalendar(dynObj.getDate("actualstartdate"), time, null, calendarId, createOrgId);
            // The actual finish comes from the actual start plus the dragged work time on the
            // calendar; it stays unchanged when the calculation yields null.
            if (date != null) {
                dynObj.set("actualdate", date);
            }
        } else {
            // A ratio of 1 or more is capped at 99, and the actual date is then derived from 99%
            // of the planned time. A drag therefore never sets the percentage to 100.
            dynObj.set("finishpercent", 99); //100%前默认完成百分比
            //100%前默认实际完成日期
            Date date = DateCalUtils.calEndTimeByCalendar(dynObj.getDate("actualstartdate"), plantime.multiply(new BigDecimal("0.99")), null, calendarId, createOrgId);
            if (date != null) {
                dynObj.set("actualdate", date);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }
}
