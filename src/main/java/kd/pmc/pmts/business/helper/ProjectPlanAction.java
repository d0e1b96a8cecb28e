/*
 * Base of the plan-type sync actions: the records of one entity (its pks) that were added or
 * changed under one plan type are copied into, or refreshed in, the other preset plan types. add
 * groups the added records by their plan type and, for each other preset plan type whose sync
 * setting (syncobj of its pmts_plantype record, read by the subclass's hasSyncObj) allows it, draws
 * new ids and code-rule numbers, lets the subclass copy the records and saves the copies. A copy
 * keeps the pk of its source in sourceid.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A subclass supplies copy, hasSyncObj and copyEdit; whatever its copy puts into copyObjs is saved
 * by add.
 */
public abstract class ProjectPlanAction {

    /**
     * 同步时不从源数据复制的字段：副本自身的标识、编码、计划类型、来源及审计信息
     */
    protected static final Set<String> CAN_NOTCOPY_PROP = new HashSet<>(Arrays.asList("id", "masterid", "number",
            "longnumber", "plantype", "sourceid", "status", "creator", "createtime", "auditor", "audittime"));

    /**
     * Pks of the records to sync, all of entity entityNumber; they are loaded in add.
     */
    private final List<Object> pks;

    /**
     * The entity number is also used for the code-rule numbers and for the copy lookup in
     * queryCopyWbsPks.
     */
    private final String entityNumber;

    public ProjectPlanAction(List<Object> pks, String entityNumber) {
        this.pks = pks;
        this.entityNumber = entityNumber;
    }

    /**
     * Looked up in the metadata cache on each call rather than kept in a field.
     */
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * Called by add once per source and target plan-type pair. objs, numbers and ids are
     * index-aligned and all have the same length.
     */
    public abstract void copy(List<DynamicObject> objs, List<DynamicObject> copyObjs, String[] numbers, long[] ids,
            ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType);

    /**
     * Receives the target plan type's syncobj, or null when its pmts_plantype record is missing.
     * Returning false skips that target.
     */
    public abstract boolean hasSyncObj(String syncObj);

    /**
     * Unlike copy, the target plan type arrives here as a raw id, and the sources are keyed by
     * their pk.
     */
    public abstract void copyEdit(Map<Object, DynamicObject> sourceObjsMap, List<DynamicObject> copyObjs,
            ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, long targetPlanType);

    /**
     * 新增数据同步到其他计划类型
     */
    public void add() {
        // The LinkedHashMap keeps the groups in the order in which their first record was loaded.
        Map<Long, List<DynamicObject>> objsByPlanType = new LinkedHashMap<>(4);
        for (DynamicObject obj : BusinessDataServiceHelper.load(pks.toArray(), getEntityType())) {
            objsByPlanType.computeIfAbsent(obj.getLong("plantype_id"), k -> new ArrayList<>()).add(obj);
        }
        for (Map.Entry<Long, List<DynamicObject>> planTypeObjs : objsByPlanType.entrySet()) {
            ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType = ProjectPlanTypeHelper.PlanTypeEnum.getPlanTypeById(planTypeObjs.getKey());
            // Records whose plan type is not a preset type are not synced.
            if (sourcePlanType == null) {
                continue;
            }
            List<DynamicObject> objs = planTypeObjs.getValue();
            for (ProjectPlanTypeHelper.PlanTypeEnum targetPlanType : ProjectPlanTypeHelper.PlanTypeEnum.values()) {
                // This query runs for every target, including the source type itself. With three
                // preset types and records of two source types, it runs six times.
                DynamicObject planType = QueryServiceHelper.queryOne("pmts_plantype", "syncobj",
                        new QFilter("id", "=", targetPlanType.getId()).toArray());
                if (targetPlanType == sourcePlanType || !hasSyncObj(planType == null ? null : planType.getString("syncobj"))) {
                    continue;
                }
                // One new id and one code-rule number are drawn per source record. For example, 4
                // records synced into 2 other types draw 8 ids and 8 numbers, in two batches of 4.
                long[] ids = ID.genLongIds(objs.size());
                String[] numbers = new String[objs.size()];
                for (int i = 0; i < objs.size(); i++) {
                    // The number is drawn for the org of the current request context, not the org
                    // of the record.
                    numbers[i] = CodeRuleServiceHelper.getNumber(entityNumber, objs.get(i), String.valueOf(RequestContext.get().getOrgId()));
                }
                List<DynamicObject> copyObjs = new ArrayList<>(objs.size());
                copy(objs, copyObjs, numbers, ids, sourcePlanType, targetPlanType);
                // The copies are saved per target plan type, before the next target is handled.
                SaveServiceHelper.save(copyObjs.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 副本的标识、编码、计划类型和来源
     */
    protected void resetField(DynamicObject copyObj, DynamicObject srcObj, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType,
            ProjectPlanTypeHelper.PlanTypeEnum targetPlanType, long id, String number) {
        // masterid takes the same new id as id.
        copyObj.set("id", id);
        copyObj.set("masterid", id);
        copyObj.set("number", number);
        copyObj.set("plantype", targetPlanType.getId());
        // sourceid is what queryCopyWbsPks matches on to find this copy again.
        copyObj.set("sourceid", srcObj.getPkValue());
    }

    /**
     * 已保存的目标计划类型副本：源数据id -> 副本（id、longnumber）
     */
    protected Map<Object, DynamicObject> queryCopyWbsPks(List<Object> sourcePks, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
        Map<Object, DynamicObject> copies = new HashMap<>(8);
        // An empty pk list or a missing plan type returns an empty map without querying.
        if (sourcePks.isEmpty() || targetPlanType == null) {
            return copies;
        }
        QFilter[] filters = {new QFilter("sourceid", "in", sourcePks), new QFilter("plantype", "=", targetPlanType.getId())};
        for (DynamicObject copy : QueryServiceHelper.query(entityNumber, "id,longnumber,sourceid", filters)) {
            // If several copies of one plan type share a sourceid, the last row read is the one
            // kept.
            copies.put(copy.get("sourceid"), copy);
        }
        return copies;
    }
}
