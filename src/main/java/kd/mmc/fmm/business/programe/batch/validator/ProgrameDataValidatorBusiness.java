package kd.mmc.fmm.business.programe.batch.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.util.DateCommonUtils;

public class ProgrameDataValidatorBusiness {

    private static final String MMC_FMM_OPPLUGIN = "mmc-fmm-opplugin";
    private static final String MMC_FMM_FORMPLUGIN = "mmc-fmm-formplugin";

    /**
     * 分配组内求和的固定损耗
     */
    private static final String KEY_GROUP_SUM_ASSIGN_FIX_SCRAP = "groupSumAssignFixScrap";
    private static final String KEY_GROUP_SUM_NOT_ASSIGN_FIX_SCRAP = "groupSumNotAssignFixScrap";
    private static final String KEY_GROUP_SUM_ASSIGN_NUMERATOR = "groupSumAssignNumerator";
    private static final String KEY_GROUP_SUM_NOT_ASSIGN_NUMERATOR = "groupSumNotAssignNumerator";
    private static final String KEY_GROUP_PRORATE = "groupProRate";
    private static final String KEY_GROUP_SUM_ASSIGN_PRORATE = "groupSumAssignProRate";
    private static final String KEY_GROUP_SUM_NOT_ASSIGN_PRORATE = "groupSumNotAssignProRate";
    private static final String KEY_GROUP_NUMERATOR = "groupNumerator";
    private static final String KEY_GROUP_DENOMINATOR = "groupDenominator";
    private static final String KEY_GROUP_FIX_SCRAP = "groupFixScrap";
    private static final String KEY_GROUP_PROD_TYPE = "groupProdType";
    private static final String KEY_GROUP_MATERIAL = "groupMaterial";
    private static final String KEY_GROUP_DESC = "groupDesc";
    private static final String KEY_GROUP_AUX_PROPERTY = "groupAuxProperty";
    private static final String KEY_GROUP_UNIT = "groupUnit";
    private static final String KEY_GROUP_QTY_TYPE = "groupQtyType";
    private static final String KEY_GROUP_VALID_DATE = "groupValidDate";
    private static final String KEY_GROUP_IN_VALID_DATE = "groupInValidDate";
    private static final String KEY_GROUP_IS_JUMP_LEVEL = "groupIsJumpLevel";
    private static final String KEY_GROUP_ASSIGN_DIM = "groupAssignDim";



    private static final String KEY_STAGE_SUM_ASSIGN_FIX_SCRAP = "stageSumAssignFixScrap";
    private static final String KEY_STAGE_SUM_NOT_ASSIGN_FIX_SCRAP = "stageSumNotAssignFixScrap";
    private static final String KEY_STAGE_SUM_ASSIGN_NUMERATOR = "stageSumAssignNumerator";
    private static final String KEY_STAGE_SUM_NOT_ASSIGN_NUMERATOR = "stageSumNotAssignNumerator";
    private static final String KEY_STAGE_NUMERATOR = "stageNumerator";
    private static final String KEY_STAGE_DENOMINATOR = "stageDenominator";
    private static final String KEY_STAGE_BATCH_START_QTY = "stageBatchStartQty";
    private static final String KEY_STAGE_BATCH_END_QTY = "stageBatchEndQty";
    private static final String KEY_STAGE_IS_STAGE_FIX = "stageIsStageFix";
    private static final String KEY_STAGE_FIX_SCRAP = "stageFixScrap";
    private static final String KEY_STAGE_SCRAP_RATE = "stageScrapRate";


    /**
     * 组织-仓库
     * key：组织
     * value：仓库
     */
    private Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>(16);
    /**
     * 启用了仓位的仓库
     */
    private Set<Long> enableLocationWarehouseSet = new HashSet<>(16);
    /**
     * 仓库-仓位
     * key：仓库
     * value：仓位
     */
    private Map<Long, Set<Long>> warehouseLocationMap = new HashMap<>(16);






    /**
     * 校验物料清单数据的合理性
     *
     * @param dataEntity 物料清单数据
     * @return 错误信息
     */
    public String validate(DynamicObject dataEntity) {
        StringBuilder sb = new StringBuilder();
        ProgramBusiness business  =new ProgramBusiness();
        DynamicObject orgObj = dataEntity.getDynamicObject("createorg");
        BigDecimal prorate  = dataEntity.getBigDecimal("prorate");
        boolean isproRate = business.isProRate(orgObj);
        DynamicObject headMaterial = dataEntity.getDynamicObject("material");
        DynamicObject headOrg = dataEntity.getDynamicObject("createorg");
        long headMaterialId = 0;
        if (headMaterial != null) {
            headMaterialId = headMaterial.getLong("id");
        }
        if (isproRate &&  prorate.compareTo(BigDecimal.ZERO)<=0) {
            sb.append(ResManager.loadKDString("产出比例的值必须大于0。", "ProgrameDataValidator_62", MMC_FMM_OPPLUGIN));
        }
        DynamicObject headAuxp = dataEntity.getDynamicObject("auxpro");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(headMaterial, null, headOrg);
        if (isAuxpMustInput && headAuxp == null) {
            sb.append(ResManager.loadKDString("辅助属性为空，请填写辅助属性。", "ProgrameDataValidator_57", MMC_FMM_OPPLUGIN));
        }

        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // 校验工序分录、工序活动明细数据是否合理
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            boolean isStage = row.getBoolean("isstage");
            DynamicObjectCollection activeEntry = row.getDynamicObjectCollection("activeentity");
            if (!isStage && !activeEntry.isEmpty()) {
                sb.append(String.format(ResManager.loadKDString("工序分录第%s行：“阶段”为“否”，不允许录入工序活动明细，请修改。",
                    "ProgrameDataValidator_1", MMC_FMM_OPPLUGIN), i + 1));
            }
            sb.append(checkMustResource(dataEntity,row));
        }

        /*
         * 校验投料清单数据是否合理
         *
         */
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        // 配方产品、联产品、副产品物料集合
        Set<Long> produceMaterialIdSet = new HashSet<>(groupEntry.size());
        if (headMaterial != null) {
            produceMaterialIdSet.add(headMaterial.getLong("id"));
        }
        for (DynamicObject row : groupEntry) {
            String prodType = row.getString("prodtype");
            DynamicObject entryMaterial = row.getDynamicObject("entrymaterial");
            if (("A".equals(prodType) || "B".equals(prodType)) && entryMaterial != null) {
                produceMaterialIdSet.add(entryMaterial.getLong("id"));
            }
        }
        for (int i = 0; i < groupEntry.size(); i++) {
            DynamicObject row = groupEntry.get(i);
            String prodType = row.getString("prodtype");
            DynamicObject entryMaterial = row.getDynamicObject("entrymaterial");
            long entryMaterialId = 0;
            if (entryMaterial != null) {
                entryMaterialId = entryMaterial.getLong("id");
            }
            // 主要用于校验材料列表种是否存在和配方产品、联产品、副产品重复的物料信息，若存在错误信息则进行提示
            if ("D".equals(prodType) && entryMaterialId != 0 && produceMaterialIdSet.contains(entryMaterialId)) {
                sb.append(String.format(ResManager.loadKDString(
                    "物料信息第%s行：“产品类型”为材料的物料，不能与配方产品或者联副产品重复，请修改。", "ProgrameDataValidator_2",
                    MMC_FMM_OPPLUGIN), i + 1));
            }
            // 主要用于校验配方产品、联产品、副产品列表中是否存在和配方产品重复的物料信息，若存在错误信息则进行提示
            if (("A".equals(prodType) || "B".equals(prodType)) && entryMaterialId != 0
                && entryMaterialId == headMaterialId) {
                sb.append(String.format(ResManager.loadKDString(
                    "物料信息第%s行：“产品类型”为联产品、副产品的物料，不能与配方产品重复，请修改。",
                    "ProgrameDataValidator_3", MMC_FMM_OPPLUGIN), i + 1));
            }

            // 固定损耗与变动损耗率不能同时填写：校验当“用量类型”为“固定”，变动损耗率是否存在别录入，若为“是”则进行提示
            // 行变动损耗率
            BigDecimal scrapRate = row.getBigDecimal("scraprate");
            // 用量类型
            String entryQtyType = row.getString("entryqtytype");
            if (BigDecimal.ZERO.compareTo(scrapRate) < 0 && "B".equals(entryQtyType)) {
                sb.append(String.format(ResManager.loadKDString("物料信息第%s行：“用量类型”为“固定”，不允许录入“变动损耗率”，请修改。",
                    "ProgrameDataValidator_15", MMC_FMM_OPPLUGIN), i + 1));
            }
            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
            // 检测用法类型是否为“阶梯”，若录入了阶梯数据
            if (!"C".equals(entryQtyType) && !stageEntry.isEmpty()) {
                sb.append(String.format(ResManager.loadKDString("物料信息第%s行：“用量类型”不为“阶梯”，不允许录入阶梯信息，请修改。",
                    "ProgrameDataValidator_38", MMC_FMM_OPPLUGIN), i + 1));
            }
            // 阶梯批量开始必须小于批量结束
            for (int j = 0; j < stageEntry.size(); j++) {
                DynamicObject subRow = stageEntry.get(j);
                BigDecimal batchStartQty = subRow.getBigDecimal("batchstartqty");
                BigDecimal batchEndQty = subRow.getBigDecimal("batchendqty");
                if(batchStartQty.compareTo(batchEndQty)>=0){
                    sb.append(String.format(ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：“批量（从）”必须小于“批量（至）”，请修改。",
                        "ProgrameDataValidator_39", MMC_FMM_OPPLUGIN), i + 1,j + 1));
                }
                // 当阶梯固定为是时检验变动损耗率是否维护
                boolean isStageFix = subRow.getBoolean("isstagefix");
                BigDecimal stageScrapRate = subRow.getBigDecimal("stagescraprate");
                if(isStageFix && BigDecimal.ZERO.compareTo(stageScrapRate) < 0){
                    sb.append(String.format(ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：“阶梯固定”为“是”，不允许录入“变动损耗率”，请修改。",
                        "ProgrameDataValidator_40", MMC_FMM_OPPLUGIN), i + 1,j + 1));
                }
            }
        }

        // 校验分摊数据
        sb.append(validateAssignData(dataEntity));
        // 校验仓库仓位有效性
        sb.append(validateWarehouseAndLocation(dataEntity));
        return sb.toString();
    }
    /**
     * 校验选中数据的创建组织、项目、WBS、执行组织、发货组织是否一致
     *
     * @param tasks   选中的数据
     * @return 不一致时的提示信息，一致时为null
     */
    public String checkFieldConsistency(DynamicObject[] tasks) {
        Object orgId = null;
        Object projectId = null;
        Object wbsId = null;
        Object executingOrgId = null;
        Object shippingOrgId = null;

        for (DynamicObject task : tasks) {
            Object currentOrgId = getFieldId(task, "org");
            Object currentProjectId = getFieldId(task, "projectnum");
            Object currentWbsId = getFieldId(task, "wbs");
            Object currentExecutingOrgId = getFieldId(task, "executingorg");
            Object currentShippingOrgId = getFieldId(task, "shippingorg");

            if (task == tasks[0]) {
                orgId = currentOrgId;
            } else if (!Objects.equals(orgId, currentOrgId)) {
                return ResManager.loadKDString("选中的数据创建组织不一致，请重新选择。", "TaskListPlugin_2", MMC_FMM_FORMPLUGIN);
            }

            if (task == tasks[0]) {
                projectId = currentProjectId;
            } else if (!Objects.equals(projectId, currentProjectId)) {
                return ResManager.loadKDString("选中的数据项目不一致，请重新选择。", "TaskListPlugin_3", MMC_FMM_FORMPLUGIN);
            }

            if (task == tasks[0]) {
                wbsId = currentWbsId;
            } else if (!Objects.equals(wbsId, currentWbsId)) {
                return ResManager.loadKDString("选中的数据WBS不一致，请重新选择。", "TaskListPlugin_4", MMC_FMM_FORMPLUGIN);
            }

            if (task == tasks[0]) {
                executingOrgId = currentExecutingOrgId;
            } else if (!Objects.equals(executingOrgId, currentExecutingOrgId)) {
                return ResManager.loadKDString("选中的数据执行组织不一致，请重新选择。", "TaskListPlugin_5", MMC_FMM_FORMPLUGIN);
            }

            if (task == tasks[0]) {
                shippingOrgId = currentShippingOrgId;
            } else if (!Objects.equals(shippingOrgId, currentShippingOrgId)) {
                return ResManager.loadKDString("选中的数据发货组织不一致，请重新选择。", "TaskListPlugin_6", MMC_FMM_FORMPLUGIN);
            }
        }

        return null;
    }


    /**
     * 获取字段的id值
     *
     * @param data      数据
     * @param fieldKey  字段标识
     */
    public Object getFieldId(DynamicObject data, String fieldKey) {
        DynamicObject fieldValue = data.getDynamicObject(fieldKey);
        return fieldValue != null ? fieldValue.getPkValue() : null;
    }

    /**
     * 校验仓库仓位有效性
     *
     * @param dataEntity 物料清单数据
     * @return 出错原因
     */
    private String validateWarehouseAndLocation(DynamicObject dataEntity) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        for (int i = 0; i < groupEntry.size(); i++) {
            DynamicObject row = groupEntry.get(i);
            DynamicObject entrySupplyOrg = row.getDynamicObject("entrysupplyorg");
            long entrySupplyOrgId = entrySupplyOrg == null ? 0 : entrySupplyOrg.getLong("id");
            DynamicObject entryWarehouse = row.getDynamicObject("entrywarehouse");
            long entryWarehouseId = entryWarehouse == null ? 0 : entryWarehouse.getLong("id");
            DynamicObject entryLocation = row.getDynamicObject("entrylocation");
            long entryLocationId = entryLocation == null ? 0 : entryLocation.getLong("id");
            DynamicObject entryOutOrg = row.getDynamicObject("entryoutorg");
            long entryOutOrgId = entryOutOrg == null ? 0 : entryOutOrg.getLong("id");
            DynamicObject entryOutWarehouse = row.getDynamicObject("entryoutwarehouse");
            long entryOutWarehouseId = entryOutWarehouse == null ? 0 : entryOutWarehouse.getLong("id");
            DynamicObject entryOutLocation = row.getDynamicObject("entryoutlocation");
            long entryOutLocationId = entryOutLocation == null ? 0 : entryOutLocation.getLong("id");
            // 校验默认发料仓库，仓库必须是供货组织维护的仓库
            if (entryWarehouseId > 0) {
                if (entrySupplyOrgId == 0) {
                    sb.append(String.format(
                        ResManager.loadKDString("物料信息第%s行：“供货组织”为空，不能录入“默认发料仓库”，请修改。",
                            "ProgrameDataValidator_20", MMC_FMM_OPPLUGIN), i + 1));
                } else {
                    Set<Long> warehouseIdSet = orgWarehouseMap.get(entrySupplyOrgId);
                    if (warehouseIdSet == null || !warehouseIdSet.contains(entryWarehouseId)) {
                        sb.append(String.format(
                            ResManager.loadKDString("物料信息第%s行：“默认发料仓库”未在“供货组织”下维护可用的“仓库设置”，请修改。",
                                "ProgrameDataValidator_21", MMC_FMM_OPPLUGIN), i + 1));
                    }
                }
            }
            // 校验默认发料仓位：1.默认发料仓库必须有值；2.必须属于默认发料仓库
            if (entryLocationId > 0) {
                if (entryWarehouseId == 0) {
                    sb.append(String.format(
                        ResManager.loadKDString("物料信息第%s行：“默认发料仓库”为空，不能录入“默认发料仓位”，请修改。",
                            "ProgrameDataValidator_22", MMC_FMM_OPPLUGIN), i + 1));
                } else {
                    if (!enableLocationWarehouseSet.contains(entryWarehouseId)) {
                        sb.append(String.format(
                            ResManager.loadKDString("物料信息第%s行：“默认发料仓库”未启用仓位，不能录入“默认发料仓位”，请修改。",
                                "ProgrameDataValidator_23", MMC_FMM_OPPLUGIN), i + 1));
                    } else {
                        Set<Long> locationIdSet = warehouseLocationMap.get(entryWarehouseId);
                        if (locationIdSet == null || !locationIdSet.contains(entryLocationId)) {
                            sb.append(String.format(
                                ResManager.loadKDString(
                                    "物料信息第%s行：“默认发料仓位”不是“默认发料仓库”下可用的仓位，请修改。",
                                    "ProgrameDataValidator_24", MMC_FMM_OPPLUGIN), i + 1));
                        }
                    }
                }
            }
            // 校验调出仓库：仓库必须是调出组织维护的仓库
            if (entryOutWarehouseId > 0) {
                if (entryOutOrgId == 0) {
                    sb.append(String.format(
                        ResManager.loadKDString("物料信息第%s行：“调出组织”为空，不能录入“调出仓库”，请修改。",
                            "ProgrameDataValidator_25", MMC_FMM_OPPLUGIN), i + 1));
                } else {
                    Set<Long> warehouseIdSet = orgWarehouseMap.get(entryOutOrgId);
                    if (warehouseIdSet == null || !warehouseIdSet.contains(entryOutWarehouseId)) {
                        sb.append(String.format(
                            ResManager.loadKDString("物料信息第%s行：“调出仓库”未在“调出组织”下维护可用的“仓库设置”，请修改。",
                                "ProgrameDataValidator_26", MMC_FMM_OPPLUGIN), i + 1));
                    }
                }
            }
            // 校验调出仓位：1.调出仓库必须有值；2.必须属于调出仓库
            if (entryOutLocationId > 0) {
                if (entryOutWarehouseId == 0) {
                    sb.append(String.format(
                        ResManager.loadKDString("物料信息第%s行：“调出仓库”为空，不能录入“调出仓位”，请修改。",
                            "ProgrameDataValidator_27", MMC_FMM_OPPLUGIN), i + 1));
                } else {
                    if (!enableLocationWarehouseSet.contains(entryOutWarehouseId)) {
                        sb.append(String.format(
                            ResManager.loadKDString("物料信息第%s行：“调出仓库”未启用仓位，不能录入“调出仓位”，请修改。",
                                "ProgrameDataValidator_28", MMC_FMM_OPPLUGIN), i + 1));
                    } else {
                        Set<Long> locationIdSet = warehouseLocationMap.get(entryOutWarehouseId);
                        if (locationIdSet == null || !locationIdSet.contains(entryOutLocationId)) {
                            sb.append(String.format(
                                ResManager.loadKDString("物料信息第%s行：“调出仓位”不是“调出仓库”下可用的仓位，请修改。",
                                    "ProgrameDataValidator_29", MMC_FMM_OPPLUGIN), i + 1));
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 一次性查询用到的所有数据
     *
     * @param dataEntities 配方清单数据
     */
    public void initData(DynamicObject[] dataEntities) {
        Set<Long> allOrgIdSet = new HashSet<>(128);
        Set<Long> allWarehouseIdSet = new HashSet<>(128);
        // 收集查询需要的信息
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
            for (DynamicObject row : groupEntry) {
                DynamicObject entrySupplyOrg = row.getDynamicObject("entrysupplyorg");
                if (entrySupplyOrg != null) {
                    allOrgIdSet.add(entrySupplyOrg.getLong("id"));
                }
                DynamicObject entryWarehouse = row.getDynamicObject("entrywarehouse");
                if (entryWarehouse != null) {
                    allWarehouseIdSet.add(entryWarehouse.getLong("id"));
                }
                DynamicObject entryOutOrg = row.getDynamicObject("entryoutorg");
                if (entryOutOrg != null) {
                    allOrgIdSet.add(entryOutOrg.getLong("id"));
                }
                DynamicObject entryOutWarehouse = row.getDynamicObject("entryoutwarehouse");
                if (entryOutWarehouse != null) {
                    allWarehouseIdSet.add(entryOutWarehouse.getLong("id"));
                }
            }
        }
        // 查询已启用的仓库并构建映射
        orgWarehouseMap = queryEnableWarehouse(allOrgIdSet);
        // 查询启用了仓位的仓库
        enableLocationWarehouseSet = queryEnableLocationWarehouse(allWarehouseIdSet);
        // 查询仓库仓位关系
        warehouseLocationMap = queryWarehouseLocation(enableLocationWarehouseSet);
    }

    /**
     * 查询使用中的仓库
     *
     * @param orgIdSet 组织Id集合
     * @return 组织-仓库映射（组织id:仓库id集合）
     */
    private Map<Long, Set<Long>> queryEnableWarehouse(Set<Long> orgIdSet) {
        QFilter[] filters =
            {new QFilter("org", "in", orgIdSet), new QFilter("initstatus", "=", "B"), new QFilter("startstatus", "=", "B"),
                new QFilter("enable", "=", "1")};
        String selectFields = "id, org, warehouse";
        DynamicObjectCollection warehouseSetupList =
            QueryServiceHelper.query("im_warehousesetup", selectFields, filters);
        if (warehouseSetupList == null || warehouseSetupList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>(warehouseSetupList.size());
        for (DynamicObject setup : warehouseSetupList) {
            long orgId = setup.getLong("org");
            long warehouseId = setup.getLong("warehouse");
            Set<Long> warehouseIdSet = orgWarehouseMap.computeIfAbsent(orgId, v -> new HashSet<>(128));
            warehouseIdSet.add(warehouseId);
        }
        return orgWarehouseMap;
    }

    /**
     * 查询启用了仓位的仓库
     *
     * @param warehouseIdSet 仓库Id集合
     * @return 启用了仓位的仓库id集合
     */
    private Set<Long> queryEnableLocationWarehouse(Set<Long> warehouseIdSet) {
        QFilter[] filters = {new QFilter("id", "in", warehouseIdSet), new QFilter("isopenlocation", "=", true)};
        DynamicObjectCollection warehouseList = QueryServiceHelper.query("bd_warehouse", "id", filters);
        return warehouseList.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 查询仓库下可用的仓位
     *
     * @param warehouseIdSet 启用了仓位的仓库Id集合
     * @return 仓库-仓位映射（仓库id:仓位id集合）
     */
    private Map<Long, Set<Long>> queryWarehouseLocation(Set<Long> warehouseIdSet) {
        QFilter filter = new QFilter("warehouse", "in", warehouseIdSet);
        DynamicObjectCollection referenceList =
            QueryServiceHelper.query("bd_warelocareference", "id, warehouse, location", filter.toArray());
        if (referenceList == null || referenceList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> warehouseLocationMap = new HashMap<>(referenceList.size());
        for (DynamicObject reference : referenceList) {
            long warehouseId = reference.getLong("warehouse");
            long locationId = reference.getLong("location");
            Set<Long> locationIdSet = warehouseLocationMap.computeIfAbsent(warehouseId, v -> new HashSet<>(16));
            locationIdSet.add(locationId);
        }
        return warehouseLocationMap;
    }


    /**
     * 校验分摊数据是否合理
     *
     * @param dataEntity 配方清单数据
     * @return 错误信息
     */
    private String validateAssignData(DynamicObject dataEntity) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // 收集分录工序号
        Set<Integer> processNoSet = new HashSet<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            int processNo = row.getInt("processno");
            processNoSet.add(processNo);
        }
        // 是否启用到产出比例
        ProgramBusiness business  =new ProgramBusiness();
        DynamicObject orgObj = dataEntity.getDynamicObject("createorg");
        boolean isproRate = business.isProRate(orgObj);
        // 校验投料清单的分配数据，各种情况下必填数据是否正确
        sb.append(validateGroupAssignData(dataEntity,isproRate));
        // 校验分摊来源和阶梯的分摊数据，与分摊投料清单的数量或者阶梯分摊数据的统计数据是否一致
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        Set<String> errorMsg = new HashSet<>(2);
        // 阶梯数据、分配数据集合
        Map<String, Map<String, Object>> stageDataMap = collectStageData(dataEntity, errorMsg);
        // 错误信息
        if(!errorMsg.isEmpty()){
            for (String msg : errorMsg) {
                sb.append(msg);
            }
        }
        for (int i = 0; i < groupEntry.size(); i++) {
            DynamicObject row = groupEntry.get(i);
            // 工序号
            int entryProNo = row.getInt("entryprono");
            // 分配用量：分子
            BigDecimal qtyNumerator = row.getBigDecimal("qtynumerator");
            // 待分配用量：分子
            BigDecimal assignNumerator = row.getBigDecimal("assignnumerator");
            // 分配固定损耗
            BigDecimal assignRate = row.getBigDecimal("assignrate");
            // 待分配固定损耗
            BigDecimal tobeAssignRate = row.getBigDecimal("tobeassignrate");
            //产品类型
            String prodType = row.getString("prodtype");
            //已分配产出比
            BigDecimal assignProRate = row.getBigDecimal("assignentryprorate");
            //待分配产出比
            BigDecimal unAssignProRate = row.getBigDecimal("unassignentryprorate");
            // 标准产出比
            BigDecimal entryProRate = row.getBigDecimal("entryprorate");
            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
            // 是否生成了分配数据
            if (entryProNo != 0) {
                if (processNoSet.contains(entryProNo)) {
                    // 阶梯中是否存在大于0的“分配用量：分子”
                    boolean existAssignNumerate = false;
                    for (DynamicObject subRow : stageEntry) {
                        BigDecimal assignedStageNumerator = subRow.getBigDecimal("assignedstagenumerator");
                        if(BigDecimal.ZERO.compareTo(assignedStageNumerator) < 0){
                            existAssignNumerate = true;
                            break;
                        }
                    }
                    if(  isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                        if((entryProRate.compareTo(BigDecimal.ZERO)>0) && assignProRate.compareTo(BigDecimal.ZERO) <= 0){
                            sb.append(String.format(ResManager.loadKDString(
                                    "物料信息第%s行：已分配工序/阶段，但“分配产出比例”为0，请修改。",
                                    "ProgrameDataValidator_61", MMC_FMM_OPPLUGIN), i + 1));
                        }
                    }else {
                        if (BigDecimal.ZERO.compareTo(qtyNumerator) >= 0 && !existAssignNumerate) {
                            sb.append(String.format(ResManager.loadKDString(
                                    "物料信息第%s行：已分配工序/阶段，但“分配用量：分子”、“阶梯信息”中“分配用量：分子”均为0，请修改。",
                                    "ProgrameDataValidator_5", MMC_FMM_OPPLUGIN), i + 1));
                        }
                    }

                } else {
                    sb.append(String.format(
                        ResManager.loadKDString("物料信息第%s行：“工序号”在工序分录不存在，请修改。",
                            "ProgrameDataValidator_4", MMC_FMM_OPPLUGIN), i + 1));
                }
                if (  isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                    // 判断待分配产出比，未分配的不允许存在数据
                    if (BigDecimal.ZERO.compareTo(unAssignProRate) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%s行：已分配工序/阶段，不允许录入“待分配产出比”，请修改。", "ProgrameDataValidator_63",
                                MMC_FMM_OPPLUGIN), i + 1));
                    }
                } else {
                    // 判断待分配用量和待分配固定损耗，均已分配，这些字段只能为0，而未分配的不允许存在数据
                    if (BigDecimal.ZERO.compareTo(assignNumerator) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%s行：已分配工序/阶段，不允许录入“待分配用量：分子”，请修改。", "ProgrameDataValidator_10",
                                MMC_FMM_OPPLUGIN), i + 1));
                    }
                    if (BigDecimal.ZERO.compareTo(tobeAssignRate) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%s行：已分配工序/阶段，不允许录入“待分配固定损耗”，请修改。", "ProgrameDataValidator_11",
                                MMC_FMM_OPPLUGIN), i + 1));
                    }
                }


                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    // 阶梯待分配用量：分子
                    BigDecimal assignStageNumerator = subRow.getBigDecimal("assignstagenumerator");
                    // 阶梯待分配固定损耗
                    BigDecimal assignStageFixScrap = subRow.getBigDecimal("assginstagefixscrap");
                    // 判断阶梯待分配用量和待分配固定损耗，已分配的工序和阶梯不允许有未分配的数据，若存在则报错
                    if (BigDecimal.ZERO.compareTo(assignStageNumerator) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%1$s行，阶梯信息第%2$s行：已分配工序/阶段，不允许录入“待分配用量：分子”，请修改。",
                                "ProgrameDataValidator_12", MMC_FMM_OPPLUGIN), i + 1, j + 1));
                    }
                    if (BigDecimal.ZERO.compareTo(assignStageFixScrap) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%1$s行，阶梯信息第%2$s行：已分配工序/阶段，不允许录入“待分配固定损耗”，请修改。",
                                "ProgrameDataValidator_13", MMC_FMM_OPPLUGIN), i + 1, j + 1));
                    }
                }
            } else {
                // 判断所有的分摊来源数据都为0，也就表明未分配工序和阶段都不能存在数据，不然就需要报错
                // 产出比是存在于分摊来源里
                if (  isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                    if(BigDecimal.ZERO.compareTo(assignProRate) <0){
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%s行：不存在工序/阶段分配数据，不允许录入“分配产出比例”，请修改。",
                                "ProgrameDataValidator_64", MMC_FMM_OPPLUGIN), i + 1));
                    }
                } else {
                    if (BigDecimal.ZERO.compareTo(qtyNumerator) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%s行：不存在工序/阶段分配数据，不允许录入“分配用量：分子”，请修改。",
                                "ProgrameDataValidator_6", MMC_FMM_OPPLUGIN), i + 1));
                    }
                    if (BigDecimal.ZERO.compareTo(assignRate) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%s行：不存在工序/阶段分配数据，不允许录入“分配固定损耗”，请修改。",
                                "ProgrameDataValidator_7", MMC_FMM_OPPLUGIN), i + 1));
                    }
                }


                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    // 阶梯分配用量：分子
                    BigDecimal assignedStageNumerator = subRow.getBigDecimal("assignedstagenumerator");
                    // 阶梯已分配固定损耗
                    BigDecimal assignedStageFixScrap = subRow.getBigDecimal("assginedstagefixscrap");
                    // 判断阶梯分配用量和已分配固定损耗，未分配的工序和阶梯不允许有分配数据，若存在则报错
                    if (BigDecimal.ZERO.compareTo(assignedStageNumerator) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%1$s行，阶梯信息第%2$s行：不存在工序/阶段分配数据，不允许录入“分配用量：分子”，请修改。",
                                "ProgrameDataValidator_8", MMC_FMM_OPPLUGIN), i + 1, j + 1));
                    }
                    if (BigDecimal.ZERO.compareTo(assignedStageFixScrap) < 0) {
                        sb.append(String.format(ResManager.loadKDString(
                                "物料信息第%1$s行，阶梯信息第%2$s行：不存在工序/阶段分配数据，不允许录入“分配固定损耗”，请修改。",
                                "ProgrameDataValidator_9", MMC_FMM_OPPLUGIN), i + 1, j + 1));
                    }
                }
            }
            String groupId = row.getString("groupid");
            if (StringUtils.isNotBlank(groupId)) {
                boolean isSrcStage = entryProNo == 0;
                // 校验分摊来源的阶梯数据和阶梯的分摊数据
                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    sb.append(validateStageAssignData(stageDataMap, subRow, isSrcStage, i, j));
                }
            }
        }
        return sb.toString();
    }


    private String checkMustResource(DynamicObject dataEntity, DynamicObject processRow) {
        if (dataEntity != null) {
            DynamicObject workcenter = dataEntity.getDynamicObject("proroute");
            if (workcenter != null) {
                if (workcenter.containsProperty("ismustres") && workcenter.getBoolean("ismustres")) {
                    DynamicObjectCollection actentryEntityDOC = processRow.getDynamicObjectCollection("activeentity");
                    for (DynamicObject item : actentryEntityDOC) {
                        String actname = "";
                        DynamicObject activity = item.getDynamicObject("activenum");
                        if (activity != null) {
                            actname = activity.getString("name");
                        }
                        if (item.getBigDecimal("basicqty").compareTo(BigDecimal.ZERO) != 0 && item.get("resouce") == null) {
                            return String.format(ResManager.loadKDString("工作中心“%1$s”的资源必录等于“是”，工序活动“%2$s”的工时不等于0时，综合资源字段不允许为空。", "ProgrameDataValidator_91", MMC_FMM_OPPLUGIN),
                                workcenter.getString("name"), actname);
                        }
                    }
                }
                
            }
        }
        return "";
    }


    /**
     * 校验投料清单的分配数据，各种情况下必填数据是否正确
     *
     * @param dataEntity 配方数据
     * @return 错误信息
     */
    private String validateGroupAssignData(DynamicObject dataEntity,boolean isproRate) {
        StringBuilder sb = new StringBuilder();
        // 分配组分摊数据集合
        Map<String, Map<String, Object>> groupDataMap = collectGroupData(dataEntity);
        for (Map.Entry<String, Map<String, Object>> entry : groupDataMap.entrySet()) {
            String groupId = entry.getKey();
            Map<String, Object> map = entry.getValue();
            Set<String> numeratorSet = (Set<String>)map.get(KEY_GROUP_NUMERATOR);
            Set<String> prodRateSet = (Set<String>)map.get(KEY_GROUP_PRORATE);
            Set<String> prodTypeSet = (Set<String>)map.get(KEY_GROUP_PROD_TYPE);
            String prodType = prodTypeSet.iterator().next();
            if (isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                if(prodRateSet != null && prodRateSet.size()> 1){
                    sb.append(String.format(
                            ResManager.loadKDString("分配组“%s”下的“标准产出比”不一致，请修改。","ProgrameDataValidator_59", MMC_FMM_OPPLUGIN),
                            groupId));
                }else if(prodRateSet != null && prodRateSet.size() == 1){
                    String groupProRateStr = prodRateSet.iterator().next();
                    BigDecimal groupProRate = new BigDecimal(groupProRateStr);
                    BigDecimal groupSumAssignProRate = (BigDecimal)map.getOrDefault(KEY_GROUP_SUM_ASSIGN_PRORATE, BigDecimal.ZERO);
                    BigDecimal groupSumNotAssignProRate = (BigDecimal)map.getOrDefault(KEY_GROUP_SUM_NOT_ASSIGN_PRORATE, BigDecimal.ZERO);
                    BigDecimal groupSumProRate = groupSumAssignProRate.add(groupSumNotAssignProRate);
                    if(groupProRate.compareTo(groupSumProRate) !=0){
                        sb.append(String.format(
                                ResManager.loadKDString(
                                        "分配组“%1$s”下的累计“分配产出比”与累计“待分配产出比”之和（%2$s）不等于“标准产出比”（%3$s），请修改。",
                                        "ProgrameDataValidator_60", MMC_FMM_OPPLUGIN),
                                groupId, groupSumProRate.stripTrailingZeros().toPlainString(), groupProRateStr));
                    }
                }
            } else {
                if(numeratorSet != null && numeratorSet.size()> 1){
                    sb.append(String.format(
                            ResManager.loadKDString("分配组“%s”下的“标准用量：分子”不一致，请修改。","ProgrameDataValidator_17", MMC_FMM_OPPLUGIN),
                            groupId));
                }else if(numeratorSet != null && numeratorSet.size() == 1){
                    String groupNumeratorStr = numeratorSet.iterator().next();
                    BigDecimal groupNumerator = new BigDecimal(groupNumeratorStr);
                    BigDecimal groupSumAssignNumerator = (BigDecimal)map.getOrDefault(KEY_GROUP_SUM_ASSIGN_NUMERATOR, BigDecimal.ZERO);
                    BigDecimal groupSumNotAssignNumerator = (BigDecimal)map.getOrDefault(KEY_GROUP_SUM_NOT_ASSIGN_NUMERATOR, BigDecimal.ZERO);
                    BigDecimal groupSumNumerator = groupSumAssignNumerator.add(groupSumNotAssignNumerator);
                    if(groupNumerator.compareTo(groupSumNumerator) !=0){
                        sb.append(String.format(
                                ResManager.loadKDString(
                                        "分配组“%1$s”下的累计“分配用量：分子”与累计“待分配用量：分子”之和（%2$s）不等于“标准用量：分子”（%3$s），请修改。",
                                        "ProgrameDataValidator_41", MMC_FMM_OPPLUGIN),
                                groupId, groupSumNumerator.stripTrailingZeros().toPlainString(), groupNumeratorStr));
                    }
                    if(groupSumAssignNumerator.compareTo(groupNumerator) > 0){
                        sb.append(String.format(
                                ResManager.loadKDString(
                                        "分配组“%1$s”下的累计“分配用量：分子”（%2$s）必须小于等于“标准用量：分子”（%3$s），请修改。",
                                        "ProgrameDataValidator_16", MMC_FMM_OPPLUGIN),
                                groupId, groupSumAssignNumerator.stripTrailingZeros().toPlainString(), groupNumeratorStr));
                    }
                }


            }
            Set<String> denominatorSet = (Set<String>)map.get(KEY_GROUP_DENOMINATOR);
            if(denominatorSet != null && denominatorSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“标准用量：分母”不一致，请修改。","ProgrameDataValidator_18", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<String> fixScrapSet = (Set<String>)map.get(KEY_GROUP_FIX_SCRAP);
            if(fixScrapSet != null && fixScrapSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“固定损耗”不一致，请修改。","ProgrameDataValidator_42", MMC_FMM_OPPLUGIN),
                    groupId));
            }else if(fixScrapSet != null && fixScrapSet.size() == 1){
                String fixScrapStr = fixScrapSet.iterator().next();
                BigDecimal fixScrap = new BigDecimal(fixScrapStr);
                BigDecimal groupSumAssignFixScrap = (BigDecimal)map.getOrDefault(KEY_GROUP_SUM_ASSIGN_FIX_SCRAP, BigDecimal.ZERO);
                BigDecimal groupSumNotAssignFixScrap = (BigDecimal)map.getOrDefault(KEY_GROUP_SUM_NOT_ASSIGN_FIX_SCRAP, BigDecimal.ZERO);
                BigDecimal groupSumFixScrap = groupSumAssignFixScrap.add(groupSumNotAssignFixScrap);

                if(fixScrap.compareTo(groupSumFixScrap) !=0){
                    sb.append(String.format(
                            ResManager.loadKDString(
                                    "分配组“%1$s”下的累计“分配固定损耗”与累计“待分配固定损耗”之和（%2$s）不等于“固定损耗”（%3$s），请修改。",
                                    "ProgrameDataValidator_43", MMC_FMM_OPPLUGIN),
                            groupId, groupSumFixScrap.stripTrailingZeros().toPlainString(), fixScrapStr));
                }
                if(groupSumAssignFixScrap.compareTo(fixScrap) >0){
                    sb.append(String.format(
                            ResManager.loadKDString(
                                    "分配组“%1$s”下的累计“分配固定损耗”（%2$s）必须小于等于“固定损耗”（%3$s），请修改。",
                                    "ProgrameDataValidator_14", MMC_FMM_OPPLUGIN),
                            groupId, groupSumAssignFixScrap.stripTrailingZeros().toPlainString(), fixScrapStr));
                }
            }
            if(  prodTypeSet != null && prodTypeSet.size()> 1){
                sb.append(String.format(
                        ResManager.loadKDString("分配组“%s”下的“产品类型”不一致，请修改。","ProgrameDataValidator_44", MMC_FMM_OPPLUGIN),
                        groupId));
            }
            Set<Long> materialSet = (Set<Long>)map.get(KEY_GROUP_MATERIAL);
            if(materialSet != null && materialSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“物料编码”不一致，请修改。","ProgrameDataValidator_45", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<String> descSet = (Set<String>)map.get(KEY_GROUP_DESC);
            if(descSet != null && descSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“说明”不一致，请修改。","ProgrameDataValidator_46", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<Long> auxPropertySet = (Set<Long>)map.get(KEY_GROUP_AUX_PROPERTY);
            if(auxPropertySet != null && auxPropertySet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“辅助属性”不一致，请修改。","ProgrameDataValidator_47", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<Long> unitSet = (Set<Long>)map.get(KEY_GROUP_UNIT);
            if(unitSet != null && unitSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“基本单位”不一致，请修改。","ProgrameDataValidator_48", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<String> qtyTypeSet = (Set<String>)map.get(KEY_GROUP_QTY_TYPE);
            if(qtyTypeSet != null && qtyTypeSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“用量类型”不一致，请修改。","ProgrameDataValidator_49", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<String> validDateSet = (Set<String>)map.get(KEY_GROUP_VALID_DATE);
            if(validDateSet != null && validDateSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“生效时间”不一致，请修改。","ProgrameDataValidator_53", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<String> inValidDateSet = (Set<String>)map.get(KEY_GROUP_IN_VALID_DATE);
            if(inValidDateSet != null && inValidDateSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“失效时间”不一致，请修改。","ProgrameDataValidator_54", MMC_FMM_OPPLUGIN),
                    groupId));
            }
            Set<Boolean> jumpLevelSet = (Set<Boolean>)map.get(KEY_GROUP_IS_JUMP_LEVEL);
            if(jumpLevelSet != null && jumpLevelSet.size()> 1){
                sb.append(String.format(
                    ResManager.loadKDString("分配组“%s”下的“跳层”不一致，请修改。","ProgrameDataValidator_55", MMC_FMM_OPPLUGIN),
                    groupId));
            }

            Map<String, Integer> groupAssignDimMap = (Map<String, Integer>)map.get(KEY_GROUP_ASSIGN_DIM);
            for (Map.Entry<String, Integer> dimEntry : groupAssignDimMap.entrySet()) {
                String dim = dimEntry.getKey();
                Integer count = dimEntry.getValue();
                if(count > 1 && dim.contains("\u0001")){
                    String[] split = dim.split("\u0001");
                    if(split.length < 2){continue;}
                    sb.append(String.format(
                        ResManager.loadKDString("同一分配组内，物料“%1$s”、工序号“%2$s”存在重复的分录行。","ProgrameDataValidator_56", MMC_FMM_OPPLUGIN),
                        split[1],split[0]));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 收集并归纳分配组的分摊数据，用于后续校验
     *
     * @param dataEntity 物料清单数据
     * @return 分配组分摊数据集合，分配组id为key，分摊数据集合Map为value
     */
    private Map<String, Map<String, Object>> collectGroupData(DynamicObject dataEntity) {
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        Map<String, Map<String, Object>> groupDataMap = new HashMap<>(groupEntry.size());
        for (DynamicObject row : groupEntry) {
            String groupId = row.getString("groupid");
            // 本次校验仅仅针对使用分配组的数据
            if (StringUtils.isBlank(groupId)) {
                continue;
            }
            Map<String, Object> groupMap = groupDataMap.computeIfAbsent(groupId, v -> new HashMap<>(8));
            // 已分配固定损耗
            recordedSumData(groupMap, row, "assignrate", KEY_GROUP_SUM_ASSIGN_FIX_SCRAP);
            // 待分配固定损耗
            recordedSumData(groupMap, row, "tobeassignrate", KEY_GROUP_SUM_NOT_ASSIGN_FIX_SCRAP);
            // 已分配用量：分子
            recordedSumData(groupMap, row, "qtynumerator", KEY_GROUP_SUM_ASSIGN_NUMERATOR);
            // 待分配用量：分子
            recordedSumData(groupMap, row, "assignnumerator", KEY_GROUP_SUM_NOT_ASSIGN_NUMERATOR);
            // 标准用量：分子
            recordedBigDecimalData(groupMap, row, "entryqtynumerator", KEY_GROUP_NUMERATOR);
            // 标准用量：分母
            recordedBigDecimalData(groupMap, row, "entryqtydenominator", KEY_GROUP_DENOMINATOR);
            // 已分配产出比
            recordedSumData(groupMap, row, "assignentryprorate", KEY_GROUP_SUM_ASSIGN_PRORATE);
            // 待分配产出比
            recordedSumData(groupMap, row, "unassignentryprorate", KEY_GROUP_SUM_NOT_ASSIGN_PRORATE);
            // 标准产出比
            recordedBigDecimalData(groupMap, row, "entryprorate", KEY_GROUP_PRORATE);
            // 固定损耗
            recordedBigDecimalData(groupMap, row, "fixscrap", KEY_GROUP_FIX_SCRAP);
            // 产品类型
            recordedStringData(groupMap, row, "prodtype", KEY_GROUP_PROD_TYPE);
            // 物料
            recordedDynamicObjectData(groupMap, row, "entrymaterial", KEY_GROUP_MATERIAL);
            // 说明
            recordedStringData(groupMap, row, "entrydesc", KEY_GROUP_DESC);
            // 辅助属性
            recordedDynamicObjectData(groupMap, row, "entryauxproperty", KEY_GROUP_AUX_PROPERTY);
            // 基本单位
            recordedDynamicObjectData(groupMap, row, "entryunit", KEY_GROUP_UNIT);
            // 用量类型
            recordedStringData(groupMap, row, "entryqtytype", KEY_GROUP_QTY_TYPE);
            // 生效时间
            recordedDateData(groupMap, row, "entryvaliddate", KEY_GROUP_VALID_DATE);
            // 失效时间
            recordedDateData(groupMap, row, "entryinvaliddate", KEY_GROUP_IN_VALID_DATE);
            // 跳层
            recordedBooleanData(groupMap, row, "entryisjumplevel", KEY_GROUP_IS_JUMP_LEVEL);
            // 分配投料的维度
            recordedGroupAssignDim(groupMap, row);
        }
        return groupDataMap;
    }

    /**
     * 记录分配组分摊分录的数据，用于分摊后校验
     *
     * @param dataMap 分配组的分摊数据集合
     * @param row     数据行
     */
    private void recordedGroupAssignDim(Map<String, Object> dataMap, DynamicObject row) {
        int processNo = row.getInt("entryprono");
        DynamicObject material = row.getDynamicObject("entrymaterial");
        String materialNumber = material == null ? "" :  material.getString("number");
        String groupAssignDim = processNo + "\u0001" + materialNumber;
        Map<String, Integer> dimMap = (Map<String, Integer>)dataMap.computeIfAbsent(KEY_GROUP_ASSIGN_DIM, v->new HashMap<>());
        Integer cnt = dimMap.computeIfAbsent(groupAssignDim, v -> 0);
        cnt += 1;
        dimMap.put(groupAssignDim,cnt);
    }

    /**
     * 记录分配组分摊分录的数据，用于分摊后校验
     *
     * @param dataMap 分配组的分摊数据集合
     * @param row     数据行
     * @param fieldKey      字段标识
     * @param mapKey        存储标识
     */
    private void recordedBooleanData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        boolean data = row.getBoolean(fieldKey);
        Set<Boolean> dataSet = (Set<Boolean>)dataMap.computeIfAbsent(mapKey, v->new HashSet<>(4));
        dataSet.add(data);
    }

    /**
     * 记录分配组分摊分录的数据，用于分摊后校验
     *
     * @param dataMap 分配组的分摊数据集合
     * @param row     数据行
     * @param fieldKey      字段标识
     * @param mapKey        存储标识
     */
    private void recordedDateData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        Date data = row.getDate(fieldKey);
        String dataStr = data == null ? "" : DateCommonUtils.formatLongDate(data);
        Set<String> dataSet = (Set<String>)dataMap.computeIfAbsent(mapKey, v->new HashSet<>(4));
        dataSet.add(dataStr);
    }

    /**
     * 记录分配组分摊分录的数据，用于分摊后校验
     *
     * @param dataMap 分配组的分摊数据集合
     * @param row     数据行
     * @param fieldKey      字段标识
     * @param mapKey        存储标识
     */
    private void recordedStringData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        String data =  row.getString(fieldKey);
        data = data == null ? "" : data;
        Set<String> dataSet = (Set<String>)dataMap.computeIfAbsent(mapKey, v->new HashSet<>(4));
        dataSet.add(data);
    }

    /**
     * 记录分配组分摊分录的数据，用于分摊后校验
     *
     * @param dataMap 分配组的分摊数据集合
     * @param row     数据行
     * @param fieldKey      字段标识
     * @param mapKey        存储标识
     */
    private void recordedDynamicObjectData(Map<String, Object> dataMap, DynamicObject row, String fieldKey,
        String mapKey) {
        DynamicObject data = row.getDynamicObject(fieldKey);
        long dataId = data == null ? 0 :  data.getLong("id");
        Set<Long> dataSet = (Set<Long>)dataMap.computeIfAbsent(mapKey, v->new HashSet<>(4));
        dataSet.add(dataId);
    }



    /**
     * 记录分配组分摊分录的数据，用于分摊后校验
     *
     * @param dataMap 分配组的分摊数据集合
     * @param row     数据行
     * @param fieldKey      字段标识
     * @param mapKey        存储标识
     */
    private void recordedBigDecimalData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        BigDecimal data = row.getBigDecimal(fieldKey);
        String dataStr = data.stripTrailingZeros().toPlainString();
        Set<String> dataSet = (Set<String>)dataMap.computeIfAbsent(mapKey, v->new HashSet<>(4));
        dataSet.add(dataStr);
    }

    /**
     * 记录求和分配组分摊分录的数据，用于分摊后校验
     *
     * @param dataMap 分配组的分摊数据集合
     * @param row     数据行
     * @param fieldKey      字段标识
     * @param mapKey        存储标识
     */
    private void recordedSumData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        BigDecimal data = row.getBigDecimal(fieldKey);
        BigDecimal sumData = (BigDecimal)dataMap.getOrDefault(mapKey, BigDecimal.ZERO);
        sumData = sumData.add(data);
        dataMap.put(mapKey, sumData);
    }

    /**
     * 校验分摊来源的阶梯数据和阶梯的分摊数据
     *
     * @param stageDataMap 阶梯数据、分配数据集合
     * @param subRow      阶梯数据行
     * @param isSrcStage  true:来源阶梯
     * @return 校验有误的原因：错误信息
     */
    private String validateStageAssignData(Map<String, Map<String, Object>> stageDataMap, DynamicObject subRow, boolean isSrcStage, int i, int j) {
        StringBuilder sb = new StringBuilder();
        long subRowId = subRow.getLong("id");
        long stageSourceId = subRow.getLong("stagesourceid");
        String stageSourceIdStr = isSrcStage?String.valueOf(subRowId):String.valueOf(stageSourceId);
        Map<String, Object> stageMap = stageDataMap.get(stageSourceIdStr);
        if(stageMap == null || stageMap.isEmpty()){return "";}
        // 阶梯已分配固定损耗的统计数据
        BigDecimal stageSumAssignFixScrap = (BigDecimal)stageMap.get(KEY_STAGE_SUM_ASSIGN_FIX_SCRAP);
        // 阶梯的固定损耗
        BigDecimal stageFixScrap = subRow.getBigDecimal("stagefixscrap");
        if (stageSumAssignFixScrap != null && stageSumAssignFixScrap.compareTo(stageFixScrap) >0) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的累计“分配固定损耗”必须小于等于“固定损耗”，请修改。",
                    "ProgrameDataValidator_32", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }

        // 阶梯已分配用量：分子的统计数据
        BigDecimal stageSumAssignNumerator = (BigDecimal)stageMap.get(KEY_STAGE_SUM_ASSIGN_NUMERATOR);
        BigDecimal stageNumerator = subRow.getBigDecimal("stagenumerator");
        if (stageSumAssignNumerator != null && stageSumAssignNumerator.compareTo(stageNumerator) >0) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的累计“分配用量：分子”不能大于“标准用量：分子”，请修改。",
                    "ProgrameDataValidator_33", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }
        // 阶梯标准用量：分子
        Set<String> stageNumeratorSet = (Set<String>)stageMap.get(KEY_STAGE_NUMERATOR);
        if (stageNumeratorSet != null && stageNumeratorSet.size() > 1) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“标准用量：分子”不一致，请修改。",
                    "ProgrameDataValidator_34", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }
        // 阶梯标准用量：分母
        Set<String> stageDenominatorSet = (Set<String>)stageMap.get(KEY_STAGE_DENOMINATOR);
        if (stageDenominatorSet != null && stageDenominatorSet.size() > 1) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“标准用量：分母”不一致，请修改。",
                    "ProgrameDataValidator_35", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }
        // 阶梯批量（从）
        Set<String> batchStartQtySet = (Set<String>)stageMap.get(KEY_STAGE_BATCH_START_QTY);
        if (batchStartQtySet != null && batchStartQtySet.size() > 1) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“批量（从）”不一致，请修改。",
                    "ProgrameDataValidator_36", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }
        // 阶梯批量（至）
        Set<String> batchEndQtySet = (Set<String>)stageMap.get(KEY_STAGE_BATCH_END_QTY);
        if (batchEndQtySet != null && batchEndQtySet.size() > 1) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“批量（至）”不一致，请修改。",
                    "ProgrameDataValidator_37", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }
        // 阶梯固定
        Set<Boolean> stageFixSet = (Set<Boolean>)stageMap.get(KEY_STAGE_IS_STAGE_FIX);
        if (stageFixSet != null && stageFixSet.size() > 1) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“阶梯固定”不一致，请修改。",
                    "ProgrameDataValidator_50", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }
        // 阶梯固定损耗
        Set<BigDecimal> fixScrapSet = (Set<BigDecimal>)stageMap.get(KEY_STAGE_FIX_SCRAP);
        if (fixScrapSet != null && fixScrapSet.size() > 1) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“固定损耗”不一致，请修改。",
                    "ProgrameDataValidator_51", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }
        // 阶梯变动损耗率
        Set<BigDecimal> scrapRateSet = (Set<BigDecimal>)stageMap.get(KEY_STAGE_SCRAP_RATE);
        if (scrapRateSet != null && scrapRateSet.size() > 1) {
            sb.append(String.format(
                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“变动损耗率”不一致，请修改。",
                    "ProgrameDataValidator_52", MMC_FMM_OPPLUGIN), i + 1, j + 1));
        }

        return sb.toString();
    }

    /**
     * 收集并归纳分配的阶梯数据，用于后续校验
     *
     * @param dataEntity 物料清单数据
     * @param errorMsg   错误信息
     * @return 处理后数据，key：来源阶梯id，value：阶梯数据
     */
    private Map<String, Map<String, Object>> collectStageData(DynamicObject dataEntity, Set<String> errorMsg) {
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        // <来源阶梯id, 阶梯数据>
        Map<String, Map<String, Object>> stageDataMap = new HashMap<>(groupEntry.size());
        for (int i = 0; i < groupEntry.size(); i++) {
            DynamicObject row = groupEntry.get(i);
            String groupId = row.getString("groupid");
            if (StringUtils.isBlank(groupId)) {
                continue;
            }
            String entryQtyType = row.getString("entryqtytype");
            // 用量类型不为阶梯时跳过
            if(!"C".equals(entryQtyType)){continue;}
            // 工序号为0表示来源阶梯
            int entryProNo = row.getInt("entryprono");
            boolean isSrcStage = entryProNo == 0;
            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
            for (int j = 0; j < stageEntry.size(); j++) {
                DynamicObject subRow = stageEntry.get(j);
                long subRowId = subRow.getLong("id");
                String stageSourceId = subRow.getString("stagesourceid");
                // 收集校验数据
                if(isSrcStage){
                    stageSourceId = String.valueOf(subRowId);
                    // 校验源阶梯，抛出错误：数据有误，该行是源阶梯，但主键为空。
                    if(subRowId==0){
                        errorMsg.add(String.format(
                            ResManager.loadKDString(
                                "物料信息第%1$s行，阶梯信息第%2$s行：数据有误，该行是源阶梯，但主键为空。",
                                "ProgrameDataValidator_30", MMC_FMM_OPPLUGIN), i + 1, j + 1));
                    }
                }else {
                    // 校验分配出来的阶梯, 抛出错误：数据有误，该行是分配出来的阶梯，但“来源阶梯ID”为空。
                    if(StringUtils.isBlank(stageSourceId)){
                        errorMsg.add(String.format(
                            ResManager.loadKDString(
                                "物料信息第%1$s行，阶梯信息第%2$s行：数据有误，该行是分配出来的阶梯，但“来源阶梯ID”为空。",
                                "ProgrameDataValidator_31", MMC_FMM_OPPLUGIN), i + 1, j + 1));
                    }
                }

                Map<String, Object> stageMap = stageDataMap.computeIfAbsent(stageSourceId, v -> new HashMap<>(16));
                // 分配阶梯分摊数量：分子
                recordedSumData(stageMap, subRow, "assignedstagenumerator", KEY_STAGE_SUM_ASSIGN_NUMERATOR);
                // 未分配阶梯分摊数量：分子
                recordedSumData(stageMap, subRow, "assignstagenumerator", KEY_STAGE_SUM_NOT_ASSIGN_NUMERATOR);
                // 分配阶梯分摊固定损耗
                recordedSumData(stageMap, subRow, "assginedstagefixscrap", KEY_STAGE_SUM_ASSIGN_FIX_SCRAP);
                // 未分配阶梯分摊固定损耗
                recordedSumData(stageMap, subRow, "assginstagefixscrap", KEY_STAGE_SUM_NOT_ASSIGN_FIX_SCRAP);
                // 阶梯标准用量：分子
                recordedBigDecimalData(stageMap, subRow, "stagenumerator", KEY_STAGE_NUMERATOR);
                // 阶梯标准用量：分母
                recordedBigDecimalData(stageMap, subRow, "stagedenominator", KEY_STAGE_DENOMINATOR);
                // 阶梯批量（从）
                recordedBigDecimalData(stageMap, subRow, "batchstartqty", KEY_STAGE_BATCH_START_QTY);
                // 阶梯批量（至）
                recordedBigDecimalData(stageMap, subRow, "batchendqty", KEY_STAGE_BATCH_END_QTY);
                // 阶梯固定
                recordedBooleanData(stageMap, subRow, "isstagefix", KEY_STAGE_IS_STAGE_FIX);
                // 阶梯固定损耗
                recordedBigDecimalData(stageMap, subRow, "stagefixscrap", KEY_STAGE_FIX_SCRAP);
                // 阶梯变动损耗率
                recordedBigDecimalData(stageMap, subRow, "stagescraprate", KEY_STAGE_SCRAP_RATE);
            }
        }
        return stageDataMap;
    }

}
