/*
 * Mirrors changed WBS records into the bd_wbs table when a business event arrives. handleEvent
 * first lets the parent class process the event, then loads the pmts_wbs records for the inherited
 * ids collection. createBdWbs pairs each record with the bd_wbs row that has the same primary key,
 * and builds a new row when none exists. New rows are saved and then passed to the base-data
 * add-new handler, while existing rows are only saved. Every WBS record is then flagged as synced
 * and saved back, after both bd_wbs saves have been called.
 */
package kd.pmc.event.wbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.AbstractProjectServiceEvent;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * WBS服务端实现类
 * </p>
 */
public class SynsWbsServiceEvent extends AbstractProjectServiceEvent {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The parent's return value is cast to Long and unboxed, so it must be a non-null Long; it
        // is returned unchanged as this method's result. The ids field is read only after this
        // call.
        long eventId = (Long) super.handleEvent(evt);
        EntityEvent entityEvent = (EntityEvent) evt;
        // 操作类型
        String operation = entityEvent.getOperation();
        // 获取变更WBS的数据
        List<DynamicObject> dataEntities = new ArrayList<>(ids.size());
        // Ids with no cached pmts_wbs record are absent from the returned map, so dataEntities can
        // be shorter than ids, and its order follows the map's iteration order.
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache(
                        ids.toArray(new Long[ids.size()]), "pmts_wbs");
        dynamicObjectMap.forEach((id, obj) -> dataEntities.add(obj));

        // 实际业务处理
        Map<String, List<DynamicObject>> dynMap = createBdWbs(dataEntities, operation);
        List<DynamicObject> saveDynList = dynMap.get("saveDynList");
        List<DynamicObject> updateDynList = dynMap.get("updateDynList");
        // Only newly built rows get the base-data add-new handling, and it runs after they have
        // been saved.
        if (CollectionUtils.isNotEmpty(saveDynList)) {
            SaveServiceHelper.save(saveDynList.toArray(new DynamicObject[saveDynList.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(saveDynList.toArray(new DynamicObject[saveDynList.size()]));
        }

        if (CollectionUtils.isNotEmpty(updateDynList)) {
            SaveServiceHelper.save(updateDynList.toArray(new DynamicObject[updateDynList.size()]));
        }
        //更新同步标记
        updateSyncFlag(dataEntities);
        return eventId;
    }

    /**
     * 组装bd_wbs中间表对象
     *
     * @param dataEntities 变更数据
     * @param operation 操作类型
     * @return 新增与修改的bd_wbs对象
     */
    private Map<String, List<DynamicObject>> createBdWbs(List<DynamicObject> dataEntities, String operation) {
        // 查询表bd_wbs数据
        Map<Object, DynamicObject> bdDynMap =
                BusinessDataServiceHelper.loadFromCache(
                        ids.toArray(new Long[ids.size()]), "bd_wbs");
        List<DynamicObject> saveDynList = new ArrayList<>();
        List<DynamicObject> updateDynList = new ArrayList<>();

        // The bd_wbs lookup uses the same ids as the WBS load, so a bd_wbs row is matched to its
        // WBS record by a shared primary key; new rows copy the WBS id and masterid to keep that
        // pairing.
        for (DynamicObject dataEntity : dataEntities) {
            Long pkValue = (Long) dataEntity.getPkValue();
            DynamicObject bdWbsDyn = bdDynMap.get(pkValue);
            // bd_wbs不存在添加，反之则修改
            if (bdWbsDyn == null) {
                bdWbsDyn = BusinessDataServiceHelper.newDynamicObject("bd_wbs");
                bdWbsDyn.set("id", dataEntity.getLong("id"));
                bdWbsDyn.set("masterid", dataEntity.getLong("masterid"));
                bdWbsDyn.set("createorg", dataEntity.get("createorg"));
                bdWbsDyn.set("useorg", dataEntity.get("useorg"));
                bdWbsDyn.set("org", dataEntity.get("org"));
                bdWbsDyn.set("accountingorg", dataEntity.get("accountingorg"));
                bdWbsDyn.set("profitcenter", dataEntity.get("profitcenter"));
                bdWbsDyn.set("currency", dataEntity.get("currency"));
                bdWbsDyn.set("exratetable", dataEntity.get("exratetable"));
                bdWbsDyn.set("costcarrymethod", dataEntity.get("costcarrymethod"));
                bdWbsDyn.set("feecarrymethod", dataEntity.get("feecarrymethod"));
                bdWbsDyn.set("exchangetype", dataEntity.get("exchangetype"));
                // ctrlstrategy and datasource are fixed char values written only when the row is
                // created, so later syncs never change them.
                bdWbsDyn.set("ctrlstrategy", '5');
                bdWbsDyn.set("datasource", '2');
                saveDynList.add(bdWbsDyn);
            } else {
                updateDynList.add(bdWbsDyn);
            }
            // 更新需要进行修改的字段
            Map<String, String> updataMap = getUpdataMap();
            for (Map.Entry<String, String> updateEntry : updataMap.entrySet()) {
                bdWbsDyn.set(updateEntry.getKey(), dataEntity.get(updateEntry.getValue()));
            }
        }
        Map<String, List<DynamicObject>> dynMap = new HashMap<>(16);
        dynMap.put("saveDynList", saveDynList);
        dynMap.put("updateDynList", updateDynList);
        return dynMap;
    }

    /**
     * 同步更新Map
     *
     * @return bd_wbs字段与WBS字段的对应关系
     */
    public Map<String, String> getUpdataMap() {
        // Keys are bd_wbs property names and values are WBS property paths read with
        // DynamicObject.get. A fresh map is built on each call, and the unspecified iteration
        // order does not matter because each key is set once.
        Map<String, String> updateMap = new HashMap<>(16);
        updateMap.put("status", "status");
        updateMap.put("enable", "enable");
        updateMap.put("number", "number");
        updateMap.put("name", "name");
        updateMap.put("project", "projectnum.id");
        updateMap.put("parent", "parent.id");
        updateMap.put("businessstate", "businessstate");
        // The one plain field whose name differs: bd_wbs ischeck takes the WBS costobj value.
        updateMap.put("ischeck", "costobj");
        updateMap.put("isplan", "isplan");
        updateMap.put("isinvoice", "isinvoice");
        updateMap.put("creator", "creator");
        updateMap.put("modifier", "modifier");
        updateMap.put("createtime", "createtime");
        updateMap.put("modifytime", "modifytime");
        updateMap.put("longnumber", "longnumber");
        updateMap.put("fullname", "fullname");
        updateMap.put("isleaf", "isleaf");
        updateMap.put("level", "level");
        updateMap.put("profitcenter", "profitcenter.id");
        updateMap.put("accountingorg", "accountingorg.id");
        updateMap.put("prostatus", "prostatus.id");
        updateMap.put("currency", "currency");
        updateMap.put("exratetable", "exratetable");
        updateMap.put("costcarrymethod", "costcarrymethod");
        updateMap.put("feecarrymethod", "feecarrymethod");
        updateMap.put("exchangetype", "exchangetype");
        return updateMap;
    }

    /**
     * 数据同步成功后更新同步标记
     * @param dataEntities 已同步的WBS数据
     */
    private void updateSyncFlag(List<DynamicObject> dataEntities) {
        for (DynamicObject wbsDyn : dataEntities) {
            wbsDyn.set("syncsucess", Boolean.TRUE);
            // syswbs points each WBS record at its own primary key, which is also the id of its
            // bd_wbs row.
            wbsDyn.set("syswbs", wbsDyn.getPkValue());
        }
        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[dataEntities.size()]));
    }



}
