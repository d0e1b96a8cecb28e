/*
 * Helper methods for applying a replacement plan to a document's entry rows. Both sides are
 * matched through the same "material_version_aux" key: genReplacePlanKeys builds it for the plan's
 * main-material rows and genKeysByEntry builds it for document rows. The key uses "0" for the
 * version or auxiliary part when the rep-config flag for that part is off. deleteEntryReplacePlan
 * removes replaced rows and returns their key-to-id map, which resetEntryId can take later to give
 * new rows their old ids. Validation methods return message text, where an empty string means no
 * problem, and buildResultData/isError carry a success flag in a JSON object. The class has no
 * instance fields, so callers share no state through it.
 */
package kd.mmc.fmm.business.replace;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.RepAdvanceInitConsts;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;
import kd.mmc.fmm.business.bom.ext.ReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.constants.ReplaceConsts;

public class ReplacePlanBaseBusiness {
    
    /**
     * 扩展替代方案插件编码
     */
    public static final String EXT_PLGUIN_NUMBER = "FMM_REPLACEPLAN_UPDATEBOM_EXT";
    
    /**
         * 构建匹配优先级数据集合
         * @param mainEntrys
         * @return 
         */
    public Map<Integer, List<DynamicObject>> buildPriorityDataSet(DynamicObjectCollection mainEntrys) {
        // Groups main-material rows by their "priority" value, keeping the original row order
        // inside each group. For example, rows with priorities 2, 1, 2 give {1:[row2],
        // 2:[row1,row3]}. Key iteration order follows HashMap and is not sorted.
        Map<Integer, List<DynamicObject>> priorityMap = new HashMap<>(16);
        for (DynamicObject mainEntry : mainEntrys) {
            final int priority = mainEntry.getInt("priority");
            List<DynamicObject> list = priorityMap.computeIfAbsent(priority, k -> new ArrayList<>(16));
            list.add(mainEntry);
            priorityMap.put(priority, list);
        }
        return priorityMap;
    }
    
    /**
     * 检查是否被替代
     * @param replacePlanMMEntryObj
     * @param mainList
     * @param isAdvRep
     * @return 
     */
    public boolean checkIsReplace(DynamicObject replacePlanMMEntryObj, List<DynamicObject> mainList, boolean isAdvRep) {
        // The plain answer is the row's own "isreplace" flag, except in advance-replacement mode
        // when the row itself is not flagged.
        boolean isReplace = replacePlanMMEntryObj.getBoolean("isreplace");
        // In advance mode with an unflagged row, a flag on any other row in mainList wins and this
        // row counts as not replaced. If no row is flagged, the first row of mainList is treated
        // as the replaced one.
        if (isAdvRep && !isReplace) {
            for (DynamicObject entry : mainList) {
                if (entry.getBoolean("isreplace")) {
                    return isReplace;
                }
            }
            // Reached only when no row in mainList is flagged, so mainList must be non-empty here
            // because get(0) is read.
            return replacePlanMMEntryObj.getPkValue().equals(mainList.get(0).getPkValue());
        }
        return isReplace;
    }
    
    public PluginProxy<IReplacePlanUpdateBomExt> genExtPluginProxy() {
        // The default implementation is wrapped in a proxy registered under EXT_PLGUIN_NUMBER, so
        // callers go through the proxy rather than the plugin object directly.
        IReplacePlanUpdateBomExt extPluginObj = new ReplacePlanUpdateBomExtPlugin();
        PluginProxy<IReplacePlanUpdateBomExt> extPluginProxy =
            PluginProxy.create(extPluginObj, IReplacePlanUpdateBomExt.class, EXT_PLGUIN_NUMBER, null);
        return extPluginProxy;
    }
    
    public DynamicObject getReplacePlan(Long replacePlanId) {
        // Loads the replacement plan by primary key through the cache-backed loader, so repeated
        // calls for the same id read the cache.
        QFilter qfilter = new QFilter("id", "=", replacePlanId);
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_replaceplan", new QFilter[] {qfilter});
    }
    
    public DynamicObject getBomRepConfig() {
        //物料替换配置选择属性
        String selectProperties = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate,istimecarried,processvalue";
        //物料替换配置单ID
        QFilter qfilter = new QFilter("id", "=", ReplaceConsts.BOMREPCONFIGID);
        // Only the listed properties are loaded. The flags this class reads later (entryver,
        // auxproperties, isreduction) are all in the list.
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig", selectProperties,
            new QFilter[] {qfilter});
    }
    
    /**
     * 构建返回结果集
     * @param msg
     * @param isSuccessful
     * @param msg_tag
     * @return
     */
    public JSONObject buildResultData(String msg, boolean isSuccessful, String msg_tag) {
        // isError reads the "result" key written here, so the two methods must keep the same key
        // name.
        JSONObject resultJson = new JSONObject(16);
        resultJson.put("msg", msg);
        resultJson.put("result", isSuccessful);
        resultJson.put("msg_tag", msg_tag);
        return resultJson;
    }
    
    /**
     * 获取替代方案主物料分录
     * @param replacePlan
     * @return
     */
    public DynamicObjectCollection getReplacePlanMMEntry(DynamicObject replacePlan) {
        return replacePlan.getDynamicObjectCollection("mainmaterentry");
    }
    
    /**
     * 获取替代方案替代件分录
     * @param replacePlan
     * @return
     */
    public DynamicObjectCollection getReplacePlanRMEntry(DynamicObject replacePlan) {
        return replacePlan.getDynamicObjectCollection("repmaterentry");
    }
    
    /**
     * 获取替代方案主物料分录
     * @param bomMaterialKeys
     * @param replacePlanMMEntryMap
     * @return
     */
    public DynamicObject getReplacePlanMMEntry(String bomMaterialKeys, Map<String, DynamicObject> replacePlanMMEntryMap) {
        // The key must be built the same way as in getReplacePlanMainMaterialKeys, or the lookup
        // returns null.
        return replacePlanMMEntryMap.get(bomMaterialKeys);
    }
    
    /**
     * 获取替代方案主物料匹配KEY集合
     * @param mainList
     * @param bomRepConfig 
     * @return
     */
    public Map<String, DynamicObject> getReplacePlanMainMaterialKeys(List<DynamicObject> mainList, DynamicObject bomRepConfig) {
        final Map<String, DynamicObject> mmKeyMap = new HashMap<>(16);
        for (final DynamicObject entry : mainList) {
            final DynamicObject materialMft = entry.getDynamicObject("material");
            // genReplacePlanKeys dereferences material.masterid without a null check, so rows
            // lacking either are dropped here before the key is built.
            if (materialMft == null || materialMft.getDynamicObject("masterid") == null) {
                continue;
            }
            // Rows producing the same key overwrite each other, so the last such row in mainList
            // is the one kept.
            mmKeyMap.put(this.genReplacePlanKeys(entry, bomRepConfig), entry);
        }
        return mmKeyMap;
    }
    
    public String genReplacePlanKeys(DynamicObject entry, DynamicObject bomRepConfig) {
        // Builds "masterId_versionId_auxId". For master 100, version 200 and aux 300 with entryver
        // on and auxproperties off, the result is "100_200_0".
        final StringBuilder sb = new StringBuilder();
        final DynamicObject materialMft = entry.getDynamicObject("material");
        // Uses the master material's id, not the row's material id, so rows of different material
        // records under one master share a key.
        sb.append(materialMft.getDynamicObject("masterid").getPkValue());
        sb.append("_");
        if (bomRepConfig.getBoolean("entryver")) {
            final DynamicObject bomVersion = entry.getDynamicObject("bomversion");
            sb.append(bomVersion == null ? "0" : bomVersion.getPkValue());
        } else {
            sb.append("0");
        }
        sb.append("_");
        if (bomRepConfig.getBoolean("auxproperties")) {
            final DynamicObject auxpty = entry.getDynamicObject("auxpty");
            sb.append(auxpty == null ? "0" : auxpty.getPkValue());
        } else {
            sb.append("0");
        }
        return sb.toString();
    }
    
    /**
     * 获取是否被替代
     * @param repObj
     * @return true:已被替代；false：未被替代
     */
    public boolean getIsRep(DynamicObject repObj) {
        // getRepEntrtPriorityMap writes 0 for rows flagged "isrep" and 999 otherwise, so this is
        // true exactly for rows that pass recorded as isrep.
        return repObj.getInt("repuseratio") != 999;
    }
    
    /**
         * 获取替代物料最高优先级替代信息
     * @param isAdvRep
     * @param repEntryCol
     * @return
     */
    public Map<Integer, DynamicObject> getRepEntrtPriorityMap(DynamicObjectCollection repEntryCol, boolean isAdvRep) {
        // Returns one chosen replacement row per "reppriority". As a side effect, every row's
        // "repuseratio" is rewritten and, in advance mode, "isrep" may be switched on.
        final Map<Integer, DynamicObject> repMainObjMap = new LinkedHashMap<>(16);
        final Set<Integer> prioritySet = new HashSet<>(16);
        int size = repEntryCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repObj = repEntryCol.get(i);
            int reppriority = repObj.getInt("reppriority");
            prioritySet.add(reppriority);
            // If several rows of one priority are flagged, the later row replaces the earlier one
            // in the map.
            if (repObj.getBoolean("isrep")) {
                repMainObjMap.put(reppriority, repObj);
            }
            // This sentinel is what getIsRep tests. It is written before the advance-mode pass, so
            // a row promoted below keeps 999.
            repObj.set("repuseratio", repObj.getBoolean("isrep") ? 0 : 999);
        }
        // In advance mode every priority seen must end up with a row. The first row of any
        // priority left empty is promoted. For example, rows (p1, unflagged), (p1, unflagged),
        // (p2, flagged) yield p2→third row and p1→first row, and the first row gets "isrep" true.
        if (isAdvRep) {
            for (Integer priority : prioritySet) {
                if (repMainObjMap.get(priority) == null) {
                    for (int i = 0; i < size; i++) {
                        DynamicObject repObj = repEntryCol.get(i);
                        int reppriority = repObj.getInt("reppriority");
                        if (reppriority == priority) {
                            repMainObjMap.put(reppriority, repObj);
                            repObj.set("isrep", true);
                            break;
                        }
                    }
                }
            }
        }
        return repMainObjMap;
    }
    
    /**
     * 获取分子乘数
     * @param  mole 分子
     * @param done 分母
     * @return 返回分子乘数
     */
    
    public BigDecimal getMultiplyNumber(BigDecimal mole, BigDecimal done, DynamicObject bomRepConfig) {
        // With reduction off the multiplier is 1, so ratios are used as given.
        boolean isReduction = bomRepConfig.getBoolean("isreduction");
        if (!isReduction) {
            return BigDecimal.ONE;
        }
        // The multiplier is 10 raised to the larger decimal-place count. For mole 1.25 (2 places)
        // and done 0.5 (1 place) it is 100, turning both into whole numbers 125 and 50.
        int moleIndex = getNumberOfPoint(mole);
        int doneIndex = getNumberOfPoint(done);
        int maxIndex = doneIndex;
        if (moleIndex > doneIndex) {
            maxIndex = moleIndex;
        }
        StringBuilder pointNumStr = new StringBuilder("1");
        for (int num = 0; num < maxIndex; num++) {
            pointNumStr = pointNumStr.append("0");
        }
        return new BigDecimal(pointNumStr.toString());
    }
    
    /**
     * 获取最大公约数
     * @param  num1 number1
     * @param num2 number2
     * @return max divisor
     */
    public BigDecimal getCommomDivisor(BigDecimal num1, BigDecimal num2, DynamicObject bomRepConfig) {
        // With reduction off the divisor is 1, so division leaves the values unchanged.
        boolean isReduction = bomRepConfig.getBoolean("isreduction");
        if (!isReduction) {
            return BigDecimal.ONE;
        }
        // 辗转相除法获取最大公约数
        while (num2.compareTo(BigDecimal.ZERO) != 0) {
            final BigDecimal temp = num2;
            num2 = num1.remainder(num2);
            num1 = temp;
        }
        return num1;
    }
    
    /**
     * 获取数字小数点位数
     * @param dec 数字
     * @return 小数点位数
     */
    private int getNumberOfPoint(BigDecimal dec) {
        // Trailing zeros are stripped first so that "2.50" counts as 1 decimal place, and
        // toPlainString avoids exponent notation. Whole numbers such as "100" have no '.', so
        // indexOf returns -1 and the method yields 0.
        final String str = dec.stripTrailingZeros().toPlainString();
        final int index = str.indexOf('.');
        if (index <= 0) {
            return 0;
        }
        return str.length() - index - 1;
    }
    
    public OperateOption getOperateOption() {
        // The operation runs with permission checks marked passed, warnings and interactive
        // confirmations ignored, batches of 50 rows and logging on.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        //可交互操作下，标准单据实体支持忽略交互校验功能
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("batchop_batchsize", "50");
        option.setVariableValue("needlog", String.valueOf(true));
        return option;
    }
    
    public String getErrorMsg(OperationResult operationResult) {
        // Builds one message from the first source that yields text, in this order: validator
        // errors (each message prefixed by its validator key), all error infos, the result message
        // when not successful, then the interaction prompt text.
        final StringBuilder errMsg = new StringBuilder();
        final List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (final ValidateResult validateResult : validateErrors) {
            final List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            final String validatorKey = validateResult.getValidatorKey();
            allErrorInfo.forEach(operateErrorInfo -> {
                final String message = operateErrorInfo.getMessage();
                errMsg.append(validatorKey).append(message);
            });
        }
        if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
            errMsg.append(operationResult.getAllErrorInfo());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess() && operationResult.getMessage() != null) {
            errMsg.append(operationResult.getMessage());
        }
        // 如果是可交互报错信息提示
        if (errMsg.length() < 1 && operationResult.getInteractionContext() != null
            && operationResult.getInteractionContext().getSimpleMessage() != null) {
            errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
        }
        // Last resort for a failed result with no text from any source above, so a failure never
        // returns an empty string. A successful result with no errors returns "".
        if (errMsg.length() < 1 && !operationResult.isSuccess()) {
            errMsg.append(operationResult.toString());
        }
        return errMsg.toString();
    }
    
    public boolean isError(JSONObject resultData) {
        // Reads the flag written under "result" by buildResultData. A true flag means success, so
        // the negation is true for errors.
        return !resultData.getBoolean("result");
    }
    
    /**
         * 获取替代方案是否全匹配
     * @param bomEntryIdSet BOM分录
     * @param replacePlan 替代方案
     * @return 替代母件优先级
     */
    public int checkIsFullMatch(Set<Long> bomEntryIdSet, DynamicObject replacePlan, String bizType) {
        final ReplacePlanBusiness impl = new ReplacePlanBusiness();
        // Delegates to ReplacePlanBusiness with the plan's id, the BOM entry ids and the business
        // type, and returns the priority it computes.
        return impl.getPriority(replacePlan.getLong("id"), bomEntryIdSet, bizType);
    }
    
    public boolean isAdvanceRep() {
        return ReplaceUpdateBomUtils.isAdvanceRep();
    }
    
    public void refreshBaseDataCache(String entityname, Long orgId) {
        // Both caches are cleared for the same entity and organisation. The first one is keyed by
        // the entity name directly followed by the organisation id, with no separator.
        final String cacheType = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        final String key = entityname + orgId;
        BaseDataCtrlCacheMrg.clearCache(cacheType, key);
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entityname, orgId);
    }
    
    /**
         * 根据优先级重新构建替代物料集合
     * @param replacePlan
     * @param priority
     * @param rep2mainMap
     * @return
     */
    public DynamicObjectCollection rebuildRepMatEntryColl(DynamicObject replacePlan, int priority,
        Map<Long, DynamicObject> rep2mainMap) {
        // Rebuilds the plan's replacement-row collection in place. Existing replacement rows are
        // cleared, and every main row whose priority differs from the given one is copied in as a
        // replacement row.
        DynamicObjectCollection mmEntryColl = getReplacePlanMMEntry(replacePlan);
        DynamicObjectCollection repEntryColl = getReplacePlanRMEntry(replacePlan);
        repEntryColl.clear();
        //加载初始化关系数据
        DynamicObject initData = loadInitData();
        // Each mapping row names a replacement field and the main field it copies from. Rows with
        // either name empty are skipped.
        DynamicObjectCollection r2ms = initData.getDynamicObjectCollection("entryentity");
        //重复的ID判断
        Set<Long> repeatIdSet = new HashSet<>(16);
        for (DynamicObject mainEntry : mmEntryColl) {
            // Main rows of the chosen priority stay as main materials, so they get no replacement
            // row.
            if (priority == mainEntry.getInt("priority")) {
                continue;
            }
            DynamicObject repEntry = repEntryColl.addNew();
            for (DynamicObject r2m : r2ms) {
                String repFieldNumber = r2m.getString("repentryfieldnumber");
                String mainFieldNumber = r2m.getString("mainentryfieldnumber");
                if (StringUtils.isEmpty(repFieldNumber) || StringUtils.isEmpty(mainFieldNumber)) {
                    continue;
                }
                repEntry.set(repFieldNumber, mainEntry.get(mainFieldNumber));
            }
            Long srcEntryId = mainEntry.getLong("srcentryid");
            // Each replacement row takes its id from the main row's "srcentryid". A missing, zero
            // or already-used value gets a freshly generated id, which is written back onto the
            // main row so ids stay unique within the collection.
            if (srcEntryId == null || srcEntryId.equals(0L) || !repeatIdSet.add(srcEntryId)) {
                reSetSrcEntryId(mainEntry);
            }
            // Id and seq are read from the main row after the possible reset, so the new id is the
            // one used.
            repEntry.set("id", mainEntry.get("srcentryid"));
            repEntry.set("seq", mainEntry.get("srcentryseq"));
            // The map lets callers find the main row behind each rebuilt replacement row by its
            // id.
            rep2mainMap.put(mainEntry.getLong("srcentryid"), mainEntry);
        }
        return repEntryColl;
    }
    
    /**
     * 调整主物料替代件分录主键信息
     * @param mainEntry
     */
    private void reSetSrcEntryId(DynamicObject mainEntry) {
        //生成全局ID,保证分录ID唯一性
        Long id = ORM.create().genLongId("mpdm_replaceplan");
        // Generated from the id sequence of the replacement-plan entity, so the value does not
        // collide with ids that sequence issues.
        mainEntry.set("srcentryid", id);
    }
    
    private DynamicObject loadInitData() {
        // Loads the single init record holding the replacement-to-main field mapping used by
        // rebuildRepMatEntryColl.
        return BusinessDataServiceHelper.loadSingleFromCache(RepAdvanceInitConsts.INITID,
            "mpdm_replaceadvanceinit");
    }
    
    public DynamicObject getOldReplacePlan(DynamicObjectCollection entryColl, Set<Long> entryIdSet) {
        // Returns the plan referenced by the first entry whose id is in entryIdSet. The result is
        // null when no entry matches or when the matching entry has no plan.
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject entry = entryColl.get(i);
            DynamicObject bomReplacePlan = entry.getDynamicObject("entryreplaceplan");
            if (entryIdSet.contains(entry.getPkValue())) {
                return bomReplacePlan;
            }
        }
        return null;
    }
    
    public String genKeysByEntry(DynamicObject entry, DynamicObject bomRepConfig) {
        // The material field must be set on the entry, because its primary key is read and cast to
        // Long without a null check.
        Long materialId = (Long) entry.getDynamicObject(getEntryMaterialField()).getPkValue();
        Long bomVersionId = 0L;
        final String versionField = this.getEntryVersionField();
        final String auxField = getEntryAuxPropertyField();
        // A missing version or auxiliary value becomes 0, matching the "0" placeholder used by
        // genReplacePlanKeys.
        if (entry.getDynamicObject(versionField) != null) {
            bomVersionId = (Long) entry.getDynamicObject(versionField).getPkValue();
        }
        Long bomAuxId = 0L;
        if (entry.getDynamicObject(auxField) != null) {
            bomAuxId = (Long) entry.getDynamicObject(auxField).getPkValue();
        }
        return this.genKeysByMid(materialId, bomVersionId, bomAuxId, bomRepConfig);
    }
    
    public String genKeysByMid(Long materialId, Long bomVersionId, Long bomAuxId, DynamicObject bomRepConfig) {
        StringBuilder sb = new StringBuilder();
        // Same key layout as genReplacePlanKeys, so document rows and plan rows can be compared.
        // With entryver on and auxproperties off, material 100, version 200 and aux 300 give
        // "100_200_0".
        sb.append(materialId);
        sb.append("_");
        if (bomRepConfig.getBoolean("entryver")) {
            sb.append(bomVersionId == null ? "0" : bomVersionId);
        } else {
            sb.append("0");
        }
        sb.append("_");
        if (bomRepConfig.getBoolean("auxproperties")) {
            sb.append(bomAuxId == null ? "0" : bomAuxId);
        } else {
            sb.append("0");
        }
        return sb.toString();
    }
    
    /**
     * The field names returned by these getters are used for document entries by genKeysByEntry,
     * resetEntryId and deleteEntryReplacePlan.
     */
    public String getEntryMaterialField() {
        return "entrymaterialid";
    }
    
    public String getEntryVersionField() {
        return "entryversion";
    }
    
    public String getEntryAuxPropertyField() {
        return "entryauxproperty";
    }
    
    public String getEntryEntity() {
        return "entry";
    }
    
    /**
     * 获取替代物料分录分子
     * @param replaceMaterialEntry 替代物料分录
     * @return 分子
     */
    public BigDecimal getReplaceMaterialEntryMole(DynamicObject replaceMaterialEntry) {
        return replaceMaterialEntry.getBigDecimal("repmole");
    }
    
    /**
     * 获取替代物料分录分母
     * @param replaceMaterialEntry 替代物料分录
     * @return 分母
     */
    public BigDecimal getReplaceMaterialEntryDeno(DynamicObject replaceMaterialEntry) {
        return replaceMaterialEntry.getBigDecimal("repdeno");
    }
    
    /**
     * 检查替代方案数据
     * @param replacePlan 替代方案
     * @param orgId BOM组织ID
     * @return 异常信息描述
     */
    public String checkRepMaterialValidData(DynamicObject replacePlan, Long orgId) {
        DynamicObjectCollection mmEntryColl = getReplacePlanMMEntry(replacePlan);
        DynamicObjectCollection repEntryColl = getReplacePlanRMEntry(replacePlan);
        // Material master ids are gathered from both main and replacement rows. The set removes
        // duplicates so each material is checked and reported once.
        Map<Long, DynamicObject> materialMap = new HashMap<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);
        for (DynamicObject mmEntry : mmEntryColl) {
            DynamicObject materialMft = mmEntry.getDynamicObject("material");
            if (materialMft != null) {
                materialIdSet.add(materialMft.getDynamicObject("masterid").getLong("id"));
                materialMap.put(materialMft.getDynamicObject("masterid").getLong("id"),
                    materialMft.getDynamicObject("masterid"));
            }
        }
        for (DynamicObject repEntry : repEntryColl) {
            DynamicObject materialMft = repEntry.getDynamicObject("repmaterial");
            if (materialMft != null) {
                materialIdSet.add(materialMft.getDynamicObject("masterid").getLong("id"));
                materialMap.put(materialMft.getDynamicObject("masterid").getLong("id"),
                    materialMft.getDynamicObject("masterid"));
            }
        }
        StringBuilder sb = new StringBuilder();
        // Production info is fetched for all gathered materials in the given organisation at once.
        // Each material then gets at most one "missing" message, or separate messages for
        // production-info and master-record state.
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(materialIdSet, orgId);
        for (Long materialId : materialIdSet) {
            DynamicObject mft = mftMap.get(materialId);
            // No production info exists in this organisation, so the master record stored while
            // gathering is used for the number.
            if (mft == null) {
                DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
                DynamicObject material = materialMap.get(materialId);
                sb.append(String.format(
                    ResManager.loadKDString("替代方案“%2$s”的物料“%3$s”在组织“%1$s”下不存在可用且已审核的物料生产信息。",
                        "ReplacePlanBaseBusiness_01", "mmc-fmm-business", new Object[0]),
                    org.getString("name"), replacePlan.getString("number"), material.get("number")));
                sb.append("\r\n");
                continue;
            }
            DynamicObject material = mft.getDynamicObject("masterid");
            // Production info must have status "C" and enable "1". Otherwise a message is added
            // and the master record is checked as well.
            if (!"C".equals(mft.getString("status")) || !"1".equals(mft.getString("enable"))) {
                DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
                sb.append(String.format(
                    ResManager.loadKDString("替代方案“%2$s”的物料“%3$s”在组织“%1$s”下不存在可用且已审核的物料生产信息。",
                        "ReplacePlanBaseBusiness_02", "mmc-fmm-business", new Object[0]),
                    org.getString("name"), replacePlan.getString("number"), material.get("number")));
                sb.append("\r\n");
            }
            // The master record, taken from the production info, is checked separately for status
            // "C" and enable "1". Each failure message ends with "\r\n", and an empty result means
            // every material passed.
            if ("C".equals(material.getString("status")) && "1".equals(material.getString("enable"))) {
            } else {
                sb.append(String.format(
                    ResManager.loadKDString("替代方案“%1$s”的物料“%2$s”不处于可用或审核状态。",
                        "ReplacePlanBaseBusiness_03", "mmc-fmm-business", new Object[0]),
                    replacePlan.getString("number"), material.get("number")));
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * 检查错误信息
     * @param replacePlan
     * @return
     */
    public String checkReplacePlan(DynamicObject replacePlan) {
        // Checks are ordered, so a plan that is both disabled and not at status "C" reports only
        // the disabled message.
        if (!"1".equals(replacePlan.getString("enable"))) {
            return String.format(
                ResManager.loadKDString("替代方案“%1$s”不是可用状态。", "ReplacePlanBaseBusiness_04",
                    "mmc-fmm-business", new Object[0]),
                replacePlan.getString("number"));
        }
        if (!"C".equals(replacePlan.getString("status"))) {
            return String.format(
                ResManager.loadKDString("替代方案“%1$s”不是已审核状态。", "ReplacePlanBaseBusiness_05",
                    "mmc-fmm-business", new Object[0]),
                replacePlan.getString("number"));
        }
        // The empty string means the plan passed both checks.
        return "";
    }
    
    /**
     * 是否为空数据
     * @param data
     * @return
     */
    public boolean isNullCollection(DynamicObjectCollection data) {
        return data == null || data.isEmpty();
    }
    
    /**
     * 重新设置分录ID值
     * @param dataObj
     * @param replaceGroupNo
     * @param replacePlan
     * @param bomRepConfig
     * @param entryIdOldMap
     */
    public void resetEntryId(DynamicObject dataObj, String replaceGroupNo, DynamicObject replacePlan, DynamicObject bomRepConfig,
        Map<String, Long> entryIdOldMap) {
        // Without old ids there is nothing to restore, so the entries keep whatever ids they have.
        if (entryIdOldMap == null || entryIdOldMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection dataEntryColl = dataObj.getDynamicObjectCollection(getEntryEntity());
        Set<Long> execIdSet = new HashSet<>(16);
        Set<String> execStringIdSet = new HashSet<>(16);
        for (int i = 0; i < dataEntryColl.size(); i++) {
            DynamicObject dataEntry = dataEntryColl.get(i);
            DynamicObject bomReplacePlan = dataEntry.getDynamicObject("entryreplaceplan");
            String replaceGroup = dataEntry.getString("entryreplacegroup");
            boolean isReplace = dataEntry.getBoolean("entryisreplace");
            // Only replaced entries that point to this plan qualify, and their group must be empty
            // or equal to replaceGroupNo. This is looser than deleteEntryReplacePlan, which
            // requires a non-empty matching group.
            if (bomReplacePlan != null && bomReplacePlan.getPkValue().equals(replacePlan.getPkValue())
                && (StringUtils.isEmpty(replaceGroup) || replaceGroup.equals(replaceGroupNo)) && isReplace) {
                String materialKeys = genKeysByEntry(dataEntry, bomRepConfig);
                // Only the first entry per material key is considered. Among those, an old id is
                // applied only if it is non-zero and not already given to another entry, so no two
                // rows receive the same id.
                if (execStringIdSet.add(materialKeys)) {
                    Long oldBomEntryId = entryIdOldMap.get(materialKeys);
                    if (oldBomEntryId != null && !oldBomEntryId.equals(0L) && execIdSet.add(oldBomEntryId)) {
                        dataEntry.set("id", oldBomEntryId);
                    }
                }
            }
        }
    }
    
    private boolean isProgrameRep(DynamicObject dataObj) {
        // Identifies a program document by its entity name. For such documents deletion also
        // removes child rows.
        return "fmm_programe".equals(dataObj.getDataEntityType().getName());
    }
    
    /**
     * 删除分录替代方案
     * @param dataObj
     * @param replaceGroupNo
     * @param replacePlan
     * @param bomRepConfig
     * @param dataEntryIdSet
     * @return
     */
    public Map<String, Long> deleteEntryReplacePlan(DynamicObject dataObj, String replaceGroupNo, DynamicObject replacePlan, DynamicObject bomRepConfig,
        Set<Long> dataEntryIdSet) {
        // A null plan means nothing to remove, so an empty map is returned and no entry is
        // touched.
        if (replacePlan == null) {
            return new HashMap<>(16);
        }
        DynamicObjectCollection dataEntryColl = dataObj.getDynamicObjectCollection(getEntryEntity());
        Map<String, Long> oldMap = new HashMap<>(16);
        List<DynamicObject> replaceList = new ArrayList<>(16);
        boolean isProgrameRep = isProgrameRep(dataObj);
        for (int i = 0; i < dataEntryColl.size(); i++) {
            DynamicObject dataEntry = dataEntryColl.get(i);
            DynamicObject bomReplacePlan = dataEntry.getDynamicObject("entryreplaceplan");
            String replaceGroup = dataEntry.getString("entryreplacegroup");
            boolean isReplace = dataEntry.getBoolean("entryisreplace");
            // Only entries of this plan whose replacement group is non-empty and equal to
            // replaceGroupNo are affected.
            if (bomReplacePlan != null && bomReplacePlan.getPkValue().equals(replacePlan.getPkValue())
                 && !StringUtils.isEmpty(replaceGroup)  && replaceGroup.equals(replaceGroupNo)) {
                 // Entries of the group that are not themselves replaced stay in the collection
                 // but lose all replacement settings.
                 if (!isReplace) {
                     dataEntry.set("entryisreplace", Boolean.FALSE);
                     dataEntry.set("entryreplaceplan", null);
                     dataEntry.set("entryreplacegroup", "");
                     dataEntry.set("entryisreplaceplanmm", Boolean.FALSE);
                     dataEntry.set("reppriority", -1);
                     dataEntry.set("reppriority", 0);
                     dataEntry.set("entryreplacestra", "");
                     dataEntry.set("entryreplacemethod", "");
                     dataEntry.set("entryrepbynum", Boolean.valueOf(false));
                     dataEntry.set("entrygrouprepclass", "");
                     dataEntry.set("entrykittingrepclass", "");
                     dataEntry.set("entryreplaceratio", BigDecimal.ZERO);
                     dataEntry.set("entrybyratio", Boolean.valueOf(false));
                 } else {
                     // Replaced entries are collected first and removed after the loop, so the
                     // indexed loop never sees the collection shrink.
                     replaceList.add(dataEntry);
                 }
            }
        }
        if (!replaceList.isEmpty()) {
            // For program documents the child rows of the replaced entries are removed too, so
            // they enter the same removal pass.
            if (isProgrameRep) {
                ProgramBusiness business = new ProgramBusiness();
                List<DynamicObject> nextDataList = business.getChildData(dataObj, replaceList);
                if (nextDataList != null && !nextDataList.isEmpty()) {  
                    replaceList.addAll(nextDataList);
                }
            }
            // Each removed entry's id is recorded under its material key for resetEntryId. When
            // two removed entries share a key, the later one's id is kept.
            for (DynamicObject dataEntry : replaceList) {
                Long dataEntryId = dataEntry.getLong("id");
                String materialKeys = genKeysByEntry(dataEntry, bomRepConfig);
                oldMap.put(materialKeys, dataEntryId);
                dataEntryColl.remove(dataEntry);
                // Removed ids are also dropped from the caller's id set so it no longer refers to
                // rows that are gone.
                if (dataEntryIdSet != null && !dataEntryIdSet.isEmpty()) {
                    dataEntryIdSet.remove(dataEntryId);
                }
            }
        }
        return oldMap;
    }
    
    /**
     * 获取异常信息
     * @param ex 异常
     * @return 异常Massage
     */
    public String getSimpleExceptionString(Exception ex) {
        // Falls back to the full stack-trace text when the exception has no message or an empty
        // one.
        String msg = ex.getMessage();
        if (StringUtils.isEmpty(msg)) {
            msg = ExceptionUtils.getExceptionStackTraceMessage(ex);
        }
        return msg;
    }
    
    /**
     * 获取异常信息
     * @param ex 异常
     * @return 异常堆栈信息
     */
    public String getExceptionString(Exception ex) {
        // Always returns the full stack-trace text, even when the exception has a message.
        return ExceptionUtils.getExceptionStackTraceMessage(ex);
    }
}
