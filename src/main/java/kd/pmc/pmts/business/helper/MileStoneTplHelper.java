/*
 * Builds a project's plan from a milestone template: each selected template entry becomes a
 * milestone, WBS node or task record. importTplDatas pre-allocates one new id per entry so records
 * can point at each other before they exist, and computes dates from the template with the project
 * calendar. It then creates records in entry order through createMileStone, createWbs and
 * createTask, saving each one at once. Afterwards it batch-saves the records and pushes the tasks
 * through a conversion rule to build predecessor records. Finally it calls the extension point and
 * assigns order numbers. isImport tells whether a template already produced records for a project.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.param.AppParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.fmm.business.pojo.PeriodOp;
import kd.pmc.pmpd.common.util.MileStoneTplUtils;
import kd.pmc.pmpd.common.util.TimeResult;
import kd.pmc.pmts.business.event.ImportByModelExtendPlugin;
import kd.pmc.pmts.business.event.iexent.IImportByModelExtendPlugin;
import kd.pmc.pmts.common.util.BindOrderUtils;

public class MileStoneTplHelper {
    /**
     * Returns true when any WBS or task of the project carries this template id. Both lookups
     * share the same two filters.
     */
    public static boolean isImport(long tplId, long projectId) {
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("projectnum", "=", projectId);
        qFilters[1] = new QFilter("tplid", "=", tplId);
        boolean isImportWbs = QueryServiceHelper.exists("pmts_wbs", qFilters);
        // Both existence queries always run, because each is evaluated before the OR.
        boolean isImportTask = QueryServiceHelper.exists("pmts_task", qFilters);
        return isImportWbs || isImportTask;
    }

    /**
     * 批量生成任务/里程碑、创建wbs
     *
     * @param view
     * @param tplId
     */
    public static void importTplDatas(IFormView view, long tplId, long projectId) {
        // A wbsId of 0 means there is no parent WBS. An empty list means every template entry is
        // imported.
        importTplDatas(view, tplId, projectId, 0L, new ArrayList<>(1));
    }

    /**
     * 批量生成任务/里程碑、创建wbs
     *
     * @param view
     * @param tplId
     */
    public static void importTplDatas(IFormView view, long tplId, long projectId, long wbsId, List<Long> entryIdList) {
        // Both template and project come from the cache. The template's tree entries are walked in
        // their stored order, so parents must precede children for levels and references to
        // resolve.
        final DynamicObject mileStoneTpl = BusinessDataServiceHelper.loadSingleFromCache(tplId, "pmpd_milestonetpl");
        DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "pmpd_project");
        DynamicObjectCollection entryCol = mileStoneTpl.getDynamicObjectCollection("treeentryentity");
        List<DynamicObject> wbsList = new ArrayList<>(8);
        List<DynamicObject> mileStoneList = new ArrayList<>(8);
        List<DynamicObject> taskList = new ArrayList<>(8);

        // The creating org is read from the page cache as text. If it is absent, parseLong throws
        // NumberFormatException before anything is created.
        final long createOrg = Long.parseLong(view.getPageCache().get("createOrg"));

        // The WBS control strategy is applied to WBS records. The task strategy is used for both
        // milestones and tasks.
        String wbsCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("pmts_wbs", view.getPageCache().get("createOrg"));
        String taskCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("pmts_task", view.getPageCache().get("createOrg"));
        // 里程碑模板节点层次缓存 <节点id, 层级>
        Map<Object, Integer> wbsLevelMap = new HashMap<>(8);
        // key 生成里程碑模板的id，value 生成计划的id
        Map<Long, Long> newIdMap = new HashMap<>(8);
        // One id is generated per entry of the whole collection, selected or not, so entry i
        // always maps to ids[i]. Example: with 5 entries and only the 2nd and 4th selected, 5 ids
        // are drawn and only ids[1] and ids[3] are used.
        long[] ids = ID.genLongIds(entryCol.size());
        int taskNumCounts = 0;
        int wbsNumCounts = 0;
        for (int i = 0; i < entryCol.size(); i++) {
            // A null or empty entryIdList selects every entry. Otherwise only entries whose id is
            // listed are counted and mapped.
            if (!CollectionUtils.isNotEmpty(entryIdList) || entryIdList.contains(entryCol.get(i).getLong("id"))) {
                if (!StringUtils.equals("B", entryCol.get(i).getString("biztype"))) {
                    taskNumCounts++;
                } else {
                    wbsNumCounts++;
                }
                // newIdMap is filled completely before any record is built. This lets an entry
                // refer to a parent or predecessor that appears later in the list.
                newIdMap.put(entryCol.get(i).getLong("id"), ids[i]);
            }
        }
        int taskIndex = 0;
        int wbsIndex = 0;
        //需要设置排序号的里程碑和任务
        List<DynamicObject> taskNoList = new ArrayList<>(8);
        DynamicObject wbsDyn = null;
        final Map<Long, TimeResult> resultMap;
        // Under a parent WBS, template times are laid out from the WBS plan start and plan days.
        // Otherwise they start from the project's expected start and estimated period. wbsDyn also
        // becomes the fallback parent for top-level entries.
        if (wbsId != 0L) {
            wbsDyn = BusinessDataServiceHelper.loadSingleFromCache(wbsId, "pmts_wbs");
            resultMap = MileStoneTplUtils.calTplTimeWithCalendar(mileStoneTpl, wbsDyn.getDate("planstartdate"),
                    wbsDyn.getBigDecimal("plandays"), project);
        } else {
            resultMap = MileStoneTplUtils.calTplTimeWithCalendar(mileStoneTpl, project.getDate("expstartdate"),
                    project.getBigDecimal("estperiod"), project);
        }
        // 创建
        for (DynamicObject entry : entryCol) {
            // This filter mirrors the one above, so only entries that received a new id are built.
            if (CollectionUtils.isNotEmpty(entryIdList) && !entryIdList.contains(entry.getLong("id"))) {
                continue;
            }
            String bizType = entry.getString("biztype");
            // 开始日期结束日期
            TimeResult result = resultMap.getOrDefault(entry.getPkValue(), new TimeResult());
            //创建里程碑
            if (StringUtils.equals("A", bizType)) {
                final DynamicObject mileStone = MileStoneTplHelper.createMileStone(view, mileStoneTpl, entry, project, wbsDyn, newIdMap);
                //设置计划开始和结束时间
                mileStone.set("planstartdate", result.getBeginDate());
                mileStone.set("planenddate", result.getBeginDate());
                mileStone.set("plantime", BigDecimal.ZERO);
                mileStone.set("ctrlstrategy", taskCtrlStrgy);
                mileStone.set("createorg", createOrg);
                //取项目日历
                mileStone.set("taskcalendar", project.getDynamicObject("pjcale"));
                mileStoneList.add(mileStone);
                taskNoList.add(mileStone);
                // 按编码规则生成编码
                String number = CodeRuleServiceHelper.getNumber("pmts_task", mileStone, String.valueOf(RequestContext.get().getOrgId()));
                mileStone.set("number", number);
                // The milestone is saved here one by one and saved again in the batch after the
                // loop.
                SaveServiceHelper.save(new DynamicObject[]{mileStone});//里程碑单独保存下
            } else if (StringUtils.equals("B", bizType)) {
                // The WBS is built against wbsDyn, which serves as parent when the template parent
                // entry was not selected.
                final DynamicObject wbs = MileStoneTplHelper.createWbs(view, mileStoneTpl, entry, project, wbsDyn, newIdMap);
                long pid = (long) entry.get("pid");
                long id = (long) entry.getPkValue();
                //该节点的层级
                int level = 1;
                if (wbsLevelMap.containsKey(pid)) {
                    level = wbsLevelMap.get(pid) + 1;
                } else if (wbsDyn != null) {
                    //存在父wbs
                    level = wbsDyn.getInt("level") + 1;
                }
                //不存在父节点的则为最顶层1级
                wbsLevelMap.put(id, level);
                wbs.set("level", level);
                //设置计划开始和结束时间
                wbs.set("planstartdate", result.getBeginDate());
                wbs.set("planenddate", result.getFinishDate());
                wbs.set("plandays", result.getDays());
                //管控策略
                wbs.set("ctrlstrategy", wbsCtrlStrgy);
                wbs.set("createorg", createOrg);
                // 按编码规则生成编码
                String number = CodeRuleServiceHelper.getNumber("pmts_wbs", wbs, String.valueOf(RequestContext.get().getOrgId()));
                wbs.set("number", number);
                // longnumber holds only this node's own number, not a path through its parents.
                wbs.set("longnumber", number);
                // It is saved at once so later entries that name it as parent or WBS can find it
                // stored.
                SaveServiceHelper.save(new DynamicObject[]{wbs});//wbs单独保存 因后续节点可能会引用
                wbsList.add(wbs);
                wbsIndex++;
            } else if (StringUtils.equals("C", bizType)) {
                // The task receives its computed dates. The strict date limit inside createTask
                // checks them against wbsDyn, the outer WBS.
                final DynamicObject task = MileStoneTplHelper.createTask(view, mileStoneTpl, entry, project, wbsDyn, newIdMap, result);
                //管控策略
                task.set("ctrlstrategy", taskCtrlStrgy);
                task.set("createorg", createOrg);
                //取项目日历
                task.set("taskcalendar", project.getDynamicObject("pjcale"));
                taskList.add(task);
                taskNoList.add(task);
                // 按编码规则生成编码
                String number = CodeRuleServiceHelper.getNumber("pmts_task", task, String.valueOf(RequestContext.get().getOrgId()));
                task.set("number", number);
                SaveServiceHelper.save(new DynamicObject[]{task});//任务单独保存 因后续节点可能会引用
            }
        }
        // Each non-empty group is saved again as a batch. The add-new handler then runs on the
        // same records.
        if (!mileStoneList.isEmpty()) {
            //保存里程碑
            SaveServiceHelper.save(mileStoneList.toArray(new DynamicObject[0]));
            //执行后操作：添加多维全新数据时，需要调用此方法
            BaseDataServiceHelper.baseDataAddnewHandler(mileStoneList.toArray(new DynamicObject[0]));
        }
        if (!wbsList.isEmpty()) {
            //保存wbs
            SaveServiceHelper.save(wbsList.toArray(new DynamicObject[0]));
            //执行后操作：添加多维全新数据时，需要调用此方法
            BaseDataServiceHelper.baseDataAddnewHandler(wbsList.toArray(new DynamicObject[0]));
        }
        if (!taskList.isEmpty()) {
            //保存任务
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
            //执行后操作：添加多维全新数据时，需要调用此方法
            BaseDataServiceHelper.baseDataAddnewHandler(taskList.toArray(new DynamicObject[0]));

            // 从任务生成任务前置
            /** 生成前置任务 **/
            Set<Object> taskIds = taskList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // 设定目标单据属性值
            List<ListSelectedRow> selectedRowList = new ArrayList<>(16);
            for (Object taskId : taskIds) {
                ListSelectedRow listSelectedRow = new ListSelectedRow(taskId, Boolean.TRUE);
                listSelectedRow.setPrimaryKeyValue(taskId);
                selectedRowList.add(listSelectedRow);
            }
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("pmts_task");
            // Tasks are pushed to the predecessor entity under a fixed conversion rule. The rights
            // check is marked passed, and the targets are auto-saved.
            pushArgs.setTargetEntityNumber("pmts_task_pre");//单据转换配置-计划任务生成前置执行计划
            pushArgs.setHasRight(true);
            pushArgs.setRuleId("2216187238784443392");//单据转换规则(任务生成前置任务)
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(selectedRowList);
            pushArgs.setAutoSave(true);
            //根据单据转换配置中规则单据转换
            ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
            // 输出下推结果信息
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(result.getMessage());
            for (SourceBillReport billReport : result.getBillReports()) {
                errorMsg.append(billReport.getFailMessage());
            }
            //判断转换结果并输出错误信息
            if (result.isSuccess()) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
                // The provider loads referenced base data for the converted objects, so their
                // reference fields are usable before they are saved again.
                IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                    @Override
                    public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                        // 批量加载基础资料数据包
                        BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                    }
                };
                List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
                // Each converted record's plan end is moved to 23:59:59.000 of the same day in the
                // default time zone, so a 10:30 end becomes 23:59:59. A null end stays null.
                for (DynamicObject currTask : targetData) {
                    Date planEndDate = currTask.getDate("planenddate");
                    if (null != planEndDate) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(planEndDate);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 0);
                        planEndDate = calendar.getTime();
                    }
                    currTask.set("planenddate", planEndDate);
                }
                // 保存任务生成任务前置
                SaveServiceHelper.save(targetData.toArray(new DynamicObject[0]));
                // 执行任务前置审核操作
                OperationServiceHelper.executeOperate("sysbillresource","pmts_task_pre",
                        targetData.toArray(new DynamicObject[0]),OperateOption.create());
            } else {
                view.showErrorNotification(errorMsg.toString());
            }
            /** 结束生成前置任务 **/
        }
        // 获取单据数据包，构建插件反射获取的类
        Set<Object> milestoneIds = mileStoneList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        Set<Object> wbsIds = wbsList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        Set<Object> taskIds = taskList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        //扩展点:单据整包导入插件
        ImportByModelExtendPlugin extend = new ImportByModelExtendPlugin();
        PluginProxy<IImportByModelExtendPlugin> pluginProxy = PluginProxy.create(extend, IImportByModelExtendPlugin.class, "FMM_PREPLAN_IMPORTBYMODEL_EXT", null);
        pluginProxy.callReplace(plugin -> {
            // 后置处理，数据保存后的处理逻辑
            plugin.dealAfterSave(milestoneIds, wbsIds, taskIds);
            return null;
        });
        // Order numbers follow taskNoList, which holds milestones and tasks in template entry
        // order.
        if (!taskNoList.isEmpty()) {
            PmtsTaskValueHelper.setTaskOrderNo(taskNoList);
        }
        // The new WBS and task ids go to the plan-type sync.
        ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd(new ArrayList<>(wbsIds), new ArrayList<>(taskIds));
    }


    /**
     * 获取传入日期的当天起始点，即时间设置为当天的00:00:00:00
     *
     * @param date
     * @return 当天的起始时间
     */
    private static Date getStartOfDay(Date date) {
        // A null date yields null. Otherwise the time of day is cleared to midnight in the default
        // time zone.
        if (Objects.isNull(date)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * This overload has no parent WBS, so a WBS whose template parent is unmapped gets a null
     * parent.
     */
    public static DynamicObject createWbs(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, Map<Long, Long> newIdMap) {
        return createWbs(view, head, entry, project, null, newIdMap);
    }

    public static DynamicObject createWbs(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, DynamicObject parentWbs, Map<Long, Long> newIdMap) {
        final DynamicObject wbs = BusinessDataServiceHelper.newDynamicObject("pmts_wbs");
        // id and masterid both take the pre-allocated id. They are null when the entry is missing
        // from newIdMap.
        wbs.set("id", newIdMap.get(entry.getPkValue()));
        wbs.set("masterid", newIdMap.get(entry.getPkValue()));
        wbs.set("projectnum", project);
        wbs.set("name", entry.getString("wbsname"));
        wbs.set("fullname", entry.getString("wbsname"));
        wbs.set("wbstype", entry.get("wbstype"));
        wbs.set("status", "A");
        wbs.set("enable", "1");
        wbs.set("businessstate", "A");
        // The template parent's new id wins when that parent was selected. A root or unselected
        // parent falls back to parentWbs.
        Long pid = newIdMap.get(entry.getLong("pid"));
        wbs.set("parent", pid == null ? parentWbs : pid);
        wbs.set("creator", RequestContext.get().getCurrUserId());
        wbs.set("createtime", new Date());
        wbs.set("durationunit", entry.get("timeunit"));
        wbs.set("tplid", head.getPkValue());
        wbs.set("tplentryid", entry.getPkValue());
        // The plan type is taken from the view, so WBS and tasks built from one view share it.
        wbs.set("plantype", BindOrderUtils.getPlanTypeId(view));
        return wbs;
    }

    /**
     * This delegates with no WBS and no times, so the task gets no plan dates and no date limit is
     * applied.
     */
    public static DynamicObject createTask(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, Map<Long, Long> newIdMap) {
        return createTask(view, head, entry, project, null, newIdMap);
    }

    public static DynamicObject createTask(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, DynamicObject wbs, Map<Long, Long> newIdMap, TimeResult result) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pmts_task");
        task.set("id", newIdMap.get(entry.getPkValue()));
        task.set("masterid", newIdMap.get(entry.getPkValue()));
        // The project is stored by primary key here, while createWbs stores the project object.
        task.set("projectnum", project.getPkValue());
        task.set("name", entry.getString("taskname"));
        task.set("status", "A");
        task.set("enable", "1");
        Long pid = newIdMap.get(entry.getLong("pid"));
        // The template parent's new id takes precedence. The passed WBS is used only when the
        // parent entry was unmapped.
        task.set("wbs", pid == null ? wbs : pid);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        task.set("durationunit", entry.get("timeunit"));
        task.set("tasktype", entry.get("tasktype"));
        task.set("executestatus", "1");
        task.set("workloadunit", "1");
        task.set("scheduletype", "1");
        task.set("timetype", "1");
        task.set("percenttype", "1");
        task.set("taskstatus", "1");
        task.set("tplid", head.getPkValue());
        task.set("tplentryid", entry.getPkValue());
        task.set("plantype", BindOrderUtils.getPlanTypeId(view));
        //标准任务-标准字段
        task.set("standardtask", entry.get("standardtask"));
        // With a null result the plan dates and plan time stay unset. The later date limit and
        // resource periods then see null dates.
        if (Objects.nonNull(result)) {
            //计划开始、结束日期和工期
            task.set("planstartdate", result.getBeginDate());
            task.set("planenddate", result.getFinishDate());
            task.set("plantime", result.getDays());
        }
        //考虑WBS开始和结束时间限制
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{new QFilter("number", "=", "pmts")});
        Object strictControlTaskTime = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), "strictcontroltasktime");
        if (strictControlTaskTime instanceof Boolean && (boolean) strictControlTaskTime) {
            if (wbs != null) {
                Date taskPlanstartdate = task.getDate("planstartdate");
                Date taskPlanenddate = task.getDate("planenddate");
                Date wbsBeginDate = wbs.getDate("planstartdate");
                Date wbsEndDate = wbs.getDate("planenddate");
                // Start and end are tested separately against values captured before either
                // change. Example: for a WBS spanning days 10 to 20, a start on day 5 or day 25
                // becomes day 10.
                if (Objects.nonNull(taskPlanstartdate) && Objects.nonNull(wbsBeginDate)
                        && (taskPlanstartdate.before(wbsBeginDate) || (Objects.nonNull(wbsEndDate) && taskPlanstartdate.after(wbsEndDate)))) {
                    task.set("planstartdate", wbsBeginDate);
                }
                // Likewise an end on day 25 or on day 5 becomes day 20. Each side is only adjusted
                // when both it and the matching WBS bound are non-null.
                if (Objects.nonNull(taskPlanenddate) && Objects.nonNull(wbsEndDate)
                        && (taskPlanenddate.after(wbsEndDate) || (Objects.nonNull(wbsBeginDate) && taskPlanenddate.before(wbsBeginDate)))
                ) {
                    task.set("planenddate", wbsEndDate);
                }
            }
        }

        // 添加任务-人力资源投入-根据任务里程碑模板-任务资源清单创建
        DynamicObjectCollection hmResources = entry.getDynamicObjectCollection("hmresourcesentity");
        // Rows with an empty hstype are skipped. Each remaining resource expands into one task row
        // per period that ResourceCalHelper computes from the task dates after limiting.
        for (DynamicObject hmResource : hmResources) {
            DynamicObjectCollection huTarResource = task.getDynamicObjectCollection("hmresourcesentity");
            String type = hmResource.getString("hstype");
            DynamicObject rule = hmResource.getDynamicObject("hmrule");
            if (StringUtils.isEmpty(type)) {
                continue;
            }
            List<PeriodOp> periodOps = ResourceCalHelper.calMainProgress(task, rule);
            for (PeriodOp periodOp : periodOps) {
                DynamicObject newEntry = huTarResource.addNew();
                newEntry.set("hstype", type);
                // Type A copies the user reference and type C the resource group. Other types
                // carry only the common fields.
                if (StringUtils.equals("A", type)) {
                    newEntry.set("hsusersys", hmResource.getDynamicObject("hsusersys"));
                } else if (StringUtils.equals("C", type)) {
                    newEntry.set("manresourcegroup", hmResource.getDynamicObject("manresourcegroup"));
                }
                newEntry.set("hmrule", rule);
                newEntry.set("hmresourceid", hmResource.getPkValue());
                //人员数量
                newEntry.set("demandperson", hmResource.getInt("demandperson"));
                //需求开始日期结束日期
                newEntry.set("demandbegdate", periodOp.getBeginDate());
                newEntry.set("demandendate", periodOp.getEndDate());
            }
        }

        // 添加任务-设备资源投入
        DynamicObjectCollection eqResources = entry.getDynamicObjectCollection("equipmententry");
        // Equipment rows have no type filter, and each one also expands into one row per computed
        // period.
        for (DynamicObject eqResource : eqResources) {
            DynamicObject rule = eqResource.getDynamicObject("eqrule");
            List<PeriodOp> periodOps = ResourceCalHelper.calMainProgress(task, rule);
            DynamicObjectCollection eqTarResource = task.getDynamicObjectCollection("equipmententry");
            for (PeriodOp periodOp : periodOps) {
                // 添加一条设备记录
                DynamicObject newEntry = eqTarResource.addNew();
                newEntry.set("equipmentnum", eqResource.getDynamicObject("equipmentnum"));
                newEntry.set("demandqty", eqResource.getInt("demandqty"));
                newEntry.set("eqrule", eqResource.getDynamicObject("eqrule"));
                newEntry.set("eqresourceid", eqResource.getPkValue());
                newEntry.set("demandbegindate", periodOp.getBeginDate());
                newEntry.set("demandenddate", periodOp.getEndDate());
            }
        }

        //创建计划任务-构造任务前置与后置信息
        //构造任务前置信息
        boolean milestoneMulTask = MileStoneTplUtils.isMilestoneMulTask();
        // The switch chooses between many predecessor and successor sub-rows per entry and the
        // single front and post fields on the entry.
        if (milestoneMulTask) {
            //任务前置信息
            DynamicObjectCollection pretasksubentrys = entry.getDynamicObjectCollection("pretasksubentry");
            if (CollectionUtils.isNotEmpty(pretasksubentrys)) {
                for (DynamicObject pretasksubentry : pretasksubentrys) {
                    if (StringUtils.isNotEmpty(pretasksubentry.getString("fronttasknew"))) {
                        // A sub-row names a template entry id, which is mapped to that entry's new
                        // id. A reference to an unselected entry maps to null and adds no row.
                        Long frontTaskId = newIdMap.get(pretasksubentry.get("fronttaskidnew"));
                        //验证前置任务是否为0，新单据不为0
                        if (frontTaskId != null && frontTaskId != 0L) {
                            DynamicObjectCollection prepositiontaskentry = task.getDynamicObjectCollection("prepositiontaskentry");
                            DynamicObject frontEntry = prepositiontaskentry.addNew();
                            frontEntry.set("prepositiontask", frontTaskId);
                            //关系、延迟
                            frontEntry.set("taskrelation", pretasksubentry.get("frontrelationnew"));
                            frontEntry.set("predelayed", pretasksubentry.get("frontdelaynew"));
                        }
                    }
                }
            }

            //任务后置信息
            DynamicObjectCollection posttasksubentrys = entry.getDynamicObjectCollection("posttasksubentry");
            if (CollectionUtils.isNotEmpty(posttasksubentrys)) {
                for (DynamicObject posttasksubentry : posttasksubentrys) {
                    if (StringUtils.isNotEmpty(posttasksubentry.getString("posttasknew"))) {
                        // Successors resolve the same way, so only references to entries imported
                        // in the same run are kept.
                        Long postTaskId = newIdMap.get(posttasksubentry.get("posttaskidnew"));
                        //验证后置任务是否为0，新单据不为0
                        if (postTaskId != null && postTaskId != 0L) {
                            DynamicObjectCollection postpositiontaskentry = task.getDynamicObjectCollection("postpositiontaskentry");
                            DynamicObject postEntry = postpositiontaskentry.addNew();
                            postEntry.set("postpositiontask", postTaskId);
                            //关系、延迟
                            postEntry.set("taskrelationtwo", posttasksubentry.get("postrelationnew"));
                            postEntry.set("postdelayed", posttasksubentry.get("postdelaynew"));
                        }
                    }
                }
            }
        } else {
            //构造任务前置

            if (StringUtils.isNotEmpty(entry.getString("fronttask"))) {
                // In single mode at most one predecessor row is added, and only when the
                // referenced entry was imported too.
                Long frontTaskId = newIdMap.get(entry.get("fronttaskid"));
                //验证前置任务是否为0，新单据不为0
                if (frontTaskId != null && frontTaskId != 0L) {
                    DynamicObjectCollection prepositiontaskentry = task.getDynamicObjectCollection("prepositiontaskentry");
                    DynamicObject frontEntry = prepositiontaskentry.addNew();
                    frontEntry.set("prepositiontask", frontTaskId);
                    //关系、延迟
                    frontEntry.set("taskrelation", entry.get("frontrelation"));
                    frontEntry.set("predelayed", entry.get("frontdelay"));
                }
            }

            //构造任务后置
            if (StringUtils.isNotEmpty(entry.getString("posttask"))) {
                // At most one successor row is added, under the same mapping rule as the
                // predecessor.
                Long postTaskId = newIdMap.get(entry.get("posttaskid"));
                //验证后置任务是否为0，新单据不为0
                if (postTaskId != null && postTaskId != 0L) {
                    DynamicObjectCollection postpositiontaskentry = task.getDynamicObjectCollection("postpositiontaskentry");
                    DynamicObject postEntry = postpositiontaskentry.addNew();
                    postEntry.set("postpositiontask", postTaskId);
                    //关系、延迟
                    postEntry.set("taskrelationtwo", entry.get("postrelation"));
                    postEntry.set("postdelayed", entry.get("postdelay"));
                }
            }
        }

        // 同步其他信息到甘特计划
        PmtsTaskValueHelper.setFilterValueToGanttTask(task, view);
        return task;
    }

    /**
     * This overload keeps the WBS fallback but passes no times.
     */
    public static DynamicObject createTask(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, DynamicObject wbs, Map<Long, Long> newIdMap) {
        return createTask(view, head, entry, project, wbs, newIdMap, null);
    }

    public static DynamicObject createMileStone(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, Map<Long, Long> newIdMap) {
        return createMileStone(view, head, entry, project, null, newIdMap);
    }

    /**
     * The milestone is built as a dateless task first. It then gets schedule type 3 instead of 1,
     * and its name and standard item come from the milestone fields instead of the task fields.
     */
    public static DynamicObject createMileStone(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, DynamicObject wbs, Map<Long, Long> newIdMap) {
        DynamicObject mileStone = createTask(view, head, entry, project, wbs, newIdMap);
        //里程碑字段
        mileStone.set("scheduletype", "3");
        mileStone.set("name", entry.get("milestonename"));
        //标准里程碑-标准字段
        mileStone.set("standardtask", entry.get("standardmile"));
        return mileStone;
    }
}
