/*
 * Applies a drag of a bar on the project task Gantt list to the stored task, then fills a log
 * model describing the move. updateTaskData reads the drag payload and loads the task. It
 * recomputes the bar's end from the task's duration on the project calendar and checks the result
 * against the WBS window, the calendar range and the other segments. It then moves the task to its
 * new group, renumbers its siblings through setOrdrNo or updateOrderNoByGroup, and writes dates
 * and derived fields through toUpdateDelayed. Page state comes from the page cache, the big object
 * cache and the Gantt filter. Sibling renumbering is written at once, while the dragged task is
 * saved last.
 */
package kd.pmc.pmts.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.pmts.common.model.ProjectCalInfo;
import kd.pmc.pmts.common.util.DateCalUtils;
import kd.pmc.pmts.common.util.FiledSetUtil;

public class DragPmtsTaskHelper {

    /**
     * Keys read from the command's JSON argument string. ITEM holds the serialized task model,
     * TARGETGANTTTYPE the kind of area the bar was dropped on, and TARGETGROUPID the drop row id
     * prefixed with the page's request id.
     */
    private static String ITEM = "item";
    private static String TARGETGANTTTYPE = "targetGanttType";
    private static String TARGETGROUPID = "targetGroupId";
    /**
     * An order number of 0 is treated as unassigned. setOrdrNo renumbers the whole group when
     * either task holds it, and updateOrderNoByGroup then places the moved task right after the
     * target instead of at the target's number.
     */
    public static final Integer MAX_ORDERNO = 0;

    /**
     * 获取配置中任务的上级实体标识
     */
    private static String getTaskUpEntityNumber(DynamicObject mGanttSourceObj, String taskEntityIds, String dataModeType) {
        // Only the entry whose id, as a string, equals dataModeType is searched, and the first
        // relation whose task entity matches wins. The result is null when nothing matches, and
        // that null is then passed on to GanttCommandUtils.getQueryField.
        DynamicObjectCollection col = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        for (DynamicObject dynamicObject : col) {
            String viewStr = Long.toString(dynamicObject.getLong("id"));
            if (StringUtils.equals(dataModeType, viewStr)) {
                DynamicObjectCollection relationColl = dynamicObject.getDynamicObjectCollection("entityrelation");
                for (DynamicObject relation : relationColl) {
                    String relationNumber = relation.getString("rentity.number");
                    if (StringUtils.equals(relationNumber, taskEntityIds)) {
                        return relation.getString("ruplevelentity.number");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null on every path. All validation errors are thrown before anything is written,
     * except the segment id check in isLastSubCross, which runs after sibling order numbers may
     * already have been updated. If no sibling filter can be built, the method returns early:
     * nothing is saved, and the log model has only the business object and bill number.
     */
    public static String updateTaskData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
        String args = ctx.geteArgs();
        JSONObject jsonObj = JSON.parseObject(args);

        GanttTaskModel taskModel = JSON.parseObject(jsonObj.getString(ITEM), GanttTaskModel.class);
        String targetGroupId = jsonObj.getString(TARGETGROUPID);
        String targetEntityFlag = jsonObj.getString("targetEntityFlag");
        String groupToField = null;
        String starttimeToField = taskModel.getStarttimeToField();
        String endtimeToField = taskModel.getEndtimeToField();

        ListView view = (ListView) ctx.getView();
        String metaKey = view.getListModel().getEntityId();
        // The task is loaded from the list's own entity, so metaKey is not always pmts_task; the
        // WBS check and the later pmts_task comparisons depend on it.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(
                Long.parseLong(taskModel.getObjId()), metaKey);
        // The project's calendar and creating org drive every calendar calculation below,
        // including those in toUpdateDelayed, which repeats this query.
        DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project", "pjcale,createorg", new QFilter[]{new QFilter("id", "=", dynObj.getLong("projectnum.id"))});
        long calendarId = projectDyn.getLong("pjcale");
        ProjectCalInfo calInfo = new ProjectCalInfo();
        calInfo.setCalendarId(calendarId);
        calInfo.setCreateOrgId(projectDyn.getLong("createorg"));

        // Only plan bars of tasks are snapped, and only when the user's page settings exclude
        // non-working days and the work date type of the start is "3" or "4"; the empty branch
        // leaves every other bar as dragged.
        if (!GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj())
                || !GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())) {
            // 不处理
        } else {
            GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) ctx.getView());
            if (pageShowSet.getExclusionDay()) {
                String startDateType = CalendarHelper.getWorkDateType(calInfo.getCreateOrgId(), "A", "C", calendarId, new Date(taskModel.getStartDate()));
                if (StringUtils.equals(startDateType, "4") || StringUtils.equals(startDateType, "3")) {
                    // 非工作日取日历的下一个工作时间
                    taskModel.setStartDate(DateCalUtils.getFirstWorkDate(new Date(taskModel.getStartDate()), calendarId, calInfo.getCreateOrgId()).getTime());
                }
            }
        }

        if (GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())
                || GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())
        ) {
            // The bar keeps its duration while its start moves. Actual bars use actualtime and
            // plan bars use plantime. Segmented plan bars use the last segment's subplantime, or
            // actualtime when the task has no segments. The end is recomputed on the project
            // calendar from the start, which may have been snapped.
            BigDecimal planTime = dynObj.getBigDecimal("actualtime");
            if (GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())) {
                if (taskModel.isSubcross()) {
                    DynamicObjectCollection dynamicObjects = dynObj.getDynamicObjectCollection("subsectionentry");
                    if (!dynamicObjects.isEmpty()) {
                        DynamicObject lastSubCross = dynamicObjects.get(dynamicObjects.size() - 1);
                        planTime = lastSubCross.getBigDecimal("subplantime");
                    }
                } else {
                    planTime = dynObj.getBigDecimal("plantime");
                }
            }
            Date date = DateCalUtils.calEndTimeByCalendar(new Date(taskModel.getStartDate()), planTime, null, calendarId, projectDyn.getLong("createorg"));
            // When the calendar calculation gives null, the end date sent with the drag payload is
            // kept.
            if (date != null) {
                taskModel.setEndDate(date.getTime());
            }

            //项目任务
            if (GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())
                    && StringUtils.equals(metaKey, "pmts_task")) {
                DynamicObject wbs = dynObj.getDynamicObject("wbs");
                if (wbs != null) {
                    Date planStartDate = wbs.getDate("planstartdate");
                    Date planEndDate = wbs.getDate("planenddate");

                    DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{new QFilter("number", "=", "pmts")});
                    // The pmts app parameter is read at the root org, and only a Boolean true
                    // turns the WBS window check on. The check is skipped when either WBS date or
                    // the computed end is missing.
                    Object strictControlTaskTime = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), "strictcontroltasktime");
                    if ((strictControlTaskTime instanceof Boolean) && (Boolean) strictControlTaskTime) {
                        if (Objects.nonNull(planStartDate) && Objects.nonNull(planEndDate) && Objects.nonNull(date)) {
                            // Both bounds are inclusive. A start equal to the WBS start, or an end
                            // equal to the WBS end, passes.
                            if (new Date(taskModel.getStartDate()).before(planStartDate) || date.after(planEndDate)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                throw new KDBizException(String.format(ResManager.loadKDString("项目任务的起止时间必须包含在WBS的起止时间内(%1$s~%2$s)。",  "DragPmtsTaskHelper_14", "mmc-fmm-business", new Object[0]), sdf.format(planStartDate), sdf.format(planEndDate)));
                            }
                        }
                    }
                }

            }

            // The start is checked first, so only one error is raised, and the end is checked only
            // when the start lies inside the range. Both calendar bounds are inclusive. A missing
            // calendar row or a missing bound skips the check.
            DynamicObject calendarObj = QueryServiceHelper.queryOne("mpdm_calendar", "startdate, enddate", new QFilter[]{new QFilter("id", "=", calendarId)});
            if (calendarObj != null) {
                Date startDate = calendarObj.getDate("startdate");
                Date endDate = calendarObj.getDate("enddate");
                if (startDate != null && endDate != null) {
                    if (startDate.getTime() > taskModel.getStartDate()
                            || endDate.getTime() < taskModel.getStartDate()) {
                        String timeStr = ResManager.loadKDString("计划开始时间",  "DragPmtsTaskHelper_10", "mmc-fmm-business", new Object[0]);
                        if (GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())) {
                            timeStr = ResManager.loadKDString("实际开始时间",  "DragPmtsTaskHelper_11", "mmc-fmm-business", new Object[0]);
                        }
                        throw new KDBizException(ResManager.loadKDString("“%s”超出日历范围。",  "DragPmtsTaskHelper_9", "mmc-fmm-business", new Object[]{timeStr}));
                    } else if (startDate.getTime() > taskModel.getEndDate()
                            || endDate.getTime() < taskModel.getEndDate()) {
                        String timeStr = ResManager.loadKDString("计划完成时间",  "DragPmtsTaskHelper_12", "mmc-fmm-business", new Object[0]);
                        if (GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())) {
                            timeStr = ResManager.loadKDString("实际完成时间",  "DragPmtsTaskHelper_13", "mmc-fmm-business", new Object[0]);
                        }
                        throw new KDBizException(ResManager.loadKDString("“%s”超出日历范围。",  "DragPmtsTaskHelper_9", "mmc-fmm-business", new Object[]{timeStr}));
                    }
                }
            }
        }

        // When the right-hand bar of a segmented task is dragged, any other segment that ends
        // after the new start rejects the drag. Every other segment is compared, and each one must
        // have an end date.
        if (taskModel.isSubcross()) {
            //多分段面板的时候才论拨
            DynamicObjectCollection subsectionentry = dynObj.getDynamicObjectCollection("subsectionentry");
            for (DynamicObject object : subsectionentry) {
                if (!StringUtils.equals(object.getString("id"), taskModel.getTaskSubEntryId())
                        && taskModel.isRightLine()
                        && !taskModel.isLeftLine()//判断拨动的是否是右边横道。
                ) {
                    if (object.getDate("subsubplanenddate").getTime() > taskModel.getStartDate()) {
                        throw new KDBizException(ResManager.loadKDString("两个分段横道不可重叠。",  "DragPmtsTaskHelper_1", "mmc-fmm-business", new Object[0]));
                    }
                }
            }
        }

        // The log takes the bill number and metaKey of the dragged task, not of the drop target.
        String number = GanttCommandUtils.getBillNo(dynObj);
        ganttLogModel.setBusinessObj(taskModel.getMetaKey());
        ganttLogModel.setBillNo(number);

        // Shared page state is only read here: the row list is held in the big object cache under
        // the page id, and the request id and task entity ids are held in the page cache.
        List<GanttRowDataModel> planDataList = (List<GanttRowDataModel>) GanttBigObjectCache.get(ctx.getView().getPageId(), "dataList");
        String requestId = ctx.getPageCache().get("requestId");
        String taskEntityIds = ctx.getPageCache().get("taskEntityIds");
        // 下游实体标识
        String groupId = targetGroupId;
        // The drop row id is the request id followed by the object id, so stripping the prefix
        // gives the raw id. For example, requestId "r1" and targetGroupId "r1105" give "105".
        String taskObjId = groupId.substring(requestId.length());
        DynamicObject targetDynObj = null; // 目标任务对象
        groupId = taskObjId;
        // For a drop on a page data row, groupId is replaced by the first resource id
        // GanttCommandUtils finds for that row. taskObjId still names the row itself, which is
        // loaded as the target task when it is a task; a bar dropped on its own row is its own
        // target, so no stale copy of it is saved after it.
        if (jsonObj.getString(TARGETGANTTTYPE).equals("pageData")) {
            groupId = GanttCommandUtils.getFirstResourceId(planDataList, taskEntityIds, groupId);
            if (StringUtils.equals(targetEntityFlag, "pmts_task")) {
                targetDynObj = StringUtils.equals(taskObjId, dynObj.getString("id")) ? dynObj : BusinessDataServiceHelper.loadSingle(taskObjId, metaKey);
            }
        }
        DynamicObject groupObj = null;
        // On a drop onto a task, the group entity first comes from the view scheme's relation
        // config. When the target task is known, its own parent decides instead: no WBS means
        // project level, and wbs otherwise. Without a target task, groupToField stays null and the
        // no-group branch further down handles placement.
        if (StringUtils.equals(targetEntityFlag, "pmts_task")) {// 拖动到最低层的任务
            DynamicObject mGanttSourceObj = (DynamicObject) GanttBigObjectCache.get(ctx.getView().getPageId(), "datasource");
            String currentEntity = ctx.getPageCache().get("viewSchemEntity");
            //任务上层实体标识
            String taskUpEntityNumber = getTaskUpEntityNumber(mGanttSourceObj, taskEntityIds, currentEntity);
            if (targetDynObj != null) {
                if (targetDynObj.get("wbs") == null) {
                    taskUpEntityNumber = "pmpd_project";
                    groupToField = "projectnum";
                } else {
                    groupToField = "wbs";
                }
            }
            String queryField = GanttCommandUtils.getQueryField(taskUpEntityNumber);
            // 下游分组对象
            if (StringUtils.isNotBlank(groupId) && !StringUtils.equals(groupId, "0")) {
                groupObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(groupId), taskUpEntityNumber, queryField);
            }
        } else if (StringUtils.isNotBlank(targetEntityFlag)) {
            // On a drop onto a group row, a pmts_wbs row sets wbs and any other flag sets
            // projectnum.
            String queryField = GanttCommandUtils.getQueryField(targetEntityFlag);
            // 下游分组对象
            groupObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(groupId), targetEntityFlag, queryField);
            groupToField = StringUtils.equals(targetEntityFlag, "pmts_wbs") ? "wbs" : "projectnum";
        }

        StringBuilder beforeContent = new StringBuilder(ResManager.loadKDString("所属资源名称：",  "DragPmtsTaskHelper_2", "mmc-fmm-business", new Object[0]));
        StringBuilder afterContent = new StringBuilder(ResManager.loadKDString("所属资源名称：",  "DragPmtsTaskHelper_2", "mmc-fmm-business", new Object[0]));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        String cammandName = "";
        // The log calls the move up/down only when the task already has a value under groupToField
        // and the target group's id differs from it; a missing target group counts as id 0. Every
        // other drag is logged as left/right with times only.
        DynamicObject up = StringUtils.isNotBlank(groupToField) ? dynObj.getDynamicObject(groupToField) : null;
        if (up != null && getIdJundeNull(groupObj) != getIdJundeNull(up)) {
            beforeContent.append(up == null ? " " : GanttCommandUtils.getBillName(up));
            beforeContent.append(String.format(ResManager.loadKDString("%s开始时间：", "DragPmtsTaskHelper_5", "mmc-fmm-business", new Object[0]), ", "));
            afterContent.append(groupObj == null ? " " : GanttCommandUtils.getBillName(groupObj));
            afterContent.append(String.format(ResManager.loadKDString("%s开始时间：", "DragPmtsTaskHelper_5", "mmc-fmm-business", new Object[0]), ", "));
            cammandName =  ResManager.loadKDString("上下移动", "DragPmtsTaskHelper_6", "mmc-fmm-business", new Object[0]);
        } else {
            beforeContent.setLength(0);
            beforeContent.append(ResManager.loadKDString("开始时间：", "DragPmtsTaskHelper_3", "mmc-fmm-business", new Object[0]));
            afterContent.setLength(0);
            afterContent.append(ResManager.loadKDString("开始时间：", "DragPmtsTaskHelper_3", "mmc-fmm-business", new Object[0]));
            cammandName = ResManager.loadKDString("左右移动", "DragPmtsTaskHelper_4", "mmc-fmm-business", new Object[0]);
        }

        // The before-times are read here, before the new dates are written further down; a missing
        // value is logged as "_".
        Date beforeStartTime = dynObj.getDate(starttimeToField);
        beforeContent.append(Objects.isNull(beforeStartTime) ? "_" : sdf.format(beforeStartTime));
        beforeContent.append(String.format(ResManager.loadKDString("%s结束时间：",  "DragPmtsTaskHelper_7", "mmc-fmm-business", new Object[0]), ", "));
        Date beforeEndTime = dynObj.getDate(endtimeToField);
        beforeContent.append(Objects.isNull(beforeEndTime) ? "_" : sdf.format(beforeEndTime));

        // The original WBS is captured before reassignment, so the ordering below compares the old
        // group with the target's group.
        DynamicObject dynObjWbs = dynObj.getDynamicObject("wbs");
        // Moving to project level clears wbs instead of setting projectnum; any other group field
        // is set to groupId as an id.
        if (StringUtils.equals(groupToField, "projectnum")) {
            dynObj.set("wbs", null);
        } else if (StringUtils.isNotBlank(groupToField)) {
            dynObj.set(groupToField, groupId);
        }

        DynamicObject[] saveObjects = null;
        if (StringUtils.isNotBlank(groupToField)) {
            // 任务排序
            if (targetDynObj != null) {
                int targetOrderno = targetDynObj.getInt("orderno");
                int orderno = dynObj.getInt("orderno");
                DynamicObject targetDynObjWbs = targetDynObj.getDynamicObject("wbs");
                // There are four cases. With the same WBS, the task is reordered within that
                // group. With a different WBS, or WBS on one side only, it is inserted into the
                // target's group, where a null WBS id means the project-level tasks. When neither
                // has a WBS, it is reordered within the project-level group. The target task is
                // saved too after setOrdrNo, which can change its order number; updateOrderNoByGroup
                // has already written the target's group, so a stale target is not saved over it.
                if (dynObjWbs != null && targetDynObjWbs != null) {
                    if (dynObjWbs.getString("id").equals(targetDynObjWbs.getString("id"))) {
                        setOrdrNo(targetOrderno, orderno, dynObjWbs, targetDynObj, dynObj, ctx);
                    } else {
                        updateOrderNoByGroup(targetOrderno, getProjectId(ctx), targetDynObjWbs.getLong("id"), targetDynObj.getLong("id"), dynObj);
                    }
                } else if (dynObjWbs != null && targetDynObjWbs == null) {
                    updateOrderNoByGroup(targetOrderno, getProjectId(ctx), null, targetDynObj.getLong("id"), dynObj);
                } else if (dynObjWbs == null && targetDynObjWbs != null) {
                    updateOrderNoByGroup(targetOrderno, getProjectId(ctx), targetDynObjWbs.getLong("id"), targetDynObj.getLong("id"), dynObj);
                } else if (dynObjWbs == null && targetDynObjWbs == null) {
                    setOrdrNo(targetOrderno, orderno, null, targetDynObj, dynObj, ctx);
                }
                saveObjects = getIdJundeNull(dynObjWbs) == getIdJundeNull(targetDynObjWbs) ? new DynamicObject[]{dynObj, targetDynObj} : new DynamicObject[]{dynObj};
            } else {
                // After a drop on a group row, the siblings are renumbered from 2 in their current
                // order and the dragged task takes 1, so it moves to the top. For example, order
                // numbers 1, 4, 7 become 2, 3, 4. A WBS group whose object was not loaded leaves
                // the filter list null.
                List<QFilter> qFilterList = null;
                if (StringUtils.equals(groupToField, "projectnum")) {
                    qFilterList = getQFilters(getProjectId(ctx), null);
                } else if (StringUtils.equals(groupToField, "wbs") && groupObj != null) {
                    qFilterList = getQFilters(getProjectId(ctx), groupObj.getLong("id"));
                }
                if (qFilterList == null) return null;
                DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
                if (taskObjets != null && taskObjets.length > 0) {
                    for (int i = 0; i < taskObjets.length; i++) {
                        DynamicObject taskObjet = taskObjets[i];
                        taskObjet.set("orderno", i + 2);
                    }
                    SaveServiceHelper.update(taskObjets);
                }

                dynObj.set("orderno", 1);
                saveObjects = new DynamicObject[]{dynObj};
            }

        } else {// 未指定分组时，挂到最后一行所属的分组下
            // With no group, the task is placed under the last visible row's group, so the row
            // list must not be empty. A WBS last row makes the task first under that WBS. A task
            // last row puts it under the same parent, numbered just past that task. When the last
            // row is the dragged task itself, only the dates change.
            GanttRowDataModel lastrow = planDataList.get(planDataList.size() - 1);
            if (StringUtils.equals(lastrow.getEntityFlag(), "pmts_wbs")) {
                dynObj.set("orderno", 1);
                dynObj.set("wbs", lastrow.getObjId());
            } else if (StringUtils.equals(lastrow.getEntityFlag(), "pmts_task")) {
                if (!StringUtils.equals(lastrow.getObjId(), dynObj.getString("id"))) {
                    List<GanttRowDataModel> plist = planDataList.stream()
                                                                .filter(x -> StringUtils.equals(lastrow.getParentObjId(), x.getObjId()))
                                                                .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(plist)) {
                        GanttRowDataModel parentData = plist.get(0);
                        if (StringUtils.equals(parentData.getEntityFlag(), "pmpd_project")) {
                            dynObj.set("projectnum", parentData.getObjId());
                            dynObj.set("wbs", null);
                        } else {
                            dynObj.set("wbs", parentData.getObjId());
                        }
                        // The order number is read from the stored last task, not from the row
                        // model, and siblings are not shifted. For example, a last task with
                        // orderno 6 gives the dragged task 7.
                        DynamicObject lastObject = QueryServiceHelper.queryOne("pmts_task", "orderno", new QFilter[]{new QFilter("id", "=", Long.parseLong(lastrow.getObjId()))});
                        dynObj.set("orderno", lastObject.getInt("orderno") + 1);
                    }
                }
            }
            saveObjects = new DynamicObject[]{dynObj};
        }

        // Dates and derived values are written only for plain bars, or when the dragged segment is
        // the last one; isLastSubCross writes that segment's dates itself. Passing 0L as the start
        // timestamp makes toUpdateDelayed return early for actual-bar drags.
        if (!taskModel.isSubcross() || isLastSubCross(taskModel, dynObj)) {
            if (!taskModel.isSubcross()) {
                dynObj.set(starttimeToField, new Timestamp(taskModel.getStartDate()));
                dynObj.set(endtimeToField, new Timestamp(taskModel.getEndDate()));
            }
            toUpdateDelayed(dynObj, taskModel, ctx, 0L, 0L);
        }

        // 拖动计划横道后按计划时间更新任务
        if (GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj()) && GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())) {
            // This runs after the dates and plantime are set, because it works on the updated
            // object.
            ResourceDateChangeHelper.changeTaskByPlanDate(dynObj);
        }

        // The after-times come from the drag model, which may have been snapped or recomputed, not
        // from the saved fields.
        afterContent.append(sdf.format(new Date(taskModel.getStartDate())));
        afterContent.append(String.format(ResManager.loadKDString("%s结束时间：",  "DragPmtsTaskHelper_7", "mmc-fmm-business", new Object[0]), ", "));
        afterContent.append(sdf.format(new Date(taskModel.getEndDate())));

        // Sibling renumbering was already written through update calls, so a failure here leaves
        // those changes in place.
        SaveServiceHelper.save(saveObjects);
        ganttLogModel.setBeforeContent(beforeContent.toString());
        ganttLogModel.setAfterContent(afterContent.toString());
        ganttLogModel.setName(cammandName);
        return null;
    }

    /**
     * taskId must split into exactly four parts on "_", and the fourth is the segment entry id;
     * for example, "a_b_c_42" selects entry "42". The method returns true and writes the new start
     * and end only when that entry is the last in the collection. A match on an earlier segment,
     * or no match, returns false and changes nothing.
     */
    private static boolean isLastSubCross(GanttTaskModel taskModel, DynamicObject dynObj) {
        if (taskModel.isSubcross()) {
            // 多分段面板的时候才论拨
            DynamicObjectCollection dynamicObjects = dynObj.getDynamicObjectCollection("subsectionentry");
            String[] ids = taskModel.getTaskId().split("_");
            if (ids == null || ids.length != 4)
                throw new KDBizException(ResManager.loadKDString("横道数据存在问题。",  "DragPmtsTaskHelper_8", "mmc-fmm-business", new Object[0]));
            int size = dynamicObjects.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                if (StringUtils.equals(dynamicObject.getString("id"), ids[3])
                        && i == size - 1//只拨动最后一段分段才可以。
                ) {
                    dynamicObject.set("subplanstartdate", new Timestamp(taskModel.getStartDate()));
                    dynamicObject.set("subsubplanenddate", new Timestamp(taskModel.getEndDate()));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * planTime is the working period between the new start and end on the project's calendar. Task
     * plan drags and landmark drags rewrite plantime (except for segmented bars), set the abnormal
     * flag and update linked tasks. Task actual drags recompute progress only when startTimestamp
     * is non-zero, and updateTaskData always passes 0.
     */
    public static void toUpdateDelayed(DynamicObject dynObj, GanttTaskModel taskModel, GanttCommandContext ctx, long startTimestamp, long endTimestamp) {
        DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project", "pjcale,createorg", new QFilter[]{new QFilter("id", "=", dynObj.getLong("projectnum.id"))});
        long calendarId = projectDyn.getLong("pjcale");
        BigDecimal planTime = DateCalUtils.calPeriondByCalendar(new Date(taskModel.getStartDate()), new Date(taskModel.getEndDate()), null, calendarId, projectDyn.getLong("createorg"));
        if ((GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj()) && GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType())) || StringUtils.equals(taskModel.getCrossObj(), GanttCrossObjectEnum.LANDMARKS.getValue())) {
            if (!taskModel.isSubcross()) {
                dynObj.set("plantime", planTime);
            }

            // The task is flagged abnormal when the stage check returns entries for its project
            // stages and plan window.
            Map<Long, String> map = getTaskProjectStageMsg(dynObj, ctx);
            dynObj.set("abnormal", !CollectionUtils.isEmpty(map));

            DynamicObjectCollection postpositiontaskentry = dynObj.getDynamicObjectCollection("postpositiontaskentry");
            DynamicObjectCollection prepositiontaskentry = dynObj.getDynamicObjectCollection("prepositiontaskentry");
            //前置任务，设置过关联关系的任务
            if (prepositiontaskentry != null && prepositiontaskentry.size() > 0) {
                PmtsTaskValueHelper.setTaskCollection(prepositiontaskentry, dynObj);
            }
            //后置任务，根据任务前置修改后置任务的值
            if (postpositiontaskentry != null && postpositiontaskentry.size() > 0) {
                SimpleTaskCaculateHelper.caculateNewTask(dynObj);
            }
        } else if (GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj()) && GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())) {

            if (startTimestamp == 0L) { //无实际开始时间
                return;
            }
            // 有实际开始时间 进度等于 实际工时 除 计划工时
            BigDecimal plantime = dynObj.getBigDecimal("plantime");
            // Progress is the bar's working period divided by the stored plantime, to 4 decimal
            // places rounded half-up. For example, a period of 3 over a plantime of
            // 4 gives 0.7500, so finishpercent is 75.0000. plantime must be non-null and non-zero
            // here.
            BigDecimal result = planTime.divide(plantime, 4, BigDecimal.ROUND_HALF_UP);
            if (result.compareTo(BigDecimal.ONE) < 0) {
                dynObj.set("finishpercent", result.multiply(new BigDecimal(100)));
                Date date = DateCalUtils.calEndTimeByCalendar(dynObj.getDate("actualstartdate"), planTime, null, calendarId, projectDyn.getLong("createorg"));
                if (date != null) {
                    dynObj.set("actualdate", date);
                }
            } else {
                // A ratio of 1 or more is capped at 99 percent, and the actual date is taken at
                // 99% of plantime; for example, a plantime of 10 gives 9.90.
                dynObj.set("finishpercent", 99);
                //设置为计算时间的99%
                Date date = DateCalUtils.calEndTimeByCalendar(dynObj.getDate("actualstartdate"), plantime.multiply(new BigDecimal("0.99")), null, calendarId, projectDyn.getLong("createorg"));
                if (date != null) {
                    dynObj.set("actualdate", date);
                }
            }

        }

    }

    /**
     * Builds a one-element list holding the task id, its set of stage ids and its plan dates, and
     * asks TaskSaveStageServiceHelper about it for the project in the page filter. The plan dates
     * are read from dynObj, so they must be written before this is called. Returns null when the
     * page has no project filter.
     */
    private static Map<Long, String> getTaskProjectStageMsg(DynamicObject dynObj, GanttCommandContext ctx) {
        List<Map<String, Object>> taskList = new ArrayList<>(1);
        Map<String, Object> task = new HashMap<>(3);
        Set<Long> projectStageIds = new HashSet<>(8);
        DynamicObjectCollection col = dynObj.getDynamicObjectCollection("projectstage");
        col.forEach(obj -> projectStageIds.add(obj.getLong("fbasedataid_id")));
        task.put("id", dynObj.getLong("id"));
        task.put("projectstage", projectStageIds);
        task.put("planstartdate", dynObj.getDate("planstartdate"));
        task.put("planenddate", dynObj.getDate("planenddate"));
        taskList.add(task);
        Object projectObject = GanttUtils.getFilterValue("projectnum.id", ctx.getView().getPageId());
        if (projectObject != null) {
            Long projectnumId = Long.parseLong(projectObject.toString());
            return TaskSaveStageServiceHelper.getTaskProjectStageMsg(projectnumId, taskList);
        }
        return null;
    }

    /**
     * The group is the dragged task's original WBS, or project level when that is null. When
     * either order number is 0, the whole group is renumbered 1..n in stored order and the two
     * tasks swap their new positions. For example, with A, B, C all at 0, dragging C onto A gives
     * A 3 and C 1.
     */
    private static void setOrdrNo(int targetOrderno, int orderno, DynamicObject dynObjWbs, DynamicObject targetDynObj, DynamicObject dynObj, GanttCommandContext ctx) {
        List<QFilter> qFilterList = getQFilters(getProjectId(ctx), dynObjWbs == null ? null : dynObjWbs.getLong("id"));
        if (targetOrderno == MAX_ORDERNO || orderno == MAX_ORDERNO) {//拖到上级节点或处置拖动时分组。改变上下级orderno
            DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
            for (int i = 0; i < taskObjets.length; i++) {
                DynamicObject taskObjet = taskObjets[i];
                int num = i + 1;
                taskObjet.set("orderno", num);
                if (taskObjet.getString("id").equals(targetDynObj.getString("id"))) {
                    targetOrderno = num;
                }
                if (taskObjet.getString("id").equals(dynObj.getString("id"))) {
                    orderno = num;
                }
            }
            SaveServiceHelper.update(taskObjets);
            dynObj.set("orderno", targetOrderno);
            targetDynObj.set("orderno", orderno);
        } else {
            // When the tasks are more than one apart, the tasks between them shift by one toward
            // the old slot and the dragged task takes the target's number. For example, dragging 2
            // onto 5 moves 3, 4, 5 to 2, 3, 4 and gives the dragged task 5. Adjacent or equal
            // numbers simply swap. The target object takes its shifted number too, because it is
            // saved again after this.
            if (Math.abs(targetOrderno - orderno) > 1) {
                if (targetOrderno > orderno) {
                    QFilter orderNoFilter = new QFilter("orderno", ">", orderno);
                    orderNoFilter.and("orderno", "<=", targetOrderno);
                    qFilterList.add(orderNoFilter);
                    setOrderNoByGroup(qFilterList, -1);
                    targetDynObj.set("orderno", targetOrderno - 1);
                } else if (targetOrderno < orderno) {
                    QFilter orderNoFilter = new QFilter("orderno", ">=", targetOrderno);
                    orderNoFilter.and("orderno", "<", orderno);
                    qFilterList.add(orderNoFilter);
                    setOrderNoByGroup(qFilterList, +1);
                    targetDynObj.set("orderno", targetOrderno + 1);
                }
            } else {
                targetDynObj.set("orderno", orderno);
            }
            dynObj.set("orderno", targetOrderno);
        }
    }

    /**
     * Adds num to the order number of every matching task and writes them at once. For example,
     * num -1 turns 3, 4, 5 into 2, 3, 4.
     */
    private static void setOrderNoByGroup(List<QFilter> qFilterList, int num) {
        DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
        for (DynamicObject taskObjet : taskObjets) {
            taskObjet.set("orderno", taskObjet.getInt("orderno") + num);
        }
        SaveServiceHelper.update(taskObjets);
    }

    /**
     * Returns the project id from the page's Gantt filter, or null when there is no filter; a
     * non-numeric value makes parseLong throw.
     */
    private static Long getProjectId(GanttCommandContext ctx) {
        Long projectId = null;
        Object projectObject = GanttUtils.getFilterValue("projectnum.id", ctx.getView().getPageId());
        if (projectObject != null) {
            projectId = Long.parseLong(projectObject.toString());
        }
        return projectId;
    }

    /**
     * Returns a mutable list so callers can append order-number filters. A null wbsId matches
     * tasks whose wbs id is null or 0, and every query is limited to rows whose version id is null
     * or 0.
     */
    public static List<QFilter> getQFilters(Long projectId, Long wbsId) {
        QFilter projectFilter = new QFilter("projectnum.id", "=", projectId);
        QFilter wbsFilter = null;
        if (wbsId == null) {
            wbsFilter = new QFilter("wbs.id", "is null", null);
            wbsFilter.or("wbs.id", "=", 0);
        } else {
            wbsFilter = new QFilter("wbs.id", "=", wbsId);
        }
        QFilter filter = new QFilter("version.id", "is null", null);
        filter.or("version.id", "=", 0);
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(projectFilter);
        qFilterList.add(wbsFilter);
        qFilterList.add(filter);
        return qFilterList;
    }

    /**
     * A non-zero orderno inserts the task at that number in the target group: tasks numbered at or
     * above it move up by one. For example, 3 and 4 become 4 and 5, and the task takes 3. With 0,
     * the group is renumbered and the task goes right after the target: for X, T, Y, Z with target
     * T, the order is X1, T2, task 3, Y4, Z5.
     */
    private static void updateOrderNoByGroup(int orderno, Long projectId, Long wbsId, Long targetTaskId, DynamicObject dynObj) {
        List<QFilter> qFilterList = getQFilters(projectId, wbsId);

        if (orderno != MAX_ORDERNO) {
            QFilter orderNoFilter = new QFilter("orderno", ">=", orderno);
            qFilterList.add(orderNoFilter);
            dynObj.set("orderno", orderno);
        }
        // 目标任务之后的任务依次顺延的序号
        int num = 0;
        DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
        for (int i = 0; i < taskObjets.length; i++) {
            DynamicObject taskObjet = taskObjets[i];
            int position = i + 1;
            if (orderno == MAX_ORDERNO) {//排序放在末尾
                int newOrderno = position;
                if (num > 0) {
                    ++num;
                    newOrderno = num;
                }
                taskObjet.set("orderno", newOrderno);
                if (targetTaskId == taskObjet.getLong("id")) {
                    num = position + 1;
                    dynObj.set("orderno", num);
                }
            } else {
                taskObjet.set("orderno", taskObjet.getInt("orderno") + 1);
            }
        }
        SaveServiceHelper.update(taskObjets);
    }

    /**
     * Returns 0 for a missing group, so two missing groups compare equal and a missing group
     * differs from any real one.
     */
    private static long getIdJundeNull(DynamicObject groupObj) {
        if (Objects.isNull(groupObj)) return 0L;
        else return groupObj.getLong("id");
    }
}
