/*
 * Maps each Gantt bar type value to a routine that fills a GanttTaskModel's start and end times
 * from a task DynamicObject. The map is filled once when the class loads, and getCrossDataStrategy
 * returns the routine for a type, or null for a type with no entry. The plan and percent routines
 * turn plantime and its unit into seconds. Plan bars that have no dates fall back to a project
 * start date, which queryDayOneDate caches in the build context under "firday" so that later tasks
 * in the same build reuse it. getLongTime turns dates into epoch milliseconds and passes null
 * through.
 */
package kd.pmc.pmts.business.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;
import kd.pmc.pmts.common.util.DateUtil;

public class CrossSetServiceFactroy {
    /**
     * Not changed after the static block runs; the keys are the enum value strings.
     */
    private static  final Map<String,CrossSetSerive> crossSetSeriveHashMap=new HashMap<>();

    static {
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.PLAN.getValue(),CrossSetServiceFactroy::setPlanCross);
        // These lambdas adapt the two-argument routines to the three-argument shape and discard
        // the context.
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.ACTUAL.getValue(),(work, ganttTaskModel, context) -> setActualCross(work,ganttTaskModel));
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.NEED.getValue(),(work, ganttTaskModel, context) -> setStillNeedCross(work,ganttTaskModel));
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.PERCENT.getValue(),CrossSetServiceFactroy::setPercentCross);
    }

    public static CrossSetSerive getCrossDataStrategy(String crossType)
    {
        return crossSetSeriveHashMap.get(crossType);
    }

//    计划横道
    private static void setPlanCross(DynamicObject work, GanttTaskModel ganttTaskModel, GanttBuildContext context)
    {
        String taskIdStr = ganttTaskModel.getObjId();//甘特图的任务id
        // Acts only when the model's object id matches the task id; otherwise the model is left
        // unchanged.
        if(!StringUtils.equals(taskIdStr, work.getString("id")))
        {
            return ;
        }
        Date planstartdate = work.getDate("planstartdate"); // 计划开始日期
        Date planenddate = work.getDate("planenddate"); // 计划完成日期
        // When both plan dates are present, the method returns without setting any dates on the
        // model.
        if(planstartdate != null && planenddate != null)
        {
            return;
        }
        BigDecimal plantime = work.getBigDecimal("plantime"); // 计划工时
        DynamicObject timeunit = work.getDynamicObject("durationunit");// 工时单位
        // Duration in seconds: unit number 40 multiplies plantime by 3600 and 30 by 86400. Any
        // other unit, a null unit or a null plantime leaves 0. For example, plantime 2.5 with unit
        // 30 gives 216000 s.
        double seconds = 0.00;
        if(timeunit != null && StringUtils.equals(timeunit.getString("number"), "40") && plantime != null)// 工时单位为小时
        {
            seconds = plantime.doubleValue() * 60 * 60;
        }else if(timeunit != null && StringUtils.equals(timeunit.getString("number"), "30") && plantime != null) // 工时单位为天
        {
            seconds = plantime.doubleValue() * 24 * 60 * 60;
        }
        if(planstartdate != null && planenddate == null) // 开始日期不为空，完成日期为空
        {
            // The long cast drops any fractional seconds. With a 0 duration, the derived date
            // equals the known one.
            planenddate = DateUtil.addSecond(planstartdate,(long)seconds);
        }else if(planstartdate == null && planenddate != null) // 开始日期为空，完成日期不为空
        {
            planstartdate = DateUtil.reduceSecond(planenddate,(long)seconds);
        }else if(planstartdate == null)
        {
            // 获取项目对象
            DynamicObject project = work.getDynamicObject("projectnum");
            Date dayOne = queryDayOneDate(context, project,work.getLong("version_id"));
            Date planstarttime = project.getDate("expstartdate");
            if(dayOne != null){
                planstarttime = dayOne;
            }
            if(planstarttime != null){
                planstartdate = new Date(planstarttime.getTime());
                planenddate = DateUtil.addSecond(planstartdate,(long)seconds);
            }
        }
        if(planstartdate != null){
            ganttTaskModel.setStartDate(planstartdate.getTime());
        }
        if(planenddate != null){
            ganttTaskModel.setEndDate(planenddate.getTime());
        }

    }

    public static Date queryDayOneDate(GanttBuildContext context, DynamicObject project,Long versionId){
        // containsKey tests only for the key, so a cached null is also returned and the query is
        // not repeated.
        if (context.getCustomDataMap().containsKey("firday")){
            return (Date) context.getCustomDataMap().get("firday");
        }
        String billFormId = context.getBillFormId();
        // Form ids containing "release" query with version 0 instead of the task's version_id.
        if(billFormId.contains("release")){
            versionId = 0L;
        }

        Date planDate = PmtsTaskValueHelper.queryDayOneDate(project.getLong("id"),versionId);
        context.getCustomDataMap().put("firday",planDate);
        return planDate;
    }

//    实际横道
    private static void setActualCross(DynamicObject work, GanttTaskModel ganttTaskModel)
    {
        String executestatus = work.getString("executestatus");
        Long actualstartdate = getLongTime(work,"actualstartdate");
        Long actualenddate = getLongTime(work,"actualenddate");
        Long actualdate = getLongTime(work, "actualdate");
        // Status "2": the bar ends at actualdate, or at the current time when that is null, and
        // the start may be null. Statuses other than "2" and "4" leave the model unchanged.
        if(StringUtils.equals("2",executestatus))// 执行中
        {
            ganttTaskModel.setStartDate(actualstartdate);
            Long currentTime = System.currentTimeMillis();
            ganttTaskModel.setEndDate(actualdate == null ? currentTime : actualdate);

        }else if(StringUtils.equals("4",executestatus)) // 已完成
        {
            ganttTaskModel.setStartDate(actualstartdate);
            ganttTaskModel.setEndDate(actualenddate);
            ganttTaskModel.setAdjustable(false);// 不允许调整
        }

    }

//    仍要执行横道
    private static void setStillNeedCross(DynamicObject work, GanttTaskModel ganttTaskModel)
    {
        // Prefers the nfirst start/end pair and falls back to the nlast pair; the end comes from
        // the same pair and may be null.
        if(work.getDate("nfirststartdate") != null)
        {
            ganttTaskModel.setStartDate(getLongTime(work,"nfirststartdate"));
            ganttTaskModel.setEndDate(getLongTime(work,"nfirstenddate"));
        }else if(work.getDate("nlaststartdate") != null)
        {
            ganttTaskModel.setStartDate(getLongTime(work,"nlaststartdate"));
            ganttTaskModel.setEndDate(getLongTime(work,"nlastenddate"));
        }
    }

//    完成百分比横道
    private static void setPercentCross(DynamicObject work, GanttTaskModel ganttTaskModel, GanttBuildContext context)
    {
        String taskIdStr = ganttTaskModel.getObjId();//甘特图的任务id
        if(!StringUtils.equals(taskIdStr, work.getString("id")))
        {
            return ;
        }
        BigDecimal plantime = work.getBigDecimal("plantime"); // 计划工时
        DynamicObject timeunit = work.getDynamicObject("durationunit");// 工时单位
        double seconds = 0.00;
        if(timeunit != null && StringUtils.equals(timeunit.getString("number"), "40") && plantime != null)// 工时单位为小时
        {
            seconds = plantime.doubleValue() * 60 * 60;
        }else if(timeunit != null && StringUtils.equals(timeunit.getString("number"), "30") && plantime != null) // 工时单位为天
        {
            seconds = plantime.doubleValue() * 24 * 60 * 60;
        }
        ganttTaskModel.setShowPercent(true);//是否显示任务百分比
        ganttTaskModel.setLeftDrag(false);//是否启用左端拖动
        String executestatus = work.getString("executestatus");
        BigDecimal finishpercent = work.getBigDecimal("finishpercent");//完成百分比
        Date planstartdate = work.getDate("planstartdate"); // 计划开始日期
        Date planenddate = work.getDate("planenddate"); // 计划完成日期
        // A bar is drawn only when both plan dates exist and the percent is non-zero; otherwise
        // start and end are set to 0.
        if(planstartdate != null && planenddate != null && finishpercent.compareTo(BigDecimal.ZERO) != 0)
        {
            ganttTaskModel.setStartDate(planstartdate.getTime());
            if(StringUtils.equals("4",executestatus)) // 已完成
            {
                ganttTaskModel.setEndDate(planenddate.getTime());
                ganttTaskModel.setAdjustable(false);// 不调整操作
            }else{
                // The end is the plan start plus duration × percent/100, so it is based on
                // plantime rather than the span of the dates. Example: 8 hours at 25 gives 28800 ×
                // 0.25 = 7200 s, so the bar ends 2 h after the plan start.
                finishpercent = finishpercent.divide(new BigDecimal(100));
                Date endDate = DateUtil.addSecond(planstartdate, (long)(seconds * finishpercent.doubleValue()));
                ganttTaskModel.setEndDate(endDate.getTime());
            }
            // The full planned span in milliseconds is recorded separately from the drawn end.
            ganttTaskModel.setPlanDateTimeStamp(planenddate.getTime()-planstartdate.getTime());

        }else{
            ganttTaskModel.setStartDate(0L);
            ganttTaskModel.setEndDate(0L);
        }
        // A stored percent of 100 locks dragging and adjusting. The stored value is compared,
        // because only the not-completed branch with plan dates has divided it by 100.
        if(work.getBigDecimal("finishpercent").compareTo(new BigDecimal(100)) == 0 )
        {
            ganttTaskModel.setAdjustable(false);
            ganttTaskModel.setDraggable(false);
        }
        // 根据百分比显示参数设置横道中的文字
        Boolean showPercentValue = context.getSchemModel().getShowPercentValue();
        // When the scheme turns off percent values, the bar's inner text is cleared.
        if(!showPercentValue)
        {
            ganttTaskModel.setInnerDesc(null);
        }
    }

    private static Long getLongTime(DynamicObject object,String name)
    {
        Date date = object.getDate(name);
        if(date == null)
            return null;
        return date.getTime();
    }
}
