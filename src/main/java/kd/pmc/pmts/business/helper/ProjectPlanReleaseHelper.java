/*
 * Releases and unreleases a project plan's WBS nodes and tasks. Release clones the chosen records
 * into copies that belong to a version record. It rewires parent, WBS and dependency links from
 * old ids to new ids, then marks the originals as released. Unrelease runs the same steps in
 * reverse: it finds the originals through each copy's initid, copies the copy's fields back onto
 * them and clears the release markers. One id map is shared across the WBS step and the task step
 * of each call. WBS must be handled first, because task remapping looks up the new WBS ids in that
 * map.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.util.GanttVersionUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.event.PlanReleaseExtendPlugin;
import kd.pmc.pmts.business.event.iexent.IPlanReleaseExtendPlugin;
import kd.pmc.pmts.common.util.BindOrderUtils;

/**
 * 计划发布的helper类
 *
 */
public class ProjectPlanReleaseHelper {

    /**
     * 任务版本表
     */
    public static final String MPDM_GANTT_VERSION_TASK = "mpdm_gantt_version_task";

    /**
     * 复制排除的任务字段
     */
    public static final Set<String> TASK_EXCLUDEFIELDS = new HashSet<>();

    /**
     * 复制排除的wbs字段
     */
    public static final Set<String> WBS_EXCLUDEFIELDS = new HashSet<>();
    /**
     * 计划类型与任务版本策略的映射关系
     */
    public static final Map<Long, Long> PLANTYPE_VERSIONTYPE = new LinkedHashMap<>(4);

    static {
        // These keys are skipped only when copying versioned rows back onto originals during
        // rollback. They keep the original's identity, version link, release link and status. The
        // same set is also applied to entry rows through the recursive copy.
        TASK_EXCLUDEFIELDS.add("version");
        TASK_EXCLUDEFIELDS.add("version_id");
        TASK_EXCLUDEFIELDS.add("number");
        TASK_EXCLUDEFIELDS.add("name");
        TASK_EXCLUDEFIELDS.add("initid");
        TASK_EXCLUDEFIELDS.add("releasetask");
        TASK_EXCLUDEFIELDS.add("releasetask_id");
        TASK_EXCLUDEFIELDS.add("masterid");
        TASK_EXCLUDEFIELDS.add("status");

        WBS_EXCLUDEFIELDS.add("version");
        WBS_EXCLUDEFIELDS.add("version_id");
        WBS_EXCLUDEFIELDS.add("number");
        WBS_EXCLUDEFIELDS.add("name");
        WBS_EXCLUDEFIELDS.add("initid");
        WBS_EXCLUDEFIELDS.add("releasewbs");
        WBS_EXCLUDEFIELDS.add("releasewbs_id");
        WBS_EXCLUDEFIELDS.add("masterid");
        WBS_EXCLUDEFIELDS.add("status");
        // Maps a plan type id to a version strategy id, read by createVersion. The lookup uses
        // Long equality, so planTypeId must be a boxed Long to match. Any other key leaves
        // versiontype null.
        PLANTYPE_VERSIONTYPE.put(1437660575319473152L, 1566037799071759360L);
        PLANTYPE_VERSIONTYPE.put(1437660676930681856L, 1569102666401852416L);
        PLANTYPE_VERSIONTYPE.put(1437660742504453120L, 1569102224406096896L);
        PLANTYPE_VERSIONTYPE.put(0L, 1565962687752550400L);
    }

    /**
     * 发布任务和wbs
     *
     * @param param
     * @param projectId
     * @param planTypeId
     * @param dataIds
     */
    public static void release(Map<String, Object> param, Object projectId, Object planTypeId, Set<Long> dataIds, String filterStr) {
        // 获取的任务和wbs
        DynamicObject[] taskDatas = BusinessDataServiceHelper.load(dataIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("pmts_task"));
        // The same id set is loaded against both the task entity and the WBS entity. The two
        // primary key sets built below are what the extension hooks receive.
        DynamicObject[] wbsDatas = BusinessDataServiceHelper.load(dataIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("pmts_wbs"));
        Set<Object> wbsIds = Arrays.stream(wbsDatas).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        Set<Object> taskIds = Arrays.stream(taskDatas).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // 发布前处理插件，在ext def中动态调用，如果不存在直接返回值
        IPlanReleaseExtendPlugin extend = new PlanReleaseExtendPlugin();
        // The default PlanReleaseExtendPlugin is wrapped for the extension point
        // FMM_PREPLAN_RELEASE_EXT, so callReplace can run a registered replacement instead of it.
        PluginProxy<IPlanReleaseExtendPlugin> pluginProxy = PluginProxy.create(extend, IPlanReleaseExtendPlugin.class,
                "FMM_PREPLAN_RELEASE_EXT", null);
        pluginProxy.callReplace(plugin -> {
            // Runs before any version record is written and before the originals are submitted or
            // audited.
            plugin.dealBeforeRelease(wbsIds, taskIds);
            return null;
        });

        // 创建对应的版本数据

        DynamicObject version =createVersion(param, projectId, planTypeId,filterStr);

        // Maps each original primary key to its new versioned primary key, for WBS and tasks
        // together. WBS is filled first, so createVersionTaskDatas can point cloned tasks at the
        // cloned WBS. The card relation copy sees every entry, both WBS and task.
        Map<Object,Object>relations =new LinkedHashMap<>();
        // 生成wbs版本数据
        createVersionWBSDatas(version, wbsDatas,relations);

        // 生成任务版本数据
        createVersionTaskDatas(version, taskDatas,relations);

        // 发布后处理插件，在ext def中动态调用
        pluginProxy.callReplace(plugin ->{
                // The after hook gets the complete original-to-versioned id map built by both
                // steps.
                plugin.dealAfterRelease(wbsIds, taskIds,relations);
            return null;
        });
    }

    /**
     * 解除发布
     * @param versionId
     */
    public static void unRelease(Object versionId){
        // 获取版本对应的wbs和task数据
        DynamicObject[] taskVersionDatas = loadDatas( "pmts_task",new QFilter("version", "=", versionId).toArray());
        // Versioned rows are found by their version field alone. Their initid fields lead back to
        // the originals.
        DynamicObject[] wbsVersionDatas = loadDatas( "pmts_wbs",new QFilter("version", "=", versionId).toArray());

        // Here the map runs the other way, from versioned id to original id, so the same replace
        // methods point the originals back at each other.
        Map<Object,Object>relations =new LinkedHashMap<>();
        // 回滚wbs数据
        rollBackWBSDatas(wbsVersionDatas,relations);

        // 回滚任务数据
        rollBackTaskDatas(taskVersionDatas,relations);

    }

    /**
     * 生成版本信息
     * @param param
     * @param projectId
     * @param planTypeId
     * @return
     */
    public static DynamicObject createVersion(Map<String, Object> param, Object projectId, Object planTypeId, String filterStr) {
        // The version record is matched by name only. Releasing again under an existing name
        // reuses that record: its old task and WBS copies are deleted and every field below is
        // overwritten.
        String versionName = (String) param.get("name");
        //如果存在， 先删除wbs和task的版本数据
        DynamicObject version = QueryServiceHelper.queryOne(MPDM_GANTT_VERSION_TASK, "id", new QFilter("name", "=", versionName).toArray());
        if (version != null) {
            version = BusinessDataServiceHelper.loadSingle(version.get("id"), MPDM_GANTT_VERSION_TASK);
            //删task版本数据
            DeleteServiceHelper.delete("pmts_task", new QFilter("version", "=", version.getPkValue()).toArray());
            //删wbs版本数据
            DeleteServiceHelper.delete("pmts_wbs", new QFilter("version", "=", version.getPkValue()).toArray());
        } else {
            version = BusinessDataServiceHelper.newDynamicObject(MPDM_GANTT_VERSION_TASK);
            // The id is set before saving because GanttVersionUtils.getVersionNumber receives this
            // object before it is saved.
            version.set("id", ID.genLongId());
        }
        version.set("projectnum", projectId); // 项目编码
        version.set("plantype", planTypeId); // 计划类型
        version.set("filterstr_tag", filterStr);
        version.set("sourcetype", "1"); // 来源模块
        version.set("versiontype", PLANTYPE_VERSIONTYPE.get(planTypeId));//版本策略
        version.set("createorg", RequestContext.get().getOrgId());
        // The number is computed after projectnum, plantype and versiontype are set, so the
        // numbering rule can read them.
        version.set("number", GanttVersionUtils.getVersionNumber(version));//取单据编码规则
        version.set("name", versionName); // 版本名称
        // The record is written as audited (status C with auditor and audittime filled) by a plain
        // save, without running an audit operation.
        version.set("status", "C");// 状态默认审批状态
        version.set("enable", "1");//可用为已启用
        version.set("ctrlstrategy", "5");//控制策略
        version.set("creator", RequestContext.get().getCurrUserId());
        version.set("createtime", System.currentTimeMillis());
        version.set("modifier", RequestContext.get().getCurrUserId());
        version.set("modifytime", System.currentTimeMillis());
        version.set("auditor", RequestContext.get().getCurrUserId());
        version.set("audittime", System.currentTimeMillis());// 审批状态需要赋值
        SaveServiceHelper.save(new DynamicObject[]{version});
        return version;
    }

    /**
     * 生成wbs信息
     * @param version
     * @param datas
     */
    public static void createVersionWBSDatas(DynamicObject version, DynamicObject[] datas,Map<Object,Object> relationMap) {
        //执行提交操作
        OperationServiceHelper.executeOperate("submit", "pmts_wbs", datas, OperateOption.create());
        //执行审批操作
        OperationServiceHelper.executeOperate("audit", "pmts_wbs", datas, OperateOption.create());

        //生成新的id，保存新数据，更新原始数据的版本id
        long[] ids = ID.genLongIds(datas.length);
        // The originals are submitted and audited before they are cloned, so the copies carry that
        // state.
        List<DynamicObject> newDatas = new ArrayList<>(16);
        // ids[i] pairs with datas[i]. For example, datas [A, B] with ids [n1, n2] gives the
        // entries A→n1 and B→n2. Each copy still points at its original parent until
        // replaceWbsDatas rewrites parent_id after the save.
        for (int i = 0; i < datas.length; i++) {
            DynamicObject data = datas[i];
            DynamicObject newData = createWbsObj(data, version, ids[i]);
            // This entry lets updateReleaseWbsDatas set releasewbs_id on the original, and it is
            // what later remaps both parents and the wbs field of tasks.
            relationMap.put(data.getPkValue(),newData.getPkValue());
            newDatas.add(newData);
        }

        //保存新数据
        SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
        //更新步骤1中生成的对象的各个主表父子的id关联关系
        replaceWbsDatas(newDatas.toArray(new DynamicObject[0]),relationMap);
        //更新原始数据
        updateReleaseWbsDatas(datas,relationMap);
    }

    /**
     * 生成task信息
     * @param version
     * @param datas
     */
    public static void createVersionTaskDatas( DynamicObject version,DynamicObject[] datas, Map<Object,Object> relationMap) {
        //执行提交操作
        OperationServiceHelper.executeOperate("submit", "pmts_task", datas, OperateOption.create());
        //执行审批操作
        OperationServiceHelper.executeOperate("audit", "pmts_task", datas, OperateOption.create());

        //生成新的id，保存新数据，更新原始数据的版本id
        long[] ids = ID.genLongIds(datas.length);
        // Same cloning as the WBS step. The map already holds the WBS entries, so replaceTaskDatas
        // can move the wbs field of each cloned task to the cloned WBS.
        List<DynamicObject> newDatas = new ArrayList<>(16);
        for (int i = 0; i < datas.length; i++) {
            DynamicObject data = datas[i];
            DynamicObject newData = createTaskObj(data, version, ids[i]);
            // Every original gets an entry here, so releasetask_id below is never set from a
            // missing key.
            relationMap.put(data.getPkValue(),newData.getPkValue());
            newDatas.add(newData);
        }
        //保存新数据
        SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
        //更新步骤1中生成的对象的各个主表父子的id关联关系
        replaceTaskDatas(newDatas.toArray(new DynamicObject[0]),relationMap);
        //更新原始数据
        updateReleaseTaskDatas(datas,relationMap);
    }

    /**
     * 更新任务原始数据
     * @param datas task数据集合
     * @param relations 新旧数据的关联关系
     */
    public static void updateReleaseTaskDatas( DynamicObject[] datas ,Map<Object,Object>relations ) {
        //原始数据的 版本id,状态，发布状态，删除状态 将不相同。
        for (DynamicObject data : datas) {
            // The original stays the editable row. releasetask_id links it to the frozen copy
            // created in this release.
            data.set("releasestatus", "1");//1为已发布
            data.set("status", "C");//状态设置为审批通过
            data.set("deletestatus","A");//设置为正常状态
            // The id comes from the map filled in createVersionTaskDatas, for example original A
            // gets releasetask_id n1.
            data.set("releasetask_id",relations.get(data.getPkValue()));
        }
        SaveServiceHelper.save(datas);
    }

    /**
     * 更新wbs原始数据
     * @param datas wbs数据集合
     * @param relations 新旧数据的关联关系
     */
    public static void updateReleaseWbsDatas(DynamicObject[] datas ,Map<Object,Object>relations ) {
        //原始数据的 版本id,状态，发布状态，删除状态 将不相同。
        for (DynamicObject data : datas) {
            data.set("releasestatus", "1");//1为已发布
            data.set("status", "C");//状态设置为审批通过
            data.set("deletestatus","A");//正常
            // Links the original WBS to its versioned copy, in the same way as releasetask_id for
            // tasks.
            data.set("releasewbs_id",relations.get(data.getPkValue()));
        }
        SaveServiceHelper.save(datas);
    }


    /**
     * 更新任务原始数据
     * @param datas task数据集合
     */
    public static void updateUnReleaseTaskDatas(DynamicObject[] datas ) {
        //原始数据的 版本id,发布状态，删除状态 将不相同。
        for (DynamicObject data : datas) {
            // Release status, delete status, version and the release link are reset. status is
            // left as it is; it is not copied back from the version row.
            data.set("releasestatus", "0");//0为未发布
            data.set("deletestatus","A");//设置为正常状态
            // Setting version to null detaches the original from the version record. The versioned
            // rows still hold it.
            data.set("version",null);//版本id
            // Without the release link the task is deleted for real again, not only marked.
            data.set("releasetask_id",null);
        }
        SaveServiceHelper.save(datas);
    }

    /**
     * 更新wbs原始数据
     * @param datas wbs数据集合
     */
    public static void updateUnReleaseWbsDatas(DynamicObject[] datas ) {
        //原始数据的 版本id,发布状态，删除状态 将不相同。
        for (DynamicObject data : datas) {
            data.set("releasestatus", "0");//0为未发布
            data.set("deletestatus","A");//设置为正常状态
            // Same reset as for tasks. The version link is cleared on the original WBS only.
            data.set("version",null);//版本id
        }
        SaveServiceHelper.save(datas);
    }

    /**
     * 数据回滚
     */
    public static void rollBackWBSDatas(DynamicObject[] versionDatas,Map<Object,Object>relations ) {
        //存放版本数据的表
        Map<Object, DynamicObject> versionDataMap = getDynamicObjectMap(versionDatas);
        //数据初始id与版本id的对应关系
        Map<Object, Object> initToVersion = initToVersion(versionDatas);
        // Originals are loaded by the initid values. A versioned row whose original no longer
        // exists finds no match, and nothing is copied back for it.
        DynamicObject[] initDatas = loadDatas("pmts_wbs",new QFilter("id", "in", initToVersion.keySet()).toArray());
        //回写对象
        for (DynamicObject initWbs : initDatas) {
            Object versionWbsId = initToVersion.get(initWbs.getPkValue());
            // Reverse entry, from versioned id to original id, so replaceWbsDatas moves parent
            // links from version rows back to originals.
            relations.put(versionWbsId,initWbs.getPkValue());
            DynamicObject versionWbs = versionDataMap.get(versionWbsId);
            // Overwrites the original with the version row's values, except identity, version,
            // release link, status and the primary key.
            copyDynamicObject(WBS_EXCLUDEFIELDS, versionWbs, initWbs);
        }
        //保存数据
        SaveServiceHelper.save(initDatas);
        //根据複製前後的id相應的替換父子關係
        replaceWbsDatas(initDatas,relations);
        //更新原始数据的相关发布字段数据
        updateUnReleaseWbsDatas(initDatas);
        //执行反审核，反提交
        OperationServiceHelper.executeOperate("unaudit", "pmts_wbs", initDatas, OperateOption.create());
        // Originals are unaudited and then unsubmitted, the reverse of release's submit-then-audit
        // order. The versioned rows get the same pair below, but they are not deleted here.
        OperationServiceHelper.executeOperate("unsubmit", "pmts_wbs", initDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "pmts_wbs", versionDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unsubmit", "pmts_wbs", versionDatas, OperateOption.create());
    }

    /**
     * 数据回滚
     */
    public static void rollBackTaskDatas(DynamicObject[] versionDatas,Map<Object,Object>relations ) {
        //存放版本数据的表
        Map<Object, DynamicObject> versionDataMap = getDynamicObjectMap(versionDatas);
        //数据初始id与版本id的对应关系
        Map<Object, Object> initToVersion = initToVersion(versionDatas);
        // Same rollback as for WBS, using task entities and TASK_EXCLUDEFIELDS. It runs after the
        // WBS step, so the map can point each task's wbs back to its original.
        DynamicObject[] initDatas = loadDatas("pmts_task",new QFilter("id", "in", initToVersion.keySet()).toArray());
        //回写对象
        for (DynamicObject initTask : initDatas) {
            Object versionTaskId = initToVersion.get(initTask.getPkValue());
            relations.put(versionTaskId,initTask.getPkValue());
            DynamicObject versionTask = versionDataMap.get(versionTaskId);
            // Dependency entries are rebuilt from the version row, then remapped to original ids
            // by replaceTaskDatas.
            copyDynamicObject(TASK_EXCLUDEFIELDS, versionTask, initTask);
        }
        //保存数据
        SaveServiceHelper.save(initDatas);
        //根据複製前後的id相應的替換父子關係
        replaceTaskDatas(initDatas,relations);
        //更新原始数据的相关发布字段数据
        updateUnReleaseTaskDatas(initDatas);
        //执行反审核，反提交
        OperationServiceHelper.executeOperate("unaudit", "pmts_task", initDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unsubmit", "pmts_task", initDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "pmts_task", versionDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unsubmit", "pmts_task", versionDatas, OperateOption.create());
    }

    /**
     * Keys each object by primary key in input order. If a key repeats, the last object wins.
     */
    private static Map<Object, DynamicObject> getDynamicObjectMap(DynamicObject[] datas) {
        //存放数据的map
        Map<Object, DynamicObject> dynamicObjectMap = new LinkedHashMap<>(16);
        for (DynamicObject data : datas) {
            dynamicObjectMap.put(data.getPkValue(), data);
        }
        return dynamicObjectMap;
    }

    /**
     * 构建初始数据id与版本数据id的关联关系
     * @param versionDatas 版本数据对象
     * @return 初始版本id与版本id的对应关系
     */
    private static Map<Object, Object> initToVersion(DynamicObject[] versionDatas) {
        Map<Object, Object> relationMap = new LinkedHashMap<>(16);
        for (DynamicObject versionData : versionDatas) {
            // Keys the map by initid as a Long. If two versioned rows share an initid, only the
            // later one is kept, and only that one is rolled back.
            relationMap.put(versionData.getLong("initid"), versionData.getPkValue());
        }
        return relationMap;
    }

    /**
     * First queries only ids, then loads full objects, which includes entry collections. The
     * LinkedHashSet drops repeated ids, and no match yields an empty array.
     */
    public static DynamicObject[] loadDatas(String entity, QFilter[] qFilter) {
        Set<Object> pkValues = new LinkedHashSet<>(16);
        DynamicObjectCollection col = QueryServiceHelper.query(entity, "id", qFilter);
        col.forEach(obj -> pkValues.add(obj.getLong("id")));

        return BusinessDataServiceHelper.load(pkValues.toArray(new Object[0]),
                MetadataServiceHelper.getDataEntityType(entity));
    }

    /**
     * 保存后将对象中的父子关系调整一下
     * @param tasks 任务对象数据
     * @param relationMap  新任务的旧的关联关系
     * @return
     */
    public static DynamicObject[] replaceTaskDatas(DynamicObject[] tasks, Map<Object,Object>relationMap) {
        // The wbs field and the dependency entries are changed only when a mapping exists, so a
        // WBS missing from the map is kept.
        for (DynamicObject task : tasks) {
            //关联wbs
            DynamicObject wbs = task.getDynamicObject("wbs");
            if (wbs != null && relationMap.get(wbs.getPkValue())!=null) {
                task.set("wbs_id",relationMap.get(wbs.getPkValue()));
            }
            //前置依赖任务
            DynamicObjectCollection frontEntrys = task.getDynamicObjectCollection("prepositiontaskentry");
            // For example, the entry prepositiontask A with A→n1 in the map becomes n1. An
            // unmapped predecessor keeps its current id.
            for (DynamicObject entry : frontEntrys) {
                DynamicObject frontTask = entry.getDynamicObject("prepositiontask");
                if (frontTask != null && relationMap.get(frontTask.getPkValue())!=null) {
                    entry.set("prepositiontask_id",relationMap.get(frontTask.getPkValue()));
                }
            }
            //后置依赖任务
            DynamicObjectCollection postEntrys = task.getDynamicObjectCollection("postpositiontaskentry");
            // Successor entries follow the same rule: they are rewritten only when the referenced
            // task appears in the map.
            for (DynamicObject entry : postEntrys) {
                DynamicObject postTask = entry.getDynamicObject("postpositiontask");
                if (postTask != null && relationMap.get(postTask.getPkValue())!=null) {
                    entry.set("postpositiontask_id",relationMap.get(postTask.getPkValue()));
                }
            }
        }
        // Writes the remapped links to tasks that were saved earlier, then copies card relations
        // for every pair in the map.
        SaveServiceHelper.update(tasks);
        // 处理卡片关系
        copyCardRelations(relationMap);
        return tasks;
    }

    /**
     * 保存后将对象中的父子关系调整一下
     * @param wbses wbs对象数据
     * @param relationMap  新wbs的旧的关联关系
     * @return
     */
    public static DynamicObject[] replaceWbsDatas(DynamicObject[] wbses, Map<Object,Object>relationMap) {
        // A parent is rewritten only when it appears in the map. A root node, or a parent outside
        // the released set, keeps its current value.
        for (DynamicObject wbs : wbses) {
            // 父节点关联
            DynamicObject parent = wbs.getDynamicObject("parent");
            if (parent != null && relationMap.get(parent.getPkValue())!=null) {
                wbs.set("parent_id",relationMap.get(parent.getPkValue()));
            }
        }
        // 保存数据
        SaveServiceHelper.update(wbses);
        return wbses;
    }



    /**
     * 创建新的任务对象
     * @param data
     * @param version
     * @param id
     * @return
     */
    public static DynamicObject createTaskObj(DynamicObject data, DynamicObject version, Object id) {
        // The clone keeps every field of the original, so identity, version, audit and numbering
        // fields are then overwritten.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject newData = (DynamicObject) cloneUtils.clone(data);
        newData.set("id", id);// id
        newData.set("masterid", id);
        newData.set("version", version);// 任务版本
        newData.set("createtime", new Date());
        newData.set("modifytime", new Date());
        newData.set("creator", RequestContext.get().getCurrUserId());
        newData.set("modifier", RequestContext.get().getCurrUserId());
        // The version name is appended to keep numbers distinct. For example, task T001 released
        // as version V1 becomes T001&V1.
        newData.set("number", data.getString("number") + "&" + version.getString("name"));
        // initid is how unRelease and initToVersion find the original again.
        newData.set("initid", data.getPkValue()); // 初始任务
        newData.set("releasestatus", "1"); // 发布状态。1，已发布
        return newData;
    }

    /**
     * 创建新的 wbs对象
     * @param data
     * @param version
     * @param id
     * @return
     */
    public static DynamicObject createWbsObj(DynamicObject data,DynamicObject version, Object id) {
        // Same cloning as createTaskObj. The parent link stays the original until replaceWbsDatas
        // remaps it.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject newData = (DynamicObject) cloneUtils.clone(data);
        newData.set("id", id);// id
        newData.set("masterid", id);
        newData.set("version", version);// 任务版本
        newData.set("createtime", new Date());
        newData.set("modifytime", new Date());
        newData.set("creator", RequestContext.get().getCurrUserId());
        newData.set("modifier", RequestContext.get().getCurrUserId());
        newData.set("number", data.getString("number") + "&" + version.getString("name"));
        newData.set("initid", data.getPkValue()); // 初始任务
        newData.set("releasestatus", "1"); // 发布状态。1:已发布
        return newData;
    }

    /**
     * 将剥离出来的旧id卡片关系转换给新id
     * @param relationMap
     */
    public static void copyCardRelations(Map<Object,Object> relationMap) {
        // Target ids are compared as strings. Relations of type sfc_mromanuftech that target the
        // new ids are passed to BindOrderUtils before any cloning.
        List<String> targetBillIds = objectToString(relationMap.values());
        BindOrderUtils.deleteTargetBillRelations(targetBillIds, "sfc_mromanuftech");
        // The keys include WBS ids as well, but only rows whose target bill type is pmts_task
        // match.
        QFilter qFilter =new QFilter("targetbillid", "in", objectToString(relationMap.keySet()));//目标单据Id
        qFilter = qFilter.and(new QFilter("targetbilltype", "=", "pmts_task"));
        DynamicObjectCollection cardRelations = QueryServiceHelper.query("fmm_task_relations","id",qFilter.toArray());
        Set<Long> releationIds =new LinkedHashSet<>();
        cardRelations.forEach(relation -> releationIds.add(relation.getLong("id")));
        DynamicObject[] relations = BusinessDataServiceHelper.load(releationIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fmm_task_relations"));
        List<DynamicObject> newRelations =new ArrayList<>(16);
        CloneUtils cloneUtils = new CloneUtils(false, true);
        for (DynamicObject relation : relations) {
            DynamicObject newRelation = (DynamicObject) cloneUtils.clone(relation);
            // The stored string is parsed back to a Long so it matches the map's Long keys. For
            // example, "101" becomes 101L and maps to 202.
            long oldTaskId = Long.parseLong(relation.getString("targetbillid"));
            Object newTaskId = relationMap.get(oldTaskId);
            newRelation.set("targetbillid",newTaskId);
            newRelations.add(newRelation);
        }
        // The copies are saved as new rows. The relations on the old ids are left in place.
        SaveServiceHelper.save(newRelations.toArray(new DynamicObject[0]));
    }

    /**
     * Copies field values from fromObj onto toObj, driven by toObj's property list. The primary
     * key, the excluded names and localized properties are skipped.
     */
    public static void copyDynamicObject(Set<String> excludeKeys, DynamicObject fromObj, DynamicObject toObj) {
        DynamicObjectType dynamicObjectType = toObj.getDynamicObjectType();
        ISimpleProperty primaryKey = dynamicObjectType.getPrimaryKey();
        String primaryKeyName = primaryKey.getName();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (excludeKeys.contains(name) || StringUtils.equals(primaryKeyName, name)) {
                continue;
            }
            // Localized properties are skipped, so multilingual values on the target stay as they
            // are.
            if (property instanceof DynamicLocaleProperty) {
                continue;
            }
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                DynamicObjectCollection toObjCol = toObj.getDynamicObjectCollection(name);
                // The target collection is emptied and refilled with new rows. Each row is copied
                // by recursion with the same exclusions, so the target's row ids are not kept.
                toObjCol.clear();
                DynamicObjectCollection fromObjCol = fromObj.getDynamicObjectCollection(name);
                for (DynamicObject fromEntry : fromObjCol) {
                    DynamicObject toEntry = toObjCol.addNew();
                    ProjectPlanReleaseHelper.copyDynamicObject(excludeKeys, fromEntry, toEntry);
                }
            } else {
                // Plain and reference values are assigned directly from the source object.
                toObj.set(name, fromObj.get(name));
            }
        }
    }

    /**
     * Converts each element with toString, keeping iteration order. A null element throws
     * NullPointerException.
     */
    private static List<String> objectToString(Collection collection) {
        List<Object> objects = new ArrayList<>(collection);
        List<String> stringList = new ArrayList<>(objects.size());
        objects.forEach(object -> stringList.add(object.toString()));
        return stringList;
    }




}
