/*
 * Static helpers for item replacement on manufacturing BOM entries (pdm_mftbomentry) and on
 * programe group entries (fmm_programegroupentry). They query those entries, bucket them by owner
 * id plus replacement group, find conflicting replacement plans, validate a plan and read flags
 * from the enabled mpdm_bomrepconfig record. Buckets use keys built by getBomKeys: owner 100 with
 * group "01" gives "100_01". The same key links entryMap, materialIdMap, replaceGroupMap and the
 * returned maps. A type argument, resolved by isBomRep, picks the entity family and its field
 * names (bomid/entrymaterialid or programeid/entrymaterial). The class holds no state; lookup
 * caches are maps the caller passes in, and the calls fill them.
 */
package kd.mmc.fmm.business.bom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;

/*************************************************
 * @description : 物料清单项替代通用辅助工具类
 *************************************************/
public class BomReplaceUtils {

    /**
     * Entity identifiers used by the queries below. They are public static and not final, so code
     * that assigns them changes every query in this class.
     */
    public static String ENTITY_BOM = "pdm_mftbom";
    public static String ENTITY_PROGRAME = "fmm_programe";
    public static String ENTITY_MATERIAL = "bd_material";
    public static String ENTITY_BOMENTRY = "pdm_mftbomentry";
    public static String ENTITY_PROGRAMEGROUPENTRY = "fmm_programegroupentry";
    public static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";

    /**
     * Returns one BOM's entries that carry the given replacement plan, bucketed by the string form
     * of entryisreplace. Callers read the "false" bucket (non-replacing entries) and the "true"
     * bucket. A bucket exists only when at least one entry falls into it, so get may return null.
     */
    public static Map<String , Set<Long>> queryReplaceEntry(Long bomId , Long replacePlanId , String replaceGroup){

        String selectFields = getBomEntrySelectProperties();
        QFilter qfilter = new QFilter("bomid" , "=" , bomId);
        qfilter.and(new QFilter("entryreplaceplan" , "=" , replacePlanId));
        // A blank replaceGroup drops the group filter, so entries of every group under that plan
        // are returned.
        if(StringUtils.isNotEmpty(replaceGroup)){
            qfilter.and(new QFilter("entryreplacegroup" , "=" , replaceGroup));
        }
        DynamicObjectCollection coll = QueryServiceHelper.query(ENTITY_BOMENTRY, selectFields, new QFilter[] {qfilter});
        Map<String , Set<Long>> replaceMap = new HashMap<>(16);
        for (DynamicObject bomentry : coll ){
            String isReplace = bomentry.getString("entryisreplace");
            Long bomEntryId = bomentry.getLong("entryid");
            addMapSetData(replaceMap , isReplace , bomEntryId);
        }
        return replaceMap;
    }

    /**
     * Field list shared by queryReplaceEntry and queryBomEntryById. Every field read later from
     * those rows must stay in it, or the reads fail: entryid, bomid, entryreplaceplan,
     * entryreplacegroup, entryisreplace, entrytype, entrymaterialid, reppriority and entryseq.
     */
    private static String getBomEntrySelectProperties(){

        StringBuilder sb = new StringBuilder();

        //id
        sb.append("entryid ");

        //生效日期
        sb.append(",entryvaliddate ");
        //失效日期
        sb.append(",entryinvaliddate ");
        //替代方案
        sb.append(",entryreplaceplan");
        //是否替代
        sb.append(",entryisreplace");

        //替代组号
        sb.append(",entryreplacegroup");
        //替代优先级
        sb.append(",reppriority");
        //选择策略
        sb.append(",entryreplacestra");
        //替代方式
        sb.append(",entryreplacemethod");
        //替代分组件
        sb.append(",entryrepbynum");
        //分组件替代分类
        sb.append(",entrygrouprepclass");
        //配套件替代分类
        sb.append(",entrykittingrepclass");

        //按比例替代
        sb.append(",entryreplaceratio");

        //替代比例
        sb.append(",entrybyratio");

        //物料编码
        sb.append(",entrymaterialid");
        //版本号
        sb.append(",entryversion");
        //用量分子
        sb.append(",entryqtynumerator");
        //用量分母
        sb.append(",entryqtydenominator");

        //物料清单ID
        sb.append(",bomid");

        //是否跳阶
        sb.append(",entryisjumplevel");

        //辅助属性ID
        sb.append(",auxpropertyid");

        //项目类型
        sb.append(",entrytype");

        //序号
        sb.append(",entryseq");

        return sb.toString();
    }

    /**
     * @param productionType 子项类型
     * @return 联副产品，联产品返回true
     */
    public static boolean isCoProductOrByProduct(String productionType){
        // Only an exact, case-sensitive "A" or "B" matches; null gives false.
        return "A".equals(productionType) || "B".equals(productionType);
    }

    /**
     * Reads istimecarried from the enabled mpdm_bomrepconfig record through the cache; with no
     * enabled record the answer is false.
     */
    public static boolean isTimeCarried() {
        QFilter[] filters = { new QFilter("enable", "=", "1") };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig",
                "istimecarried", filters);

        return dynamicObject != null && dynamicObject.getBoolean("istimecarried");
    }

    /**
     * 获取工序参数配置参数值
     * @return 参数值，无配置时返回空字符串
     */
    public static String getProcessValueType(){
        QFilter[] filters = { new QFilter("enable", "=", "1") };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig",
                "processvalue", filters);
        return dynamicObject == null ? "" : dynamicObject.getString("processvalue");
    }

    /**
     * 工序参数配置值不为空且不为“A”时返回true，其他返回false
     */
    public static boolean canBeReplacedByAllocation(){
        // Looks the config value up on every call; when the value is already at hand, the overload
        // below avoids another lookup.
        return canBeReplacedByAllocation(getProcessValueType());
    }

    public static boolean canBeReplacedByAllocation(String processValueType){
    	// An empty or null value gives false, "A" gives false, and any other value, such as "B",
    	// gives true.
    	return kd.bos.dataentity.utils.StringUtils.isNotEmpty(processValueType) && !"A".equals(processValueType);
    }


    /**
     * 获取分录的最大替代组号
     * @param model 数据模型
     * @param entryKey 分录实体标识
     * @return 最大替代组号
     */
    public static int getMaxReplacementGroupNo(IDataModel model, String entryKey) {
        DynamicObjectCollection entryEntities = model.getEntryEntity(entryKey);
        return getMaxReplacementGroupNo(entryEntities);
    }


    /**
     * Collects the distinct non-blank entryreplacegroup strings as they are, without the numeric
     * and plan checks of getMaxReplacementGroupNo. For example "01", "01", "x" and "" give {"01",
     * "x"}.
     */
    public static Set<String> getAllReplacementGroupNo(List<DynamicObject> entryEntities) {
        Set<String> resultSet = new HashSet<>(16);
        for (DynamicObject entryEntity : entryEntities) {
        	 String replacementGroupNoStr = entryEntity.getString("entryreplacegroup");
             if (kd.bos.dataentity.utils.StringUtils.isBlank(replacementGroupNoStr)) {
                 continue;
             }
             resultSet.add(replacementGroupNoStr);
        }
        return resultSet;
    }

    public static Set<String> getAllReplacementGroupNo(IDataModel model, String entryKey) {
        DynamicObjectCollection entryEntities = model.getEntryEntity(entryKey);
        return getAllReplacementGroupNo(entryEntities);
    }


    /**
     * 获取分录的最大替代组号
     * @param entryEntities 分录集合
     * @return 最大替代组号
     */
    public static int getMaxReplacementGroupNo(List<DynamicObject> entryEntities) {
        int maxReplacementGroupNo = 0; // 这里为啥是0， 因为 下面初次进入为0 时，+1 就为1 了。
        // Only entries with a non-blank, numeric group and no replacement plan count. For entries
        // "03" without a plan, "07" with a plan, "A1" and a blank group, the result is 3.
        for (DynamicObject entryEntity : entryEntities) {
            String replacementGroupNoStr = entryEntity.getString("entryreplacegroup");
            // 若替代组号为空,则跳过
            if (kd.bos.dataentity.utils.StringUtils.isBlank(replacementGroupNoStr)) {
                continue;
            }
            // 若分录替代方案存在则跳过
            if (entryEntity.getDynamicObject("entryreplaceplan") != null) {
                continue;
            }
            // 若替代组号不是数字，则跳过
            if (!kd.bos.dataentity.utils.StringUtils.isNumeric(replacementGroupNoStr)) {
                continue;
            }
            try{
            // isNumeric also accepts digit strings longer than an int can hold, so parseInt can
            // still throw. Such groups are skipped instead of failing the whole scan.
            int replacementGroupNo = Integer.parseInt(replacementGroupNoStr);
                maxReplacementGroupNo = Math.max(maxReplacementGroupNo, replacementGroupNo);
            } catch (NumberFormatException e) {
                // 超出整数范围的组号忽略
            }
        }
        return maxReplacementGroupNo;
    }

    /**
     * 获取下一个替代组号
     * @param model 数据模型
     * @param entryKey 分录实体标识
     * @return 下一个替代组号
     */
    public static String getNextReplacementGroupNo(IDataModel model, String entryKey) {
        // The highest counted group plus one, padded to two digits. A maximum of 7 gives "08", no
        // counted group gives "01", and 12 gives "13".
        int maxReplacementGroupNo = getMaxReplacementGroupNo(model, entryKey);
        return transformReplacementNo(maxReplacementGroupNo + 1);
    }
    
    public static String transformReplacementNo(int replacementGroupNo) {
        // 替代组号，均为 *2位，不足补0

        return  (replacementGroupNo<10) ? "0"+replacementGroupNo: Integer.toString(replacementGroupNo);
    }

    //获取配置
    public static Map<String , Boolean > getRepConfigSet(){

        // Flags come from the first row of enabled mpdm_bomrepconfig records sorted by modifytime
        // descending, so the most recently modified record wins. With no enabled record the map
        // stays empty and get returns null for every key.
        Map<String , Boolean > retMap = new HashMap<>(16);
        QFilter filter = new QFilter("enable" , "=" , "1");
        String fields = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate,istimecarried";
        // try-with-resources closes the DataSet even when reading the row throws.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(BomReplaceUtils.class.getName(), "mpdm_bomrepconfig", fields, new QFilter[] { filter }, "modifytime desc")) {
            if(dataSet.hasNext()){
                Row row = dataSet.next();
                //是否根据组织创建
                boolean isNeedOrg = row.getBoolean("createorg");
                //是否根据物料创建
                boolean isNeedMat = row.getBoolean("entrymaterial");
                //是否根据版本号创建
                boolean isNeedVer = row.getBoolean("entryver");
                //是否根据辅助属性创建
                boolean isNeedAuxp = row.getBoolean("auxproperties");
                //是否根据数量关系创建
                boolean isNeedNum = row.getBoolean("numrate");
                //是否计算
                boolean isCalculate = row.getBoolean("iscalculate");
                //是否扣减
                boolean isReduction = row.getBoolean("isreduction");
                //是否携带时间
                boolean isTimeCarried = row.getBoolean("istimecarried");


                retMap.put("isNeedOrg", isNeedOrg);
                retMap.put("isNeedMat", isNeedMat);
                retMap.put("isNeedVer", isNeedVer);
                retMap.put("isNeedAuxp", isNeedAuxp);
                retMap.put("isNeedNum", isNeedNum);
                retMap.put("isCalculate", isCalculate);
                retMap.put("isReduction", isReduction);
                retMap.put("isTimeCarried", isTimeCarried);
            }
        }
        return retMap;
    }

    /**
     * Each element must be a Long, or the cast throws ClassCastException. A null array throws
     * NullPointerException at pks.length.
     */
    public static Set<Long> convertObjToSet(Object[] pks){

        Set<Long> bomentryIdSet = new HashSet<>(pks.length);
        for (Object pk : pks) {
            bomentryIdSet.add((Long) pk);
        }
        return bomentryIdSet;
    }

    public static boolean isNullLong(Long obj){
        // Treats 0 like null, the same way getDynamicObjectFromCache skips loading for both.
        return obj == null || obj.equals(0L);
    }

    public static boolean isNullSet(Set obj){

        return obj == null || obj.isEmpty();
    }

    public static DynamicObjectCollection queryBomEntryById(Set<Long> bomentryIdSet){

        String selectFields = getBomEntrySelectProperties();
        QFilter qfilter = new QFilter("entryid" , "in" , bomentryIdSet);
        // Rows come back ordered by bomid and then entryseq, which later code relies on when it
        // handles entries in sequence.
        return QueryServiceHelper.query(ENTITY_BOMENTRY, selectFields , new QFilter[]{qfilter} , "bomid,entryseq");
    }

    /**
     * Looks the number up through the caller's cache map; an id with no record gives "".
     */
    public static String getBomNumberFromCache(Long bomId , Map<Long, DynamicObject> cacheMap ){
        return getNumberFromCache(bomId , ENTITY_BOM  , cacheMap);
    }

    public static boolean getBomIsEnableFromCache(Long bomId , Map<Long, DynamicObject> cacheMap ){
        return getIsEnableFromCache(bomId , ENTITY_BOM  , cacheMap);
    }

    public static String getMaterialNumberFromCache(Long materialid , Map<Long, DynamicObject> cacheMap ){
        return getNumberFromCache(materialid , ENTITY_MATERIAL  , cacheMap);
    }

    /**
     * Expands selected entries to every entry that shares their BOM, replacement group and
     * replacement plan. Non-replacing entries are always added. Replacing entries are added only
     * when isAll is true, and only if the key also has at least one non-replacing entry.
     */
    public static Set<Long> getValidBomEntryByReplaceId(Set<Long> repBomentryIdSet, boolean isAll) {
        DynamicObjectCollection coll = queryBomEntryById(repBomentryIdSet);

        Set<String> repeatSet = new HashSet<>(16);
        Set<Long> mmBomEntryIdSet = new HashSet<>(16);
        for (DynamicObject bomentry : coll ){

            Long replacePlanId = bomentry.getLong("entryreplaceplan");
            Long bomId = bomentry.getLong("bomid");
            String entryReplacegroup = bomentry.getString("entryreplacegroup");
            // The plan id is nested onto the group key: BOM 100, group "01" and plan 5 give
            // "100_01_5". repeatSet makes each such key query the database once, however many
            // selected entries share it.
            String bomIdKeys = getBomKeys(bomId, entryReplacegroup);
            bomIdKeys = getBomKeys(bomIdKeys, replacePlanId);
            if(!repeatSet.add(bomIdKeys)){
                //去重
                continue;
            }

            Map<String , Set<Long>> replaceMap = queryReplaceEntry(bomId , replacePlanId , entryReplacegroup);
            Set<Long> validBomEntryIdSet = replaceMap.get("false");
            // A key with no non-replacing entry contributes nothing, even when isAll is set.
            if(isNullSet(validBomEntryIdSet)){
                continue;
            }

            mmBomEntryIdSet.addAll(validBomEntryIdSet);
            if(isAll){
                validBomEntryIdSet = replaceMap.get("true");
                if(isNullSet(validBomEntryIdSet)){
                    continue;
                }
                mmBomEntryIdSet.addAll(validBomEntryIdSet);
            }
        }
        return mmBomEntryIdSet;
    }

    public static String getBomKeys(Object bomId, Object replaceGroup) {

        // A null group becomes empty text, so 100 with null gives "100_". An empty group gives the
        // same key, so null and blank groups share one bucket.
        return bomId + "_" + (replaceGroup == null ? "" : replaceGroup);
    }

    private static void addMapSetData(Map<String, Set<Long>> map , String keys , Long value){

        // Creates the bucket on first use and stores it back each time. Duplicate values collapse
        // because the bucket is a Set.
        Set<Long> set = map.get(keys);
        if(set == null){
            set = new HashSet<>(16);
        }
        set.add(value);
        map.put(keys , set);
    }

    /**
     * Returns ids of replacement plans that reference any of the given materials through
     * mainmaterentry.material.masterid, that pass the base-data filter of mpdm_replaceplan for
     * orgId, and that have status "C" and enable "1". A plan matching several materials appears
     * once, because the result is a Set.
     */
    public static Set<Long> queryReplacePlanId(Long orgId, Set<Long> materialIdSet){

        List<QFilter> qFilters = new ArrayList<>(16);
        //主物料
        QFilter materialId  = new QFilter("mainmaterentry.material.masterid", "in", materialIdSet);
        qFilters.add(materialId);
        //创建组织
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_REPLACEPLAN, orgId);
        qFilters.add(orgFilter);

        //已审核状态
        QFilter status = new QFilter("status", "=", "C");
        //启用
        QFilter enable = new QFilter("enable", "=", "1");
        qFilters.add(status);
        qFilters.add(enable);

        DynamicObjectCollection planCol = QueryServiceHelper.query(ENTITY_REPLACEPLAN, "id", qFilters.toArray(new QFilter[0]));
        Set<Long> set = new HashSet<>(16);
        for (int i = 0; i < planCol.size(); i++) {
            DynamicObject planObj = planCol.get(i);
            set.add(planObj.getLong("id"));
        }
        return set;
    }

    /**
     * 解析字符转为集合
     * @param str
     * @return
     */
    public static Set<Long> ParseStringToLongSet(String str){
        // Accepts list text such as "[1, 2,,3]". Brackets are stripped wherever they occur, the
        // rest is split on commas, empty pieces are skipped and the others are trimmed, giving
        // {1,2,3}. A piece that is not a long number throws NumberFormatException. Null or empty
        // input gives an empty set.
        if(StringUtils.isEmpty(str)){
            return new HashSet<>(16);
        }
        str = str.replace("[","");
        str = str.replace("]","");
        String[] array = str.split(",");
        int size = array.length;
        Set<Long> set = new HashSet<>(size);
        for (int i = 0; i < size; ++i) {
            String value = array[i];
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            value = value.trim();
            set.add(Long.parseLong(value));
        }
        return set;
    }

    /**
     * 解析字符转为集合
     * @param str
     * @return
     */
    public static Set<String> ParseStringToSet(String str){
        // Same parsing as ParseStringToLongSet, but pieces stay trimmed text, so "[a, b,a]" gives
        // {"a","b"}.
        if(StringUtils.isEmpty(str)){
            return new HashSet<>(16);
        }
        str = str.replace("[","");
        str = str.replace("]","");
        String[] array = str.split(",");
        int size = array.length;
        Set<String> set = new HashSet<>(size);
        for (int i = 0; i < size; ++i) {
            String value = array[i];
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            set.add(value.trim());
        }
        return set;
    }

    public static boolean isBomRep(String type){

        //bom替代
        return "bom".equals(type) || "A".equals(type);
    }

    /**
     * Finds, per owner and replacement group, which replacement plans conflict with the selected
     * entries. When isAdd is false, the selection is first widened to the non-replacing entries of
     * the same group and plan. When isAdd is true, the given ids are used directly. Each key maps
     * to the plans for which ReplacePlanBusiness.checkBomEntryIdMatch accepts that key's entry
     * ids; a key with no match maps to an empty set.
     */
    public static Map<String , Set<Long>> getReplacePlanMap(Long orgId , Set<Long> srcEntryIdSet,  boolean isAdd , String type){
        boolean isBom = isBomRep(type);
        DynamicObjectCollection coll = null;


        if(isBom){
            if(!isAdd){
                Set<Long> entryIdSet = BomReplaceUtils.getValidBomEntryByReplaceId(srcEntryIdSet, false);
                coll =  BomReplaceUtils.queryBomEntryById(entryIdSet);
            }else{
                coll = BomReplaceUtils.queryBomEntryById(srcEntryIdSet);
            }
        }else{
            if(!isAdd){
                Set<Long> entryIdSet = BomReplaceUtils.getValidProgrameEntryByReplaceId(srcEntryIdSet, false);
                coll =  queryProgrameGroupEntryById(entryIdSet);
            }else{
                coll = queryProgrameGroupEntryById(srcEntryIdSet);
            }
        }

        // Nothing to check yields an empty map.
        if(coll == null || coll.isEmpty()){
            return new HashMap<>(16);
        }
        //过滤替代分录
        Map<String , Set<Long>> entryMap = new HashMap<>(16);
        //物料ID
        Map<String , Set<Long>> materialIdMap = new HashMap<>(16);
        for (DynamicObject entry : coll){
            //拆分主副产品不做替代
            if ((isBom && "B".equalsIgnoreCase(entry.getString("entrytype"))) ||  entry.getBoolean("entryisreplace") ){
                continue;
            }
            Long entryid = entry.getLong("entryid");

            // The two entity families name their owner and material fields differently, so isBom
            // picks the field names.
            Long id = entry.getLong( isBom ? "bomid" :  "programeid");
            String entryReplacegroup = entry.getString("entryreplacegroup");

            Long materialId = entry.getLong( isBom ? "entrymaterialid" :  "entrymaterial");

            String bomIdKeys = BomReplaceUtils.getBomKeys(id, entryReplacegroup);
            addMapSetData(entryMap , bomIdKeys , entryid);
            addMapSetData(materialIdMap , bomIdKeys , materialId);
        }

        Map<String , Set<Long>> replacePlanMap = new HashMap<>(16);
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        for(Map.Entry<String , Set<Long>> entrys : entryMap.entrySet()){
            String idKeys = entrys.getKey();
            Set<Long> newEntryIdSet = entrys.getValue();
            Set<Long> materialIdSet = materialIdMap.get(idKeys);
            //查询冲突数据
            Set<Long> replacePlanIdSet = BomReplaceUtils.queryReplacePlanId(orgId, materialIdSet);
            Set<Long> ppReplacePlanIdSet = new HashSet<>(16);
            if (!BomReplaceUtils.isNullSet(replacePlanIdSet)){
                for(Long replacePlanId : replacePlanIdSet){
                    //校验是否满足冲突条件
                    if(impl.checkBomEntryIdMatch(replacePlanId, newEntryIdSet , type)){
                        ppReplacePlanIdSet.add(replacePlanId);
                    }
                }
            }
            replacePlanMap.put(idKeys, ppReplacePlanIdSet);
        }
        return replacePlanMap;
    }

    public static Map<String , Set<Long>> getBomReplacePlanMap(Long orgId , Set<Long> bomentryIdSet , boolean isAdd){
       // Fixes type to "bom" for callers working on BOM entries.
       return getReplacePlanMap(orgId , bomentryIdSet ,  isAdd , "bom");
    }


    public static Map<String , Set<Long>> queryBomKeyGroup(Set<Long> bomentryIdSet , String opKey, Map<String , String > replaceGroupMap){
        // Passes a fresh priority map that is then dropped, so only the returned buckets and the
        // filled replaceGroupMap reach the caller.
        return queryBomKeyGroup(bomentryIdSet, opKey, replaceGroupMap, new HashMap<>(16) , "bom");
    }

    /**
     * Buckets entries into ownerId_group keys of entry ids. As side effects it fills
     * replaceGroupMap with the group number to use per bucket and priortyMap with each entry's
     * reppriority. For btn_delreplace and btn_resetreplace, the selection is first widened to the
     * other entries of the same group and plan, and only btn_delreplace also pulls in replacing
     * entries. Any other opKey uses the selected entries as they are.
     */
    public static Map<String , Set<Long>> queryBomKeyGroup(Set<Long> bomentryIdSet ,
                                                           String opKey, Map<String , String > replaceGroupMap, Map<Long , Integer> priortyMap , String type){

        boolean isBom = isBomRep(type);
        DynamicObjectCollection coll = null;
        if("btn_delreplace".equals(opKey) || "btn_resetreplace".equals(opKey)){

            if(isBom) {
                //撤销、还原替代，按分录ID，找到关联的替代分录
                Set<Long> mmBomEntryIdSet = BomReplaceUtils.getValidBomEntryByReplaceId(bomentryIdSet , "btn_delreplace".equals(opKey));
                coll =  BomReplaceUtils.queryBomEntryById(mmBomEntryIdSet);
            }else{
                Set<Long> mmBomEntryIdSet = BomReplaceUtils.getValidProgrameEntryByReplaceId(bomentryIdSet , "btn_delreplace".equals(opKey));
                coll =  queryProgrameGroupEntryById(mmBomEntryIdSet);
            }
        }else{

            coll = isBom ? queryBomEntryById(bomentryIdSet) : queryProgrameGroupEntryById(bomentryIdSet);
        }
        if(coll == null || coll.isEmpty()){
            return new HashMap<>(16);
        }
        Map<String , Set<Long>> bomEntryMap = new HashMap<>(16);
        for (DynamicObject bomentry : coll ){

            Long bomEntryId = bomentry.getLong("entryid");
            Long bomId = bomentry.getLong(isBom ? "bomid" : "programeid");
            String entryReplacegroup = bomentry.getString("entryreplacegroup");
            String bomIdKeys = BomReplaceUtils.getBomKeys(bomId, entryReplacegroup);
            addMapSetData(bomEntryMap , bomIdKeys , bomEntryId);

            // A bucket already in replaceGroupMap keeps the caller's value. Otherwise the entry's
            // own group is used, or a generated number when it has none. Blank-group entries of
            // one owner share the key "100_", so they all get the number generated for the first
            // of them; rows are ordered by entryseq, so for entries with seq 2 and 3 that is seq
            // 2.
            String newReplaceGroupNo = replaceGroupMap.get(bomIdKeys);
            if(StringUtils.isEmpty(newReplaceGroupNo)){
                if(StringUtils.isEmpty(entryReplacegroup)){
                    newReplaceGroupNo = genReplaceGroupNo(bomentry);
                }else{
                    newReplaceGroupNo = entryReplacegroup;
                }
                replaceGroupMap.put(bomIdKeys , newReplaceGroupNo);
            }
            // Keyed by entry id, so priorities can be read per entry apart from the buckets.
            priortyMap.put(bomEntryId , bomentry.getInt("reppriority"));
        }
        return bomEntryMap;
    }

    private static String genReplaceGroupNo(DynamicObject bomentry){

        int seq = bomentry.getInt("entryseq");
        // Each call draws a fresh id from the ORM for mpdm_replaceplan and appends the entry
        // sequence: id 1234 with seq 2 gives "1234_2". The result is not a two-digit number like
        // those from transformReplacementNo.
        return ORM.create().genLongId(ENTITY_REPLACEPLAN) + "_" + seq;
    }

    /**
     * Keeps only ids of BOMs whose optioncontrol is "A", whose type.configtype is "A" and whose
     * materialid.configproperties is "3". Ids failing any condition, or with no record, are
     * dropped.
     */
    public static Set<Long> getOptBomIdSet(Set<Long> bomIdSet) {
        Set<Long> optBomIdSet = new HashSet<>(16);
        QFilter qfilter = new QFilter("id" , "in" , bomIdSet);
        qfilter.and(new QFilter("optioncontrol" , "=" , "A"));
        qfilter.and(new QFilter("type.configtype" , "=" , "A"));
        qfilter.and(new QFilter("materialid.configproperties" , "=" , "3"));
        DynamicObjectCollection coll = QueryServiceHelper.query(ENTITY_BOM, "id", new QFilter[] {qfilter});
        for (DynamicObject bom : coll ){
            optBomIdSet.add(bom.getLong("id"));
        }
        return optBomIdSet;
    }

    /**
     * Field list for loading mpdm_replaceplan in checkReplacePlanData. It covers the header flags
     * and the main and replacement material entry fields that method reads.
     */
    private static String getReplacePlanSelectProperties(){

        StringBuilder sb = new StringBuilder();

        //id
        sb.append("id");
        //编号
        sb.append(",").append("number");

        //可用
        sb.append(",").append("enable");
        //审核状态
        sb.append(",").append("status");
        //创建组织
        sb.append(",").append("createorg");

        //主物料分录
        sb.append(",").append("mainmaterentry").append(".").append("priority");
        sb.append(",").append("mainmaterentry").append(".").append("material");
        sb.append(",").append("mainmaterentry").append(".").append("isreplace");

        //替代物料分录
        sb.append(",").append("repmaterentry").append(".").append("repmaterial");
        sb.append(",").append("repmaterentry").append(".").append("repauxpty");
        sb.append(",").append("repmaterentry").append(".").append("isrep");
        //优先级
        sb.append(",").append("repmaterentry").append(".").append("reppriority");

        return sb.toString();
    }

    public static boolean isAdvanceReplace(){
        // checkReplacePlanData switches between its two rule sets on this result.
        return ReplaceUpdateBomUtils.isAdvanceRep();
    }

    /**
     * Checks a plan before a replacement operation. Returns the first failed rule as a localized
     * message, or "" when all pass, so callers test for emptiness. Order: the plan exists, enable
     * is "1", status is "C", then either the basic entry rules or the advanced priority rule.
     */
    public static String checkReplacePlanData(Long id){

        boolean exists = QueryServiceHelper.exists("mpdm_replaceplan" , id);
        if(!exists){
            return String.format(ResManager.loadKDString("替代方案ID“%1$s”已经被删除。", "BomReplaceUtils_01", "mmc-fmm-business", new Object[0]), id);
        }
        // The existence test runs first, so a deleted plan yields the deleted message instead of a
        // load attempt.
        DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_replaceplan", getReplacePlanSelectProperties());
        if(!"1".equals(replacePlan.getString("enable"))){
            return String.format(ResManager.loadKDString("替代方案“%1$s”不可用，不允许进行替代操作。", "BomReplaceUtils_02", "mmc-fmm-business", new Object[0]), replacePlan.getString("number"));
        }
        if(!"C".equals(replacePlan.getString("status"))){
            return String.format(ResManager.loadKDString("替代方案“%1$s”不是已审核状态，不允许操作。", "BomReplaceUtils_03", "mmc-fmm-business", new Object[0]), replacePlan.getString("number"));
        }

        DynamicObjectCollection coll1 = replacePlan.getDynamicObjectCollection("mainmaterentry");
        // Basic mode needs both material entry lists to be non-empty. At least one main row must
        // have isreplace checked, and at least one replacement row must have isrep checked.
        if(!isAdvanceReplace()){
            if(coll1 == null || coll1.isEmpty()){
                return String.format(ResManager.loadKDString("替代方案“%1$s”没有设置主物料分录数据。", "BomReplaceUtils_04", "mmc-fmm-business", new Object[0]), replacePlan.getString("number"));
            }
            DynamicObjectCollection coll2 = replacePlan.getDynamicObjectCollection("repmaterentry");
            if(coll2 == null || coll2.isEmpty()){
                return String.format(ResManager.loadKDString("替代方案“%1$s”没有设置替代物料分录数据。", "BomReplaceUtils_05", "mmc-fmm-business", new Object[0]), replacePlan.getString("number"));
            }
            boolean hasReplace = false;
            for(int i = 0 ; i < coll1.size() ; i++){
                if(coll1.get(i).getBoolean("isreplace")){
                    hasReplace = true;
                }
            }
            if(!hasReplace){
                return String.format(ResManager.loadKDString("替代方案“%1$s”的主物料分录中没有设置“替代主料”勾选项。", "BomReplaceUtils_06", "mmc-fmm-business", new Object[0]), replacePlan.getString("number"));
            }
            hasReplace = false;
            for(int i = 0 ; i < coll2.size() ; i++){
                if(coll2.get(i).getBoolean("isrep")){
                    hasReplace = true;
                }
            }
            if(!hasReplace){
                return String.format(ResManager.loadKDString("替代方案“%1$s”的替代物料分录中没有设置“替代主料”勾选项。", "BomReplaceUtils_07", "mmc-fmm-business", new Object[0]), replacePlan.getString("number"));
            }
        }else{
            // Advanced mode counts distinct priority values in the main material entries.
            // Priorities 1,1 give one value and fail; 1,2 pass.
            Set<Integer> prioritySet = coll1.stream().map(p -> p.getInt("priority")).collect(Collectors.toSet());
            if(prioritySet.isEmpty() || prioritySet.size() < 2){
                return String.format(ResManager.loadKDString("替代方案“%1$s”的替代关系分录为空或只存在一个优先级的数据，不允许操作。", "BomReplaceUtils_08", "mmc-fmm-business", new Object[0]), replacePlan.getString("number"));
            }
        }
        return "";
    }


    /**
     * Programe counterpart of getValidBomEntryByReplaceId, keyed by programeid, group and plan. It
     * relies on queryProgrameReplaceEntry, which also counts rows sharing a groupid once.
     */
    public static Set<Long> getValidProgrameEntryByReplaceId(Set<Long> repProgrameGroupEntryIdSet, boolean isAll) {
        DynamicObjectCollection coll = queryProgrameGroupEntryById(repProgrameGroupEntryIdSet);

        Set<String> repeatSet = new HashSet<>(16);
        Set<Long> entryIdSet = new HashSet<>(16);
        for (DynamicObject entry : coll ){

            Long replacePlanId = entry.getLong("entryreplaceplan");
            Long id = entry.getLong("programeid");
            String entryReplacegroup = entry.getString("entryreplacegroup");
            String bomIdKeys = BomReplaceUtils.getBomKeys(id, entryReplacegroup);
            bomIdKeys = BomReplaceUtils.getBomKeys(bomIdKeys, replacePlanId);
            if(!repeatSet.add(bomIdKeys)){
                //去重
                continue;
            }

            Map<String , Set<Long>> replaceMap = queryProgrameReplaceEntry(id , replacePlanId , entryReplacegroup);
            Set<Long> validEntryIdSet = replaceMap.get("false");
            if(isNullSet(validEntryIdSet)){
                continue;
            }

            entryIdSet.addAll(validEntryIdSet);
            if(isAll){
                validEntryIdSet = replaceMap.get("true");
                if(isNullSet(validEntryIdSet)){
                    continue;
                }
                entryIdSet.addAll(validEntryIdSet);
            }
        }
        return entryIdSet;
    }

    public static DynamicObjectCollection queryProgrameGroupEntryById(Set<Long> entryIdSet){

        String selectFields = getProgrameGroupEntrySelectProperties();
        QFilter qfilter = new QFilter("entryid" , "in" , entryIdSet);
        // Rows are ordered by programeid and then entryseq.
        return QueryServiceHelper.query(ENTITY_PROGRAMEGROUPENTRY, selectFields , new QFilter[]{qfilter} , "programeid,entryseq");
    }

    /**
     * True when the programe has at least one replacing entry in this group whose qtynumerator is
     * above zero.
     */
    public static boolean isExistsDistrQty(Long programeId, String replaceGroupNo) {

        QFilter qfilter = new QFilter("programeid" , "=" , programeId);
        qfilter.and(new QFilter("qtynumerator" , ">" , BigDecimal.ZERO));//存在分配量
        qfilter.and(new QFilter("entryisreplace" , "=" , true));//替代分录
        qfilter.and(new QFilter("entryreplacegroup" , "=" , replaceGroupNo));//同替代组
        return QueryServiceHelper.exists(ENTITY_PROGRAMEGROUPENTRY, new QFilter[]{qfilter});
    }

    /**
     * Lists the entryseq values of the group's descendant entries that have qtynumerator above
     * zero, separated by spaces with a trailing space, for example "4 7 ". An empty string means
     * no descendant has an assigned quantity. Descendant ids come from getProgrameNextEntryIdSet
     * and are queried again with the quantity filter.
     */
    public static String checkNextBomExpandDataIsAssigned(Long programeId, String replaceGroupNo) {


        //同替代组，后续存在分配量的子项
        Set<Long> nextEntryIdSet = getProgrameNextEntryIdSet(programeId, replaceGroupNo);
        StringBuilder entrySeqStr = new StringBuilder();
        if(!nextEntryIdSet.isEmpty()){

            String selectFields = getProgrameGroupEntrySelectProperties();
            QFilter qfilter = new QFilter("programeid" , "=" , programeId);
            qfilter.and(new QFilter("entryid" , "in" , nextEntryIdSet));
            // Restricted to this programe as well as to the descendant ids.
            qfilter.and(new QFilter("qtynumerator" , ">" , BigDecimal.ZERO));
            DynamicObjectCollection entryColl = QueryServiceHelper.query(ENTITY_PROGRAMEGROUPENTRY, selectFields , new QFilter[]{qfilter} , "programeid,entryseq");
            for (DynamicObject groupEntry : entryColl){
                entrySeqStr.append(groupEntry.getInt("entryseq")).append(" ");
            }
        }
        return entrySeqStr.toString();
    }

    /**
     * Loads every entry of the programe once and collects the value FmmProgrameHelper.getCGroupId
     * returns for each entry in replaceGroupNo. It then walks down the tree from those nodes.
     * replaceGroupNo must not be null, since equals is called on it.
     */
    public static Set<Long> getProgrameNextEntryIdSet(Long programeId, String replaceGroupNo) {
        //同替代组分录的所有下级子项
        Set<Long> nextEntryIdSet = new HashSet<>(64);
        Set<String> groupEntryIdSet = new HashSet<>(16);

        String selectFields = getProgrameGroupEntrySelectProperties();
        QFilter qfilter = new QFilter("programeid" , "=" , programeId);
        DynamicObjectCollection entryColl = QueryServiceHelper.query(ENTITY_PROGRAMEGROUPENTRY, selectFields , new QFilter[]{qfilter} , "programeid,entryseq");
        for (DynamicObject groupEntry : entryColl){
            String currentRepNo = groupEntry.getString("entryreplacegroup");
            if(replaceGroupNo.equals(currentRepNo)){
                groupEntryIdSet.add(FmmProgrameHelper.getCGroupId(groupEntry));
            }
        }
        return getJumpChildGroupindex(entryColl ,groupEntryIdSet, nextEntryIdSet);
    }

    /**
     * Walks a parent/child tree stored in flat rows, one level per call. Each pass scans every row
     * and takes those whose pgroupid is in the current parent set. Their entry ids go into
     * childEntryIdSet, and their cgroupid values become the next parent set. Example: row B has
     * pgroupid g1 and cgroupid g2, and row C has pgroupid g2. Pass one adds B, pass two adds C,
     * and pass three finds no child, so the next call stops at the empty-set guard.
     */
    private static Set<Long> getJumpChildGroupindex(DynamicObjectCollection groupCol, Set<String > groupEntryIdSet,Set<Long> childEntryIdSet) {
        if(groupCol == null || groupCol.isEmpty() || groupEntryIdSet == null || groupEntryIdSet.isEmpty()){
            return childEntryIdSet;
        }

        int size =  groupCol.size();
        Set<String> childCGroupIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject groupEntryObj = groupCol.get(i);
            String pGroupId = groupEntryObj.getString("pgroupid");
            //当前节点
            String idStr = groupEntryObj.getString("cgroupid");
            // A pgroupid of "0" or "" marks a root and is never matched as a child.
            if (!"0".equals(pGroupId) && !"".equals(pGroupId)) {
                if (groupEntryIdSet.contains(pGroupId)) {
                    childCGroupIdSet.add(idStr);
                    childEntryIdSet.add(groupEntryObj.getLong("entryid"));
                }
            }
        }
        // Finding nothing on the first level means there are no descendants. Deeper levels end
        // through the empty parent-set guard, because by then the accumulated set is already
        // non-empty.
        if (childEntryIdSet.isEmpty()) {
            return childEntryIdSet;
        }
        childEntryIdSet = getJumpChildGroupindex(groupCol, childCGroupIdSet, childEntryIdSet);
        return childEntryIdSet;
    }

    /**
     * True when every entry of the group came from a BOM entry, meaning none has bomentryid "0" or
     * empty.
     */
    public static boolean isFullFromBom(Long programeId, String replaceGroupNo) {

        //同替代组的分录是否都来源于BOM分录
        QFilter qfilter = new QFilter("programeid" , "=" , programeId);
        qfilter.and(new QFilter("entryreplacegroup" , "=" , replaceGroupNo));
        // The or is built inside the and, so the filter reads programeid AND group AND (bomentryid
        // "0" OR empty).
        qfilter.and(new QFilter("bomentryid" , "=" , "0").or(new QFilter("bomentryid" , "=" , "")));
        return !QueryServiceHelper.exists(ENTITY_PROGRAMEGROUPENTRY, new QFilter[]{qfilter});
    }

    /**
     * Unlike queryReplaceEntry, the group filter is always applied. Rows sharing a groupid count
     * once, with the first in query order kept, so each bucket holds one entry id per group node.
     */
    public static Map<String , Set<Long>> queryProgrameReplaceEntry(Long programeId , Long replacePlanId , String replaceGroup){

        String selectFields = getProgrameGroupEntrySelectProperties();
        QFilter qfilter = new QFilter("programeid" , "=" , programeId);
        qfilter.and(new QFilter("entryreplaceplan" , "=" , replacePlanId));
        qfilter.and(new QFilter("entryreplacegroup" , "=" , replaceGroup));
        DynamicObjectCollection coll = QueryServiceHelper.query(ENTITY_PROGRAMEGROUPENTRY, selectFields, new QFilter[] {qfilter});
        Map<String , Set<Long>> replaceMap = new HashMap<>(16);
        Set<String> groupIdSet = new HashSet<>(16);
        for (DynamicObject entry : coll ){
            //根据groupid去重
            if(!groupIdSet.add(entry.getString("groupid"))){
                continue;
            }

            String isReplace = entry.getString("entryisreplace");
            Long entryid = entry.getLong("entryid");
            addMapSetData(replaceMap , isReplace , entryid);
        }
        return replaceMap;
    }

    /**
     * Field list shared by every programe group entry query here. Removing a field breaks its
     * readers, such as groupid for deduplication and cgroupid/pgroupid for the descendant walk.
     */
    private static String getProgrameGroupEntrySelectProperties(){

        StringBuilder sb = new StringBuilder();

        //id
        sb.append("entryid ");
        sb.append(",entryseq ");

        //生效日期
        sb.append(",entryvaliddate ");
        //失效日期
        sb.append(",entryinvaliddate ");
        //替代方案
        sb.append(",entryreplaceplan");
        //是否替代
        sb.append(",entryisreplace");

        //替代组号
        sb.append(",entryreplacegroup");
        //替代优先级
        sb.append(",reppriority");
        //选择策略
        sb.append(",entryreplacestra");
        //替代方式
        sb.append(",entryreplacemethod");
        //替代分组件
        sb.append(",entryrepbynum");
        //分组件替代分类
        sb.append(",entrygrouprepclass");
        //配套件替代分类
        sb.append(",entrykittingrepclass");

        //按比例替代
        sb.append(",entryreplaceratio");

        //替代比例
        sb.append(",entrybyratio");

        //物料编码
        sb.append(",entrymaterial");
        //版本号
        sb.append(",entryversion");

        //分配分子、分母
        sb.append(",entryqtynumerator");
        sb.append(",entryqtydenominator");

        //方案ID
        sb.append(",programeid");
        //是否跳阶
        sb.append(",entryisjumplevel");
        //辅助属性
        sb.append(",entryauxproperty");
        //成品类型
        sb.append(",prodtype");
        //投产产品成本占比
        sb.append(",investproduct");
        //描述
        sb.append(",entrydesc");
        //投产产品
        sb.append(",entryprono");
        //工序
        sb.append(",prodstage");
        //组描述
        sb.append(",groupstatgedesc");
        //阶段表ID
        sb.append(",stage");
        //分组数据ID
        sb.append(",proentryid");
        //基础数量
        sb.append(",qtynumerator");
        //bom分录id
        sb.append(",bomentryid");
        //创建类型
        sb.append(",createtype");
        //当前节点
        sb.append(",groupid");
        //子节点
        sb.append(",cgroupid");
        //父节点
        sb.append(",pgroupid");

        return sb.toString();
    }

    /**
     * Same lookup as getBomNumberFromCache, against fmm_programe.
     */
    public static String getProgrameNumberFromCache(Long programeId , Map<Long, DynamicObject> cacheMap ){
        return getNumberFromCache(programeId, ENTITY_PROGRAME, cacheMap);
    }

    public static boolean getProgrameIsEnableFromCache(Long programeId , Map<Long, DynamicObject> cacheMap ){
        return getIsEnableFromCache(programeId, ENTITY_PROGRAME, cacheMap);
    }

    public static String getNumberFromCache(Long id, String entityNumber , Map<Long, DynamicObject> cacheMap ){

        DynamicObject data = getDynamicObjectFromCache(id, entityNumber, cacheMap);
        // Gives "" when the id is null or 0 and nothing is cached for it, or when no record
        // exists.
        return data == null ? "" : data.getString("number");
    }

    public static boolean getIsEnableFromCache(Long id, String entityNumber , Map<Long, DynamicObject> cacheMap ){

        DynamicObject data = getDynamicObjectFromCache(id, entityNumber, cacheMap);
        // An enable value of "1" means enabled; a missing record reads as false.
        return data == null ? Boolean.FALSE : "1".equals(data.getString("enable"));
    }

    public static DynamicObject getDynamicObjectFromCache(Long id, String entityNumber , Map<Long, DynamicObject> cacheMap ){

        // Memoizes loads in a map the caller owns and must keep across calls to gain from it. A
        // null or 0 id never triggers a load and returns whatever the map holds for it. Loaded
        // objects carry only number and enable, so other fields cannot be read from them.
        DynamicObject data = cacheMap.get(id);
        if(data == null && id != null && !id.equals(0L)){
            data = BusinessDataServiceHelper.loadSingleFromCache(id, entityNumber , "number,enable");
            cacheMap.put(id, data);
        }
        return data;
    }
}
