/*
 * Creates a snapshot version of a project's Gantt plan by cloning task (pmts_task) and WBS
 * (pmts_wbs) records. Each copy is tied to the given version and its number gets "&" plus the
 * version number. createVersion takes the source records either from the rows selected on the
 * Gantt page or from getResourcePlanList, and may first replace or demote an existing version. It
 * then passes them to setHistoryData, which saves the clones and copies plan values into baseline
 * fields for baseline version types. Last, it points predecessor, successor, WBS and parent
 * references at the clones instead of the originals. Page state comes from GanttBigObjectCache and
 * the page cache, keyed by the form's page id.
 */
package kd.pmc.pmts.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.service.GanttVersionCreateService;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.FiledSetUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the Gantt version-creation hook and keeps no state of its own, so all data moves
 * through parameters and the page caches.
 */
public class TaskCreateVersionServiceImpl implements GanttVersionCreateService {

    /**
     * Entity that holds Gantt version headers; used to find the existing version with the same
     * project and version type.
     */
    public static final String MPDM_GANTT_VERSION_TASK = "mpdm_gantt_version_task";

    /**
     * Version type number for baseline versions; it is also matched with contains() and replaced
     * inside numbers, so any type whose number includes it is handled as a baseline.
     */
    public static final String BASELINE = "baseline";

    @Override
    public void createVersion(DynamicObject version, IFormView formView) {
        Map<String, DynamicObject[]> resourcePlanMap = null;
        // The page must already have stored a Boolean under isExist, which tells whether this
        // version already has data; a missing value fails on unboxing.
        boolean isExist = (Boolean) GanttBigObjectCache.get(formView.getPageId(), "isExist");
        // Collects ids of WBS copies from an earlier run of this version; they are not deleted
        // here but passed on, so their tasks can be moved to the new WBS clones first.
        List<Long> deleteWbsId = new ArrayList<>(16);
        // A non-blank versionflag in the page cache means the version is built only from the rows
        // selected on the Gantt page.
        if (StringUtils.isNotBlank(formView.getPageCache().get("versionflag"))) {
            List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttBigObjectCache.get(
                    formView.getPageId(), "dataList");
            resourcePlanMap = getResourcePlanListBySelect(ganttRowDataModelList);
            // 版本创建时，如果存在已有版本数据，则替换更新
            if (isExist) {
                for (Map.Entry<String, DynamicObject[]> resourcePlanEntry : resourcePlanMap.entrySet()) {
                    DynamicObject[] resourcePlans = resourcePlanEntry.getValue();
                    // 删除已经存在的版本任务数据
                    List<String> numberList = new ArrayList<>(resourcePlans.length);
                    for (DynamicObject resource : resourcePlans) {
                        // Copies are numbered as source number & version number, e.g. task T01 in
                        // version V1 becomes T01&V1, so this finds the copies made by an earlier
                        // run of the same version.
                        numberList.add(resource.getString("number") + "&" + version.getString("number"));
                    }
                    QFilter numberQFilter = new QFilter("number", "in", numberList);
                    if (resourcePlanEntry.getKey().equals("pmts_wbs")) {
                        // Old WBS copies are only collected here; changeTaskWbsId later moves the
                        // tasks still pointing at them to the new clones and then deletes them.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryWbsId", "pmts_wbs", "id",
                                numberQFilter.toArray(), null)) {
                            for (Row row : dataSet) {
                                deleteWbsId.add(row.getLong("id"));
                            }
                            continue;
                        }
                    }
                    // Old task copies are deleted at once because fresh clones replace them.
                    if (resourcePlanEntry.getKey().equals("pmts_task")) {
                        DeleteServiceHelper.delete(resourcePlanEntry.getKey(), numberQFilter.toArray());
                    }

                }
            }
            // deleteWbsId is non-null on this path (possibly empty), so the clones keep their
            // source release status.
            setHistoryData(resourcePlanMap, formView, version, deleteWbsId);
        } else {
            // Otherwise the records come from getResourcePlanList, and an existing version with
            // the same project and version type is demoted to a history version instead of
            // deleted.
            resourcePlanMap = getResourcePlanList(formView);
            // 版本创建时，如果存在已有版本数据，则替换更新
            if (isExist) {
                // 比较工程项目和版本类型
                QFilter qFilter =
                        new QFilter("projectnum.id", "=", version.getDynamicObject("projectnum").getLong("id"));
                DynamicObject qversiontype = version.getDynamicObject("versiontype");
                QFilter versiontypeFilter = new QFilter("versiontype.id", "=", qversiontype.getLong("id"));
                // Loads the existing version header with all fields, matched on both project and
                // version type.
                DynamicObject mpdmGanttVersion =
                        BusinessDataServiceHelper.loadSingle(MPDM_GANTT_VERSION_TASK, FiledSetUtil.queryAllFileds(
                                MPDM_GANTT_VERSION_TASK, null), new QFilter[]{qFilter, versiontypeFilter});
                String value = "";
                String ganttVersionNumber = "";
                String versionTypeNumber = qversiontype.getString("number");
                // 根据当前版本类型确定对应的历史版本类型编码
                if (StringUtils.equals(qversiontype.getString("number"), BASELINE)) {
                    value = "task_history_version";
                    ganttVersionNumber = value;
                } else {
                    value = versionTypeNumber.replace(BASELINE, "history");
                    ganttVersionNumber = "history";
                }
                QFilter numberQFilter = new QFilter("number", "=", value);
                // Looks up the history version type by number; its id is read on the next line, so
                // the type must exist.
                qversiontype = QueryServiceHelper.queryOne("mpdm_gantt_versiontype", "id", numberQFilter.toArray());

                // 查询历史调整版本类型,历史版本
                DynamicObject versiontype = BusinessDataServiceHelper.loadSingle(qversiontype.getLong("id"),
                        "mpdm_gantt_versiontype");
                // Every task and WBS that belongs to the old version is found through its version
                // reference.
                QFilter qfilter = new QFilter("version.id", "=", mpdmGanttVersion.getLong("id"));
                // 任务
                DynamicObject[] taskDatas =
                        BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null),
                                new QFilter[]{qfilter});
                for (DynamicObject taskData : taskDatas) {
                    // The old version stops being a baseline, so its baseline fields are cleared
                    // before it is kept as history.
                    reverseBaseLinePlanToNull(taskData);
                }
                SaveServiceHelper.update(taskDatas);
                DynamicObject[] wbsDatas =
                        BusinessDataServiceHelper.load("pmts_wbs", FiledSetUtil.queryAllFileds("pmts_wbs", null),
                                new QFilter[]{qfilter});
                // 清空wbs基线计划字段
                for (DynamicObject wbsData : wbsDatas) {
                    reverseWbsBaseLinePlanToNull(wbsData);
                }
                SaveServiceHelper.update(wbsDatas);

                // 查询已经存在的版本，将版本类型替换为历史调整版本类型
                mpdmGanttVersion.set("versiontype", versiontype);
                // Renames the old header with the same substitution, e.g. number P1-baseline under
                // a non-exact baseline type becomes P1-history, and under the exact type becomes
                // P1-task_history_version.
                String number = mpdmGanttVersion.getString("number").replace(BASELINE, ganttVersionNumber);
                mpdmGanttVersion.set("number", number);
                mpdmGanttVersion.set("name", number);
                mpdmGanttVersion.set("sourcetype", "2");
                SaveServiceHelper.update(mpdmGanttVersion);
            }
            // deleteWbsId is never filled on this path, so changeTaskWbsId does nothing here.
            setHistoryData(resourcePlanMap, formView, version, deleteWbsId);
        }
    }

    /**
     * Entry point for callers that already hold the records; passing null for deleteWbsId gives
     * every clone release status 1 and skips the WBS reassignment.
     */
    @Override
    public void setVersionPlans(Map<String, DynamicObject[]> resourcePlanMap, IFormView formView,
                                DynamicObject version) {
        setHistoryData(resourcePlanMap, formView, version, null);
    }

    /**
     * Clones every record of each entity into the version and saves the clones entity by entity.
     * Cross references are fixed only after all entities are saved, because HashMap order decides
     * whether tasks or WBS come first, and rewiring a task needs the WBS clone map to be complete.
     */
    private void setHistoryData(Map<String, DynamicObject[]> resourcePlanMap, IFormView formView,
                                DynamicObject version, List<Long> deleteWbsId) {
        // One timestamp shared by all clones and all updated sources, so they carry the same
        // create and modify time.
        Date date = new Date();
        // An empty map creates nothing.
        if (!CollectionUtils.isEmpty(resourcePlanMap)) {
            DynamicObject[] taskVersionPlans = null;
            DynamicObject[] wbsVersionPlans = null;
            // Maps each entity number to the name of its version reference field, as stored by the
            // page.
            Map<String, String> entityVersionMap = (Map<String, String>) GanttBigObjectCache.get(formView.getPageId(),
                    "entityVersionMap");
            CloneUtils cloneUtils = new CloneUtils(false, true);
            // Keyed by source record id and valued by its clone; filled while cloning and used
            // afterwards to point references at the copies.
            Map<Long, DynamicObject> taskObjectMap = new HashMap<Long, DynamicObject>(8);
            Map<Long, DynamicObject> wbsObjectMap = new HashMap<Long, DynamicObject>(8);
            for (Map.Entry<String, DynamicObject[]> resourcePlanEntry : resourcePlanMap.entrySet()) {
                String entity = resourcePlanEntry.getKey();
                DynamicObject[] resourcePlans = resourcePlanEntry.getValue();
                DynamicObject[] versionPlans = new DynamicObject[resourcePlans.length];
                // Holds the source records to write back; filled only for baseline types.
                DynamicObject[] objects = new DynamicObject[resourcePlans.length];

                String versiontype = version.getDynamicObject("versiontype").getString("number");
                // One fresh id per record; the clone gets it as both id and masterid, so each copy
                // is its own master.
                long[] ids = ID.genLongIds(resourcePlans.length);
                for (int i = 0; i < resourcePlans.length; i++) {
                    DynamicObject object = resourcePlans[i];
                    // clone当前任务的的拷贝数据
                    DynamicObject clone = (DynamicObject) cloneUtils.clone(object);
                    clone.set("id", ids[i]);
                    clone.set("masterid", ids[i]);
                    clone.set(entityVersionMap.get(entity), version);
                    clone.set("createtime", date);
                    clone.set("modifytime", date);
                    clone.set("creator", RequestContext.get().getCurrUserId());
                    clone.set("modifier", RequestContext.get().getCurrUserId());
                    // Only the setVersionPlans path passes null, so only its clones get release
                    // status 1; createVersion clones keep the source's status.
                    if (deleteWbsId == null) {
                        clone.set("releasestatus", "1");
                    }
                    // 基线版本将当前计划记录至基线计划上
                    if (versiontype.contains(BASELINE)) {
                        // Both the source and the clone receive the baseline values, so the live
                        // plan and the version carry the same baseline.
                        if (entity.equals("pmts_task")) {
                            // 任务数据设置基线计划
                            reverseBaseLinePlan(object, version);
                            reverseBaseLinePlan(clone, version);
                            // Subsection rows also get their current dates copied as base dates.
                            setBasePlanTime(object);
                            setBasePlanTime(clone);

                        } else if (entity.equals("pmts_wbs")) {
                            // wbs数据设置基线计划
                            reverseWbsBaseLinePlan(object, version);
                            reverseWbsBaseLinePlan(clone, version);
                        }
                        object.set("modifytime", date);
                        object.set("modifier", RequestContext.get().getCurrUserId());
                        objects[i] = object;
                    }
                    // 更新前置和后置引用为新的版本数据
                    if (entity.equals("pmts_task")) {
                        taskObjectMap.put(object.getLong("id"), clone);
                    }
                    // Suffixes the number, e.g. T01 in version V1 becomes T01&V1, the same form
                    // createVersion looks for when it replaces an older copy.
                    clone.set("number", clone.getString("number") + "&" + version.getString("number"));
                    if (entity.equals("pmts_wbs")) {
                        // WBS long numbers are prefixed instead, e.g. 01.02 in version V1 becomes
                        // V1&01.02.
                        clone.set("longnumber", version.getString("number") + "&" + clone.getString("longnumber"));
                        wbsObjectMap.put(object.getLong("id"), clone);
                    } else if (entity.equals("pmts_task")) {
                        taskObjectMap.put(object.getLong("id"), clone);
                    }
                    versionPlans[i] = clone;
                }
                // Clones are saved before any rewiring, because the rewiring step points at saved
                // clones and then updates them.
                SaveServiceHelper.save(versionPlans);
                if (entity.equals("pmts_task")) {
                    taskVersionPlans = versionPlans;
                } else if (entity.equals("pmts_wbs")) {
                    wbsVersionPlans = versionPlans;
                    // 将wbs下的任务，移到保留的wbs下pmts_task
                    changeTaskWbsId(wbsVersionPlans, deleteWbsId);
                }
                if (versiontype.contains(BASELINE)) {
                    // Writes the baseline values back onto the source records.
                    SaveServiceHelper.update(objects);
                }
            }
            // Stays null when the map had no task entry, and then no task rewiring happens.
            if (taskVersionPlans != null) {
                // 处理更新前置后置任务和wbs，设置前后置
                setHistoryDataIntoTask(taskVersionPlans, wbsObjectMap, taskObjectMap);
            }

            if (wbsVersionPlans != null) {
                // 设置历史版本wbs父关系
                setHistoryDataIntoWbs(wbsVersionPlans, wbsObjectMap);
            }
        }
    }

    /**
     * Moves tasks off the WBS copies being replaced, then deletes those WBS. A task's old WBS
     * number and a new clone's number both have the number&version form, so equal numbers pair old
     * with new; a task whose WBS has no matching clone keeps its current reference.
     */
    private void changeTaskWbsId(DynamicObject[] versionPlans, List<Long> deleteWbsId) {
        // Returns at once when there is nothing to move, as on the setVersionPlans path and on the
        // createVersion path without a selection.
        if (CollectionUtils.isEmpty(deleteWbsId)) {
            return;
        }
        QFilter qfilter = new QFilter("wbs.id", "in", deleteWbsId);
        // Limits the load to tasks that belong to a version (version id not null or not zero), so
        // live plan tasks are left alone.
        QFilter vfilter = new QFilter("version.id", "is not null", null);
        vfilter.or("version.id", "!=", 0);
        DynamicObject[] tasks =
                BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null),
                        new QFilter[]{qfilter, vfilter});
        for (DynamicObject task : tasks) {
            String number = task.getDynamicObject("wbs").getString("number");
            for (DynamicObject versionPlan : versionPlans) {
                String wbsnumber = versionPlan.getString("number");
                if (StringUtils.equals(wbsnumber, number)) {
                    task.set("wbs", versionPlan);
                }
            }
        }
        SaveServiceHelper.update(tasks);
        // The old WBS copies are deleted only after their tasks point at the new ones.
        QFilter wqfilter = new QFilter("id", "in", deleteWbsId);
        DeleteServiceHelper.delete("pmts_wbs", wqfilter.toArray());
    }

    /**
     * 处理更新前置后置任务和wbs
     */
    private void setHistoryDataIntoTask(DynamicObject[] taskVersionPlans, Map<Long, DynamicObject> wbsObjectMap,
                                        Map<Long, DynamicObject> taskObjectMap) {
        // A referenced task or WBS with no clone in the maps gives null from get, so that
        // reference on the copy is set to null.
        for (DynamicObject task : taskVersionPlans) {
            // 引用前置
            DynamicObjectCollection preEntrys = task.getDynamicObjectCollection("prepositiontaskentry");
            setPositiontask(preEntrys, taskObjectMap, "prepositiontask");
            // 引用后置
            DynamicObjectCollection postEntrys = task.getDynamicObjectCollection("postpositiontaskentry");
            setPositiontask(postEntrys, taskObjectMap, "postpositiontask");
            DynamicObject wbs = task.getDynamicObject("wbs");
            if (wbs != null) {
                task.set("wbs", wbsObjectMap.get(wbs.getLong("id")));
            }
        }
        // Saves all rewired task clones in one batch.
        SaveServiceHelper.update(taskVersionPlans);
    }

    /**
     * 处理历史版本wbs父层级
     */
    private void setHistoryDataIntoWbs(DynamicObject[] wbsVersionPlans, Map<Long, DynamicObject> wbsObjectMap) {
        // Parent links are moved to the parent's clone; a parent outside this batch becomes null.
        for (DynamicObject wbsVersionPlan : wbsVersionPlans) {
            DynamicObject oldParentWbs = wbsVersionPlan.getDynamicObject("parent");
            if (oldParentWbs != null) {
                wbsVersionPlan.set("parent", wbsObjectMap.get(oldParentWbs.getLong("id")));
            }
        }
        SaveServiceHelper.update(wbsVersionPlans);
    }

    /**
     * Rewrites one reference field, named by name, in every row of a predecessor or successor
     * entry collection.
     */
    private void setPositiontask(DynamicObjectCollection entrys, Map<Long, DynamicObject> taskObjectMap, String name) {
        for (DynamicObject entry : entrys) {
            // 存在前置任务不等于null，替换为新的前置任务的值
            if (entry.getDynamicObject(name) != null) {
                entry.set(name, taskObjectMap.get(entry.getDynamicObject(name).getLong("id")));
            }
        }
    }

    /**
     * 任务设置基线计划
     */
    private void reverseBaseLinePlan(DynamicObject taskObject, DynamicObject version) {
        // The baseline name is the version number and the baseline type is the version type's
        // display name.
        taskObject.set("baselinename", version.getString("number"));
        taskObject.set("baselinetype", version.getDynamicObject("versiontype").getString("name"));
        // Copies hours, duration and dates one to one from the current plan fields into the
        // matching bs fields.
        taskObject.set("bsplanerhour", taskObject.get("planhours"));
        taskObject.set("bsplaneqhour", taskObject.get("pfacilityhours"));
        taskObject.set("bsplandate", taskObject.get("plantime"));
        taskObject.set("bsstartdate", taskObject.get("planstartdate"));
        taskObject.set("bsenddate", taskObject.get("planenddate"));
        taskObject.set("bsearlydate", taskObject.get("firststartdate"));
        taskObject.set("bslaterdate", taskObject.get("firstenddate"));
    }

    /**
     * 将当前分段计划作为基准计划
     */
    protected void setBasePlanTime(DynamicObject clone) {
        DynamicObjectCollection subsectionentry = clone.getDynamicObjectCollection("subsectionentry");
        // Tasks with no subsection rows are left unchanged.
        if (CollectionUtils.isEmpty((subsectionentry))) {
            return;
        }
        for (DynamicObject entry : subsectionentry) {
            entry.set("baseplanstartdate", entry.get("subplanstartdate"));
            entry.set("baseplanenddate", entry.get("subsubplanenddate"));
        }
    }

    /**
     * 任务数据无需设置基线计划赋值null
     */
    private void reverseBaseLinePlanToNull(DynamicObject taskObject) {
        // Text fields are cleared with empty strings, and numeric and date fields with null.
        taskObject.set("baselinename", "");
        taskObject.set("baselinetype", "");
        taskObject.set("bsplanerhour", null);
        taskObject.set("bsplaneqhour", null);
        taskObject.set("bsplandate", null);
        taskObject.set("bsstartdate", null);
        taskObject.set("bsenddate", null);
        taskObject.set("bsearlydate", null);
        taskObject.set("bslaterdate", null);
    }

    /**
     * wbs设置基线计划
     */
    private void reverseWbsBaseLinePlan(DynamicObject wbsObject, DynamicObject version) {
        wbsObject.set("baselinename", version.getString("number"));
        wbsObject.set("baselinetype", version.getDynamicObject("versiontype").getString("name"));
        // WBS records carry fewer baseline fields than tasks: only plan days plus start and end
        // dates.
        wbsObject.set("bsplandate", wbsObject.get("plandays"));
        wbsObject.set("bsstartdate", wbsObject.get("planstartdate"));
        wbsObject.set("bsenddate", wbsObject.get("planenddate"));
    }

    /**
     * wbs无需设置基线计划赋值null
     */
    private void reverseWbsBaseLinePlanToNull(DynamicObject wbsObject) {
        wbsObject.set("baselinename", "");
        wbsObject.set("baselinetype", "");
        wbsObject.set("bsplandate", null);
        wbsObject.set("bsstartdate", null);
        wbsObject.set("bsenddate", null);
    }

    /**
     * 获取项目中所有需要做基线变更单的任务
     *
     * @param idCollection 任务的传递过来的ids
     */
    private Map<String, DynamicObject[]> getChangeTasks(DynamicObjectCollection idCollection,
                                                        DynamicObjectCollection baseLines) {
        // Returns tasks that differ from the baseline list or are missing from it, together with
        // each task's WBS. On a number match, both objects lose number and id and are compared by
        // toString, so only other field differences count; both inputs are modified in place.
        List<DynamicObject> taskList = new ArrayList<>();
        List<DynamicObject> wbsList = new ArrayList<>();
        for (DynamicObject object : idCollection) {
            String number = object.getString("number");
            boolean isChange = false;
            int num = 0;
            for (DynamicObject baseLine : baseLines) {
                String baseLineNumber = baseLine.getString("number");
                if (!StringUtils.equals(number, baseLineNumber)) {
                    num++;
                    continue;
                }
                object.set("number", null);
                object.set("id", null);
                baseLine.set("number", null);
                baseLine.set("id", null);
                if (!object.toString().equals(baseLine.toString())) {
                    isChange = true;
                    break;
                }
            }
            // num reaches the baseline count only when no baseline had this number, so the task is
            // new and counts as changed.
            if (isChange || baseLines.size() == num) {
                taskList.add(object);
                // The WBS list follows the task list one to one, so a WBS shared by several tasks
                // appears more than once.
                wbsList.add(object.getDynamicObject("wbs"));
            }
        }
        Map<String, DynamicObject[]> dynamicObjectMap = new HashMap<>(16);
        dynamicObjectMap.put("pmts_task", taskList.toArray(new DynamicObject[0]));
        dynamicObjectMap.put("pmts_wbs", wbsList.toArray(new DynamicObject[0]));
        return dynamicObjectMap;
    }

    /**
     * 甘特图页面选择区域中，获取保存Map
     *
     * @param ganttRowDataModelList 甘特图内部模型集合
     * @return Map(key:实体number，value:该实体对应实体下数据动态对象)
     */
    private Map<String, DynamicObject[]> getResourcePlanListBySelect(List<GanttRowDataModel> ganttRowDataModelList) {
        // Sets drop duplicates, since many selected tasks can share one WBS.
        Set<Long> taskIds = new HashSet<>(ganttRowDataModelList.size());
        Set<Long> wbsIds = new HashSet<>(ganttRowDataModelList.size());
        ganttRowDataModelList.stream().forEach(ganttRowDataModel -> {
            // 判断数据是最底层wbs下的任务
            if (ganttRowDataModel.getIsSealf() && ganttRowDataModel.getIsSelect()) {
                // Object ids are numeric strings; parseLong throws on any other form.
                taskIds.add(Long.parseLong(ganttRowDataModel.getObjId()));
                //获取任务上一层wbs
                wbsIds.add(Long.parseLong(ganttRowDataModel.getParentObjId()));
            }
            // Selected WBS rows are added directly.
            if (ganttRowDataModel.getEntityFlag().equals("pmts_wbs") && ganttRowDataModel.getIsSelect()) {
                wbsIds.add(Long.parseLong(ganttRowDataModel.getObjId()));
            }
        });
        Map<String, Set<Long>> entityToIdMap = new HashMap<>(16);
        // 任务id和对应wbsid
        entityToIdMap.put("pmts_task", taskIds);
        entityToIdMap.put("pmts_wbs", wbsIds);
        Map<String, DynamicObject[]> dynamicObjectMap = new HashMap<>(entityToIdMap.size());
        // 按实体加载选中的数据动态对象，统一保存至dynamicObjectMap
        for (Map.Entry<String, Set<Long>> entityToIdEntry : entityToIdMap.entrySet()) {
            String entityNumber = entityToIdEntry.getKey();
            // 按id加载当前实体下的数据动态对象
            Set<Long> ids = entityToIdEntry.getValue();
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
            // Loads the records by id using the entity's full metadata type, so all fields are
            // available to clone.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(new Object[ids.size()]), type);
            dynamicObjectMap.put(entityNumber, dynamicObjects);
        }
        return dynamicObjectMap;
    }
}
