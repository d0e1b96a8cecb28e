/*
 * Finds the manufacturing BOM (entity pdm_mftbom) to use for a material in an organization, either
 * one request at a time or as a batch. Single lookups go through getAllBomList, which loads
 * candidates with BusinessDataServiceHelper.loadFromCache, using the linked configuration material
 * in place of a variant, and lets the QueryExtService plugin see the map before any filtering. The
 * candidates are then narrowed in memory by requirement type and WBS, by auxiliary property, by
 * version validity at a given time and by replacement plan, and the plugin's afterFilterBom makes
 * the final pick. The batch path loads once per organization and maps results back to each
 * request's original material. It then reuses the same filters and reloads full fields for the
 * chosen BOMs in one query. A shared distributed cache keeps a JSON list of entry-to-BOM ID pairs
 * for getBomEntryFromCache.
 */
package kd.mmc.fmm.business.query.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.query.IBomQuery;
import kd.mmc.fmm.business.query.common.QueryUtils;
import kd.mmc.fmm.business.query.ext.QueryExtService;

/**
 * Implements the BOM query using loadSingleFromCache and getDataCacheBySet from its supertypes; it
 * keeps no instance fields, so all shared data lives in the static cache below.
 */
public class BomQueryImpl extends MmcBizQueryImpl implements IBomQuery {

    /**
     * Static, so every instance and thread shares it; within this class it holds only the key
     * "bomentryidjson", which getBomIDSet writes.
     */
    private static final DistributeSessionlessCache bomCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("mmc-bomquery-cache");
    private static final Log logger = LogFactory.getLog(BomQueryImpl.class);

    /**
     * Default field list, used when a caller passes an empty selectProperties to the fullest
     * getBomFromCache overload or to the batch query. Names are comma-separated: header fields
     * come first, then the entry, qtyentry, copentry and setupentry sub-entry fields with their
     * entity prefix.
     */
    @Override
    public String getSelectProperties() {
        StringBuilder sf = new StringBuilder();
        sf.append("id,");
        sf.append("number,");
        sf.append("replaceno,");
        sf.append("newreplaceno,");//替代方案
        sf.append("replaceentity,");
        sf.append("replacenonum,");
        sf.append("replacenoname,");
        sf.append("type,");
        sf.append("status,");
        sf.append("enable,");//启用标志
        sf.append("ecn,");
        sf.append("iscoproduct,");//联产品标志
        sf.append("isversion,");//版本状态
        sf.append("version,");
        sf.append("wbs,");
        sf.append("yieldrate,");//产出率
        sf.append("createorg,");
        sf.append("material,");
        sf.append("materialid,");
        sf.append("auxproperty,");//辅助属性
        sf.append("entry,");
        sf.append("entry.id,");
        sf.append("entry.seq,");
        sf.append("entry.entrymaterial,");
        sf.append("entry.entrymaterialattr,");
        sf.append("entry.entryunit,");
        sf.append("entry.entryqtytype,");
        sf.append("entry.entryqtynumerator,");
        sf.append("entry.entryqtydenominator,");
        sf.append("entry.entryfixscrap,");
        sf.append("entry.entryscraprate,");
        sf.append("entry.entryremark,");
        sf.append("entry.entryleadtime,");
        // From here on the separator sits in front of each name, so this piece must end without a
        // comma and each following piece must start with one; breaking that pattern would join two
        // names or leave an empty one.
        sf.append("entry.entryoutlocation");
        sf.append(",entry.entryisreplace ");
        sf.append(",entry.entryreplaceplan");
        sf.append(",entry.entryisreplaceplanmm");
        sf.append(",entry.entryreplacegroup");
        sf.append(",entry.reppriority");
        sf.append(",entry.entryreplacestra");
        sf.append(",entry.entryreplacemethod");
        sf.append(",entry.entryrepbynum");
        sf.append(",entry.entrygrouprepclass");
        sf.append(",entry.entrykittingrepclass");
        sf.append(",entry.entryreplaceratio");
        // Carries a comma on both sides to switch back to trailing separators for the remaining
        // names.
        sf.append(",entry.entrybyratio,");
        sf.append("entry.entrytimeunit,");//时间单位
        sf.append("entry.entrysupplyorg,");//入库组织
        sf.append("entry.entrysupplymode,");//供应方式
        sf.append("entry.entrywarehouse,");//发料仓库
        sf.append("entry.entryiskey,");//关键件
        sf.append("entry.entrylocation,");//入库仓位
        sf.append("entry.entryisbackflush,");//是否倒冲
        sf.append("entry.entryprocessseq,");//所在路线顺序
        sf.append("entry.entryoperationnumber,");//所在工序号
        sf.append("entry.entryissuemode,");//发料方式
        sf.append("entry.entryisbulkmaterial,");//是否批量发料
        sf.append("entry.entryisstockalloc,");//是否自动配货
        sf.append("entry.entryversion,");
        sf.append("entry.entryauxproperty,");// 辅助属性
        sf.append("entry.qtyentry,");
        sf.append("entry.entryisjumplevel,");//跳层替代件
        sf.append("entry.entryownertype,");//货主类型
        sf.append("entry.entryoutorg,");   //货主组织
        sf.append("entry.entryoutwarehouse,"); //货主仓库
        sf.append("entry.entryvaliddate,");
        sf.append("entry.entryinvaliddate,");
        sf.append("entry.entryecn,");
        sf.append("entry.entryecn.id,");
        sf.append("entry.entryecn.number,");
        sf.append("entry.entryecn.invaliddate,");
        sf.append("entry.entryecn.validdate,");
        sf.append("entry.entryowner,"); //核心企业
        sf.append("entry.setupentry,");
        sf.append("entry.dateentry,");
        sf.append("entry.entryconfiguredcode,");//配置码
        sf.append("qtyentry.qtyentrymaterial,");
        sf.append("qtyentry.qtyentrybatchstartqty,");
        sf.append("qtyentry.qtyentrybatchendqty,");
        sf.append("qtyentry.qtyentryqtynumerator,");
        sf.append("qtyentry.qtyentryqtydenominator,");
        sf.append("qtyentry.qtyentryisstepfix,");
        sf.append("qtyentry.qtyentryfixscrap,");
        sf.append("qtyentry.qtyentryscraprate,");
        sf.append("copentry.copentrymaterial,");
        sf.append("copentry.copentryvaliddate,");
        sf.append("copentry.copentryinvaliddate,");
        sf.append("copentry.copentrytype,");
        sf.append("copentry.copentryauxproperty,");
        sf.append("copentry.copentryqty,");
        sf.append("copentry.copentryoperation,");
        sf.append("setupentry.setupentrysetuplocation,");
        sf.append("setupentry.setupentryremark,");
        // The last name has no trailing comma, so getAllBomList can append ",newreplaceno" and
        // still get a well-formed list.
        sf.append("setupentry.setupentryqty ");
        return sf.toString();
    }

    @Override
    public String getKeyEntityID() {
        // Entity number used for every load, for the base-data organization filter and for the
        // entry-to-BOM lookup.
        return "pdm_mftbom";
    }

    /**
     * Simplest lookup, with no configured code, no auxiliary property and no replacement plan.
     * Passing 0L as the configured code turns the configured-code logic off in both getAllBomList
     * and filterBomVersionData; the result is a single BOM or null.
     */
    @Override
    public DynamicObject getBomFromCache(DynamicObject material, Long orgID,
                                         DynamicObject manuversion,
                                         Set<Long> bomTypeIDSet, Date expendbomtime,
                                         String selectProperties, String orderByStr) {
        Map<Object, DynamicObject> boms =
                getAllBomList(material, orgID, manuversion, bomTypeIDSet, 0L, selectProperties, orderByStr);
        return filterBomVersionData(material, expendbomtime, boms, 0L);
    }

    /**
     * Loads every candidate BOM for one material and organization, keyed by primary key.
     * selectProperties must be non-null because it is searched and extended below. A null
     * material, or a null or zero organization, yields an empty map without any load.
     */
    private Map<Object, DynamicObject> getAllBomList(DynamicObject material, Long orgID,
                                                     DynamicObject manuversion, Set<Long> bomTypeIDSet,
                                                     Long configuredcodeID, String selectProperties,
                                                     String orderByStr) {
        if (material == null || orgID == null || orgID.equals(0L)) {
            return Collections.emptyMap();
        }
        QFilter materialFilter = new QFilter("materialid", QCP.equals, material.getPkValue());
        // A variant material whose record points to a configuration material has its BOMs kept
        // under that configuration material, so the material filter is replaced with that ID.
        Long configmatid = loadVarMatConfigMat(Long.valueOf(material.getPkValue().toString()));
        if (configmatid != null && configmatid > 0L) {
            materialFilter = new QFilter("materialid", QCP.equals, configmatid);
        }
        // Base-data control filter that limits results to the BOMs this organization may use.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), orgID);
        // Only BOMs with status "C" and enable flag "1" are candidates; every condition below is
        // ANDed onto this filter.
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        statusFilter.and(new QFilter("enable", QCP.equals, "1"));
        // A null or empty type set places no restriction on BOM type.
        if (bomTypeIDSet != null && !bomTypeIDSet.isEmpty()) {
            statusFilter.and(new QFilter("type", QCP.in, bomTypeIDSet));
        }
        // A manufacturing version that carries a BOM pins the result to that exact BOM ID.
        if ((null != manuversion) && (manuversion.get("bom")) != null) {
            DynamicObject versionBom = (DynamicObject) manuversion.get("bom");
            statusFilter.and(new QFilter("id", QCP.equals, versionBom.get("id")));
        }
        // With a non-zero configured code, a BOM passes if its configured code matches or if its
        // type purpose is "B"; null and 0 both skip this condition.
        if (configuredcodeID != null && !configuredcodeID.equals(0L)) {
            QFilter qfilterConfig = new QFilter("configuredcode.id", QCP.equals,
                    configuredcodeID);
            qfilterConfig.or(new QFilter("type.purpose", QCP.equals, "B"));
            statusFilter.and(qfilterConfig);
        }
        // filterByReplacePlan reads newreplaceno and the version, aux and WBS filters read type,
        // version, auxproperty and wbs from every BOM, so each name is appended when it is not in
        // the caller's list.
        for (String field : new String[]{"newreplaceno", "type", "version", "auxproperty", "wbs"}) {
            if (!Arrays.asList(selectProperties.replace(" ", "").split(",")).contains(field)) {
                selectProperties = selectProperties + "," + field;
            }
        }
        Map<Object, DynamicObject> bomMap =
                BusinessDataServiceHelper.loadFromCache(getKeyEntityID(), selectProperties,
                        new QFilter[]{materialFilter, orgFilter, statusFilter}, orderByStr);
        // Hands the loaded map to the extension plugin before any in-memory filtering; the plugin
        // can only change the map in place, since the returned value is discarded.
        getPluginProxy().callReplaceIfPresent(extService -> {
            extService.beforeFilterBom(bomMap);
            return null;
        });
        return bomMap;
    }

    /**
     * 批量获取所有候选BOM
     */
    private Map<String, Map<Object, DynamicObject>> getAllBomListInBatch(
            List<Map<String, Object>> batchParams, String selectProperties, String orderByStr) {

        // Builds the candidate BOMs for a list of request maps, each holding "material" and
        // "orgID", and keys them as "originalMaterialId_orgID". Requests without a material,
        // without its primary key or without a positive orgID are ignored and have no key in the
        // result.
        Set<Long> orgIds = new HashSet<>();
        Set<String> allSelectProperties = new HashSet<>();
        Map<Long, Long> originalToQueryIdMap = new HashMap<>();

        // Names go into a set, so duplicates from the caller's list and from the mandatory names
        // added below collapse into one.
        if (StringUtils.isNotEmpty(selectProperties)) {
            allSelectProperties.addAll(Arrays.asList(selectProperties.split(",")));
        } else {
            // 如果未指定，则使用全量默认字段
            allSelectProperties.addAll(Arrays.asList(getSelectProperties().split(",")));
        }

        // 1. 提取查询所需的所有原始物料及组织

        for (Map<String, Object> paramMap : batchParams) {
            if (paramMap == null) {
                continue;
            }
            DynamicObject material = (DynamicObject) paramMap.get("material");
            Long orgID = (Long) paramMap.get("orgID");

            if (material != null && material.getPkValue() != null && orgID != null && orgID > 0) {
                // Records which material ID to query for each original material: a variant whose
                // configuration material is 3001 maps to 3001, and any other material maps to
                // itself.
                long originalMaterialId = material.getLong("id");
                Long configmatid = loadVarMatConfigMat(originalMaterialId);
                long finalMaterialId =
                        (configmatid != null && configmatid > 0) ? configmatid :
                                originalMaterialId;
                originalToQueryIdMap.put(originalMaterialId, finalMaterialId);
                orgIds.add(orgID);
            }
        }

        // With no valid request there is nothing to load.
        if (originalToQueryIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // These fields are always loaded because later steps read them: materialid for grouping,
        // newreplaceno for the replacement plan, type and version for the version checks,
        // configuredcode for the configured-code filter, and wbs and auxproperty for the
        // requirement and auxiliary filters.
        allSelectProperties.add("materialid");
        allSelectProperties.add("newreplaceno");
        allSelectProperties.add("type");
        allSelectProperties.add("configuredcode");
        allSelectProperties.add("version");
        allSelectProperties.add("wbs");
        allSelectProperties.add("auxproperty");
        // Joined from a HashSet, so the field order is not fixed; the load does not depend on it.
        String finalSelectProperties = String.join(",", allSelectProperties);

        // One material filter covers the query material IDs of all requests; only the organization
        // part differs between loads.
        QFilter materialFilter = new QFilter("materialid", QCP.in,
                new HashSet<>(originalToQueryIdMap.values()));
        // Besides material and organization, only the enable flag "1" and, as in getAllBomList,
        // status "C" restrict this load.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        enableFilter.and(new QFilter("status", QCP.equals, "C"));

        // 2. 按查询物料和组织分组
        // 用于临时存储从缓存获取的原始BOM列表
        // 一级Map Key: "queryMatId_orgId"
        // 二级Map Key: bomId
        // Value: DynamicObject (BOM)
        Map<String, Map<Object, DynamicObject>> resultsByQueryMatAndOrg = new HashMap<>();

        // 3. 从缓存拉取所有原始数据并填充到 resultsByQueryMatAndOrg
        for (Long orgID : orgIds) {
            // One load per distinct organization; each loaded map also passes through the plugin's
            // beforeFilterBom, as in the single path.
            Map<Object, DynamicObject> rawBomMap =
                    loadBomFromCacheByOrg(materialFilter, enableFilter, orgID,
                            finalSelectProperties, orderByStr);
            getPluginProxy().callReplaceIfPresent(extService -> {
                extService.beforeFilterBom(rawBomMap);
                return null;
            });
            if (rawBomMap != null) {
                for (Entry<Object, DynamicObject> entry : rawBomMap.entrySet()) {
                    DynamicObject bom = entry.getValue();
                    // Groups by the BOM's own material, which is the query material rather than
                    // the requested one. Because the material filter spans all requests, an
                    // organization's load can return BOMs for materials requested only in another
                    // organization; those groups are built but never looked up.
                    DynamicObject material = bom.getDynamicObject("materialid");

                    if (material != null) {
                        // For example, a BOM of material 3001 loaded for organization 5 is stored
                        // under "3001_5".
                        String key = material.getLong("id") + "_" + orgID;
                        // 将该关联的BOM放入
                        resultsByQueryMatAndOrg.computeIfAbsent(key, k -> new HashMap<>())
                                .put(entry.getKey(), bom);
                    }
                }
            }
        }

        // 4. 将查询结果映射回原始的物料ID
        // (因为 resultsByQueryMatAndOrg 是用 *queryMatId* 存的)
        Map<String, Map<Object, DynamicObject>> finalResults = new HashMap<>();
        // Second pass over the requests, translating query-material keys back to the original
        // material each caller asked for.
        for (Map<String, Object> paramMap : batchParams) {
            if (paramMap == null) {
                continue;
            }
            DynamicObject material = (DynamicObject) paramMap.get("material");
            Long orgID = (Long) paramMap.get("orgID");

            // Same validity rule as the first pass, so a skipped request ends up without a result
            // key.
            if (material == null || material.getPkValue() == null || orgID == null ||
                    orgID <= 0) {
                continue;
            }

            long originalMaterialId = material.getLong("id");
            Long queryMatId = originalToQueryIdMap.get(originalMaterialId);
            if (queryMatId == null) {
                continue;
            }

            String originalKey = originalMaterialId + "_" + orgID;

            // 如果这个原始物料+组织已经处理过（因为去重了）
            if (finalResults.containsKey(originalKey)) {
                continue;
            }
            // For example, variant 2001 with configuration material 3001 in organization 5 reads
            // group "3001_5" and is stored under "2001_5".
            String queryKey = queryMatId + "_" + orgID;

            Map<Object, DynamicObject> bomsForQueryMat = resultsByQueryMatAndOrg.get(queryKey);
            // A request with no candidates gets no entry; getBomsFromCacheBatch treats a missing
            // key as null.
            if (bomsForQueryMat != null && !bomsForQueryMat.isEmpty()) {
                // 放入最终结果 (复制一份以防修改)
                finalResults.put(originalKey, new HashMap<>(bomsForQueryMat));
            }
        }

        return finalResults;
    }


    /**
     * Loads one organization's candidates by combining the shared material and enable (with
     * status) filters with that organization's base-data filter.
     */
    private Map<Object, DynamicObject> loadBomFromCacheByOrg(QFilter materialFilter,
                                                             QFilter enableFilter,
                                                             Long orgID,
                                                             String selectProperties,
                                                             String orderByStr) {
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), orgID);
        return
                BusinessDataServiceHelper.loadFromCache(getKeyEntityID(), selectProperties,
                        new QFilter[]{materialFilter, orgFilter, enableFilter}, orderByStr);
    }

    /**
     * Creates a new proxy on every call for the extension point
     * "FMM_BOM_OR_PROCESSROUTE_QUERY_EXT", with QueryExtService.create() as the default; it serves
     * both the beforeFilterBom and afterFilterBom hooks.
     */
    private PluginProxy<QueryExtService> getPluginProxy() {
        return PluginProxy.create(QueryExtService.create(), QueryExtService.class,
                "FMM_BOM_OR_PROCESSROUTE_QUERY_EXT");
    }

    /**
     * 传入时间是否in有效日期范围内
     *
     * @param effectDate   开始时间
     * @param invalidDate  结束时间
     * @param expendbomtime 传入待比较时间
     * @return true or false
     */
    private boolean isbetween(Date effectDate, Date invalidDate, Date expendbomtime) {
        // Both ends are inclusive: a time equal to effectDate or invalidDate counts as inside. If
        // either bound is null the result is false, so a version missing a date never matches.
        // expendbomtime must be non-null whenever both bounds are set.
        if (null != effectDate && null != invalidDate) {
            if (!expendbomtime.after(invalidDate) && !expendbomtime.before(effectDate)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取 BOM版本信息
     */
    private DynamicObject getBomVersionFromCache(Object id) {
        // Reads the effective and invalid dates of a BOM version from bd_bomversion_new; because
        // of the cast, the ID must be a Long.
        return loadSingleFromCache((Long) id, "id,number,effectdate,invaliddate",
                "bd_bomversion_new");
    }

    /**
     * Returns the linked configuration material ID only for a variant material that has one. A
     * null or zero ID, a material that cannot be loaded, a non-variant, or a variant without a
     * link all give null, which means the material is queried as is.
     */
    private Long loadVarMatConfigMat(Long matid) {
        if ((matid == null) || matid.equals(0L)) {
            return null;
        }
        DynamicObject bd_material = loadSingleFromCache(matid, "id,isvariant,relconfigmaterial",
                "bd_material");
        if (bd_material != null) {
            if (bd_material.getBoolean("isvariant")) {
                DynamicObject relconfigmaterial = bd_material.getDynamicObject("relconfigmaterial");
                if (relconfigmaterial != null) {
                    return relconfigmaterial.getLong("id");
                }
            }
        }
        return null;
    }

    /**
     * True when the BOM type uses versions. The flag is read from the given object when it was
     * loaded with that property, otherwise from a cached mpdm_bomtype record; bomtype must not be
     * null.
     */
    private boolean checkBomTypeIsVersion(DynamicObject bomtype) {
        // 是否版本
        if (bomtype.containsProperty("isversion")) {
            return bomtype.getBoolean("isversion");
        } else {
            DynamicObject mv = loadSingleFromCache(bomtype.getLong("id"), "isversion",
                    "mpdm_bomtype");
            return mv.getBoolean("isversion");
        }
    }

    /**
     * Same pattern for the material's version switch, falling back to a cached bd_material record
     * when the property was not loaded.
     */
    private boolean checkMaterialIsVersion(DynamicObject material) {
        // 是否启用版本
        if (material.containsProperty("isenablematerialversion")) {
            return material.getBoolean("isenablematerialversion");
        } else {
            DynamicObject mv = loadSingleFromCache(material.getLong("id"),
                    "isenablematerialversion", "bd_material");
            return mv.getBoolean("isenablematerialversion");
        }
    }

    /**
     * Returns the requested BOM entries keyed by entry ID. Entry IDs are first resolved to their
     * BOM IDs through getBomIDSet, the whole BOMs are loaded with getDataCacheBySet, and only
     * entries whose ID is in the set are kept; IDs that match no entry are absent from the map.
     */
    @Override
    public Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomentryIDSet) {
        if (bomentryIDSet == null || bomentryIDSet.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<Object> bomIDSet = getBomIDSet(bomentryIDSet);
        Map<Long, DynamicObject> entryMap = new HashMap<>(bomentryIDSet.size());
        Map<Object, DynamicObject> bomMap = getDataCacheBySet(bomIDSet);
        for (Entry<Object, DynamicObject> boms : bomMap.entrySet()) {
            DynamicObject bom = boms.getValue();
            DynamicObjectCollection entryColl = bom.getDynamicObjectCollection("entry");
            for (DynamicObject bomentry : entryColl) {
                if (bomentryIDSet.contains(bomentry.getPkValue())) {
                    entryMap.put(bomentry.getLong("id"), bomentry);
                }
            }
        }
        return entryMap;
    }

    /**
     * Same as the simplest lookup, except the candidates are first narrowed to BOMs with a
     * matching auxproperty; a null auxproperty leaves them unfiltered.
     */
    @Override
    public DynamicObject getBomFromCache(DynamicObject material, Long orgID,
                                         DynamicObject manuversion,
                                         Set<Long> bomTypeIDSet, Date expendbomtime,
                                         String selectProperties, String orderByStr,
                                         DynamicObject auxproperty) {
        Map<Object, DynamicObject> boms =
                getAllBomList(material, orgID, manuversion, bomTypeIDSet, 0L, selectProperties, orderByStr);
        if ((boms != null) && !boms.isEmpty()) {
            boms = filterBomAuxPropertyData(boms, material, orgID, auxproperty);
        }
        return filterBomVersionData(material, expendbomtime, boms, 0L);
    }

    /**
     * A null auxproperty returns the same map; otherwise QueryUtils keeps the BOMs whose
     * auxproperty field matches the given object.
     */
    private Map<Object, DynamicObject> filterBomAuxPropertyData(Map<Object, DynamicObject> boms,
                                                                DynamicObject material, Long orgID,
                                                                DynamicObject auxproperty) {
        return (auxproperty == null ? boms : QueryUtils.filterByDynamicObject(boms, auxproperty, "auxproperty"));
    }

    /**
     * Picks a single BOM valid at expendbomtime. Among versioned BOMs whose version covers that
     * time, the one with the latest effective date wins. A non-versioned BOM met before any such
     * match is returned at once. A versioned BOM with no version is kept as the last fallback;
     * otherwise the result is null.
     */
    private DynamicObject filterBomVersionData(DynamicObject material, Date expendbomtime,
                                               Map<Object, DynamicObject> boms, Long configuredcodeID) {

        DynamicObject returnBom = null;
        DynamicObject nullVersionBom = null;
        if ((boms != null) && (!boms.isEmpty())) {
            boolean isenablematerialversion = checkMaterialIsVersion(material);
            Date maxDate = null;

            // 判断启用了多配置配置码
            if (configuredcodeID != null && !"0".equals(configuredcodeID.toString())) {
                // Runs only with a non-zero configured code. If any candidate's type purpose is
                // "C", every candidate whose type purpose is not "C" is set to null, which changes
                // the caller's map. Replacing the value of an existing key is not a structural
                // change, so the iteration stays valid.
                Long keyId = 0L;
                for (Entry<Object, DynamicObject> bomEntry : boms.entrySet()) {
                    DynamicObject bom = bomEntry.getValue();
                    DynamicObject bomType = bom.getDynamicObject("type");// 获取BOM类型
                    if (bomType != null && "C".equals(bomType.getString("purpose"))) {
                        keyId = (Long) bom.getPkValue();
                    }
                }

                // 存在配置码BOM则只取配置码BOM其他BOM排除
                if (!"0".equals(keyId.toString())) {
                    for (Entry<Object, DynamicObject> bomEntry : boms.entrySet()) {
                        DynamicObject bom = bomEntry.getValue();
                        DynamicObject bomType = bom.getDynamicObject("type");// 获取BOM类型
                        if (bomType != null && !"C".equals(bomType.getString("purpose"))) {
                            boms.put(bomEntry.getKey(), null);
                        }
                    }
                }
            }

            // Null values are the BOMs excluded above.
            for (Entry<Object, DynamicObject> bomEntry : boms.entrySet()) {
                DynamicObject bom = bomEntry.getValue();
                if (bom == null) {
                    continue;
                }
                // A BOM counts as versioned when either the material or the BOM type enables
                // versions.
                if (isenablematerialversion || checkBomTypeIsVersion(bom.getDynamicObject(
                        "type"))) {
                    // Several BOMs without a version overwrite each other here, so the last one
                    // met is the one kept.
                    if (bom.getDynamicObject("version") == null) {
                        nullVersionBom = bom;
                        continue;
                    }
                    DynamicObject bomVersion = getBomVersionFromCache(bom.getDynamicObject(
                            "version").getPkValue());
                    Date effectDate = bomVersion.getDate("effectdate");
                    Date invalidDate = bomVersion.getDate("invaliddate");
                    // Versions outside their effective range, or with a missing date, are skipped.
                    if (!isbetween(effectDate, invalidDate, expendbomtime)) {
                        continue;
                    }
                    // Keeps the latest effective date; on equal dates the BOM seen first stays.
                    if (maxDate == null) {
                        maxDate = effectDate;
                        returnBom = bom;
                    } else if (maxDate.before(effectDate)) {
                        maxDate = effectDate;
                        returnBom = bom;
                    }
                }
                // 尚未匹配到有效版本时，直接返回未启用版本的BOM
                if (maxDate == null) {
                    // Reached only for a non-versioned BOM while no versioned BOM has matched yet.
                    // The map's iteration order therefore decides between a non-versioned BOM and
                    // a versioned one; once a versioned BOM has matched, later non-versioned BOMs
                    // are passed over.
                    return bom;
                }
            }
        }
        // Falls back to the last versioned BOM without a version when no dated version matched.
        return (returnBom == null ? nullVersionBom : returnBom);
    }

    /**
     * Adds configured-code handling to the auxiliary-property lookup. The code both filters the
     * load and, when a BOM with type purpose "C" is present, limits the choice to such BOMs.
     */
    @Override
    public DynamicObject getBomFromCache(DynamicObject material, Long orgID,
                                         DynamicObject manuversion,
                                         Set<Long> bomTypeIDSet, Date expendbomtime,
                                         String selectProperties, String orderByStr,
                                         DynamicObject auxproperty, Long configuredcodeID) {
        Map<Object, DynamicObject> boms =
                getAllBomList(material, orgID, manuversion, bomTypeIDSet, configuredcodeID, selectProperties, orderByStr);
        if ((boms != null) && !boms.isEmpty()) {
            boms = filterBomAuxPropertyData(boms, material, orgID, auxproperty);
        }
        return filterBomVersionData(material, expendbomtime, boms, configuredcodeID);
    }

    /**
     * Maps BOM entry IDs to the IDs of the BOMs that own them. Pairs already in the cached JSON
     * array are used first and removed from the pending set. The rest are queried and added to the
     * same array, and the whole array is written back.
     */
    private Set<Object> getBomIDSet(Set<Long> bomEntryIDSet) {
        Set<Object> bomIDSet = new HashSet<>(16);
        JSONArray filterArray = null;
        Set<Long> newBomEntryID = new HashSet<>(bomEntryIDSet.size());
        newBomEntryID.addAll(bomEntryIDSet);
        // The cached value is a JSON array of objects with the fields "bomid" and "bomentryid".
        if (bomCache != null && bomCache.contains("bomentryidjson")) {
            String bomentryidjson = (String) bomCache.get("bomentryidjson");
            filterArray = JSON.parseArray(bomentryidjson);
            if ((filterArray != null) && !filterArray.isEmpty()) {
                int size = filterArray.size();
                for (int i = 0; i < size; i++) {
                    JSONObject resJson = (JSONObject) filterArray.get(i);
                    Long bomentryid = resJson.getLong("bomentryid");
                    Long bomid = resJson.getLong("bomid");
                    if (bomEntryIDSet.contains(bomentryid)) {
                        bomIDSet.add(bomid);
                        newBomEntryID.remove(bomentryid);
                    }
                }
            }
        }

        // The query and the cache write happen only when some entry ID was not found in the cache.
        if (!newBomEntryID.isEmpty()) {
            if (filterArray == null) {
                filterArray = new JSONArray();
            }
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "MMC-BomQueryImpl-getBomIDSet", getKeyEntityID(), "id,entry.id",
                    new QFilter[]{new QFilter("entry.id", QCP.in, newBomEntryID)},
                    "")) {
                while (ds.hasNext()) {
                    Row arow = ds.next();
                    Long bomentryid = arow.getLong("entry.id");
                    Long bomid = arow.getLong("id");
                    bomIDSet.add(bomid);
                    JSONObject resJson = new JSONObject();
                    resJson.put("bomid", bomid);
                    resJson.put("bomentryid", bomentryid);
                    filterArray.add(resJson);
                }
            }
            // Entry IDs the query does not find are not stored, so they are queried again on the
            // next call. The array grows with each new pair and is written with a timeout of 1800.
            if (bomCache != null) {
                bomCache.put("bomentryidjson", filterArray.toJSONString(), 1800);
            }
        }
        return bomIDSet;
    }

    /**
     * Delegates with bomreplaceid 0L, which makes filterByReplacePlan prefer main BOMs.
     */
    @Override
    public DynamicObject getBomFromCache(DynamicObject material, Long orgID,
                                         DynamicObject manuversion, Set<Long> bomTypeIDSet,
                                         DynamicObject auxproperty, Long configuredcodeID,
                                         DynamicObject requireType, DynamicObject wbs,
                                         DynamicObject project, DynamicObject track,
                                         Date expendbomtime, String selectProperties,
                                         String orderByStr) {
        return getBomFromCache(material, orgID, manuversion, bomTypeIDSet, auxproperty,
                configuredcodeID, requireType, wbs, project, track, expendbomtime,
                selectProperties, orderByStr, 0L);
    }

    /**
     * Full single lookup: load the candidates, then filter by requirement type and WBS, by
     * auxiliary property, and by version. The version step returns the group sharing the latest
     * effective date rather than one BOM, and filterByReplacePlan with the plugin then picks the
     * result. An empty selectProperties is replaced by the default list, so getAllBomList always
     * receives a value.
     */
    @Override
    public DynamicObject getBomFromCache(DynamicObject material, Long orgID,
                                         DynamicObject manuversion, Set<Long> bomTypeIDSet,
                                         DynamicObject auxproperty, Long configuredcodeID,
                                         DynamicObject requireType, DynamicObject wbs,
                                         DynamicObject project, DynamicObject track,
                                         Date expendbomtime, String selectProperties,
                                         String orderByStr, Long bomreplaceid) {
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = this.getSelectProperties();
        }
        Map<Object, DynamicObject> boms = getAllBomList(material, orgID, manuversion,
                bomTypeIDSet, configuredcodeID, selectProperties, orderByStr);
        if ((boms != null) && !boms.isEmpty()) {
            // Unlike the auxiliary filter, this one runs even without a requirement type; a null
            // requireType keeps only BOMs without a WBS.
            boms = filterBomByRequireType(boms, requireType, wbs, project, track);
        }
        if ((boms != null) && !boms.isEmpty()) {
            if (auxproperty != null) {
                boms = filterBomAuxPropertyData(boms, material, orgID, auxproperty);
            }
        }
        // 根据BOM版本过滤
        boms = filterByBomVersion(boms, material, expendbomtime, configuredcodeID);
        // 获取替代方案对应Bom
        return filterByReplacePlan(boms, bomreplaceid);
    }

    /**
     * Answers a list of requests with a list of the same length and order, holding null where no
     * BOM was found. Each request map may carry material, orgID, bomTypeIDSet, manuversion,
     * configuredcodeID, requireType, wbs, project, track, auxproperty, expendbomtime and
     * bomreplaceid. Candidates come from one batched load and are filtered per request in memory.
     */
    @Override
    public List<DynamicObject> getBomsFromCacheBatch(List<Map<String, Object>> batchParams,
                                                     String selectProperties, String orderByStr) {

        // 1. 调用阶段一：批量预取所有候选的、未过滤版本的BOM
        // 返回的Map Key是 "materialId_orgId", Value是 (BomId -> Bom) 的候选列表
        Map<String, Map<Object, DynamicObject>> allBomsByMaterialAndOrg =
                getAllBomListInBatch(batchParams, selectProperties, orderByStr);

        // 2. 初始化最终结果列表，每个参数对应一个元素
        // 这是为了保证返回的结果集合中的顺序和元素与输入参数集合完全一致
        List<DynamicObject> filteredBomList = new ArrayList<>();

        // 3. 循环处理每一个参数，进行内存筛选
        for (Map<String, Object> paramMap : batchParams) {
            // 安全检查：跳过无效的参数Map
            if (paramMap == null || paramMap.get("material") == null ||
                    paramMap.get("orgID") == null) {
                // A null placeholder keeps each output position aligned with its input.
                filteredBomList.add(null);
                continue;
            }

            // 3a. 提取当前循环的唯一标识 (物料ID + 组织ID)
            DynamicObject material = (DynamicObject) paramMap.get("material");
            Long materialId = material.getLong("id");
            Long orgID = (Long) paramMap.get("orgID");
            // Same "materialId_orgID" form that getAllBomListInBatch uses for original materials,
            // so a variant finds its configuration material's BOMs.
            String compositeKey = materialId + "_" + orgID;

            // 3b. 从阶段一的预取结果中获取此组合对应的候选BOM列表
            Map<Object, DynamicObject> bomsForThisMaterial =
                    allBomsByMaterialAndOrg.get(compositeKey);

            // 如果此组合根本没有任何候选BOM，则直接为结果列表添加一个null占位
            if (bomsForThisMaterial == null || bomsForThisMaterial.isEmpty()) {
                // Covers requests the batch step skipped, such as those with an orgID of zero, as
                // well as materials with no candidate BOM.
                filteredBomList.add(null);
                continue;
            }

            // 3c. 从当前参数map中提取所有过滤条件
            Set<Long> bomTypeIDSet = (Set<Long>) paramMap.get("bomTypeIDSet");
            DynamicObject manuversion = (DynamicObject) paramMap.get("manuversion");
            Long configuredcodeID = (Long) paramMap.get("configuredcodeID");

            // 3d. 在内存中，按条件逐级筛选BOM
            // 注意：这里的筛选逻辑是为了过滤不满足特定条件(类型、版本、配置码)的BOM，而不是进行"择优选取"
            Map<Object, DynamicObject> filteredBoms =
                    bomsForThisMaterial.entrySet().stream()
                            .filter(entry -> bomTypeIDSet == null || bomTypeIDSet.isEmpty() ||
                                    bomTypeIDSet.contains(entry.getValue().getLong("type.id")))
                            .filter(entry -> {
                                // Applies the manufacturing-version rule of getAllBomList: when
                                // the version carries a BOM object, only that BOM passes.
                                if (manuversion == null ||
                                        !(manuversion.get("bom") instanceof DynamicObject)) {
                                    return true;
                                }
                                return entry.getValue().getLong("id") ==
                                        ((DynamicObject) manuversion.get("bom")).getLong("id");
                            })
                            .filter(entry -> {
                                // Same configured-code rule as getAllBomList: a matching
                                // configured code or a type purpose of "B" passes, and a null or
                                // non-positive code keeps everything.
                                if ((configuredcodeID != null && configuredcodeID > 0)) {
                                    DynamicObject bom = entry.getValue();
                                    boolean configMatch = configuredcodeID.equals(bom.getLong(
                                            "configuredcode.id"));
                                    boolean bomPurpose = "B".equals(bom.getString("type.purpose"));
                                    return configMatch || bomPurpose;
                                }
                                return true;
                            })
                            .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

            // 3e. 使用已有的内存过滤器进行辅助属性和需求类型的过滤
            if (!filteredBoms.isEmpty()) {
                // Runs even when the request has no requireType, in which case only BOMs without a
                // WBS are kept.
                filteredBoms = filterBomByRequireType(filteredBoms,
                        (DynamicObject) paramMap.get("requireType"),
                        (DynamicObject) paramMap.get("wbs"),
                        (DynamicObject) paramMap.get("project"),
                        (DynamicObject) paramMap.get("track"));
            }
            // The auxiliary filter runs only when the request supplies an auxproperty.
            if (!filteredBoms.isEmpty() && (paramMap.get("auxproperty") != null)) {
                filteredBoms = filterBomAuxPropertyData(filteredBoms, material,
                        (Long) paramMap.get("orgID"),
                        (DynamicObject) paramMap.get("auxproperty"));
            }

            // 3f. 调用已有的内存过滤方法进行版本过滤
            filteredBoms = filterByBomVersion(filteredBoms, material,
                    (Date) paramMap.get("expendbomtime"), configuredcodeID);

            // 3g. 调用已有的内存过滤方法进行替代方案过滤
            DynamicObject finalBom =
                    filterByReplacePlan(filteredBoms, (Long) paramMap.get("bomreplaceid"));

            // 3h. 将最终筛选出的唯一BOM添加到结果列表
            filteredBomList.add(finalBom);
        }

        // 4. 收集所有需要查询详细数据的BOM ID
        Set<Long> finalBomIds = filteredBomList.stream().filter(Objects::nonNull).map(
                bom -> bom.getLong("id")).collect(Collectors.toSet());

        // No request found a BOM, so the list of nulls is returned as is.
        if (finalBomIds.isEmpty()) {
            return filteredBomList;
        }

        // With a null field list, the candidates are returned as the batch step loaded them, with
        // the default list plus the mandatory names, and no second load is made.
        if(selectProperties == null) {
            return filteredBomList;
        }
            // 执行一次批量查询，获取这些BOM的 **详细字段**
        Map<Object, DynamicObject> detailedBoms =
                BusinessDataServiceHelper.loadFromCache(getKeyEntityID(), selectProperties,
                        new QFilter[]{new QFilter("id", QCP.in, finalBomIds)}, orderByStr);

            // 将查询到的详细BOM放入Map中
        Map<Long, DynamicObject> finalBomMapById =
                detailedBoms.values().stream().collect(Collectors.toMap(bom -> bom.getLong("id"), bom -> bom));

        // 5. 替换结果列表
        // 遍历筛选结果，并从详细数据映射中为每个元素获取详细数据
        List<DynamicObject> finalResultList =
                new ArrayList<>(filteredBomList.size());
        // Each chosen BOM is replaced by its copy loaded with the requested fields. Duplicate
        // requests share the same object, and a BOM missing from the detailed load becomes null.
        for (DynamicObject oldBom : filteredBomList) {
            // 如果 oldBom 是 null，就直接加入 null；否则，从 map 中获取详细版本。
            finalResultList.add(
                    (oldBom == null) ? null : finalBomMapById.get(oldBom.getLong("id")));
        }

        return finalResultList;
    }

    //过滤替代方案
    private DynamicObject filterByReplacePlan(Map<Object, DynamicObject> boms,
                                              Long bomreplaceid) {
        // BomMap collects the BOMs whose replacement plan equals bomreplaceid; BomMapMain collects
        // main BOMs, meaning those with a newreplaceno of zero or less.
        Map<Object, DynamicObject> BomMap = new HashMap<Object, DynamicObject>(16);
        Map<Object, DynamicObject> BomMapMain = new HashMap<Object, DynamicObject>(16);

        if ((boms != null) && !boms.isEmpty()) {
            for (Entry<Object, DynamicObject> bomEntry : boms.entrySet()) {
                DynamicObject bom = bomEntry.getValue();
                // newreplaceno is read from every candidate, so it must have been loaded;
                // getAllBomList and the batch step both add it.
                Long thisbomreplaceid = bom.getLong("newreplaceno");
                if (thisbomreplaceid.equals(bomreplaceid)) {
                    BomMap.put(bomEntry.getKey(), bom);
                }
                if (thisbomreplaceid <= 0) {
                    BomMapMain.put(bomEntry.getKey(), bom);
                }
            }
        }

        // 查主BOM在查替代BOM
        Map<Object, DynamicObject> resBomMap = new HashMap<Object, DynamicObject>(16);
        // Example with candidates A (plan 0) and B (plan 7): bomreplaceid 7 gives {B}, and 9 gives
        // {A} because no BOM has plan 9. A value of 0 or null gives {A}. With only B present, 0
        // gives {B}, because a missing main BOM falls back to all candidates.
        if (bomreplaceid == null || bomreplaceid <= 0) {
            if (BomMapMain.isEmpty()) {
                if ((boms != null) && !boms.isEmpty()) {
                    resBomMap.putAll(boms);
                }
            } else {
                resBomMap.putAll(BomMapMain);
            }
        } else if (BomMap.isEmpty()) {
            // A requested plan with no match falls back to the main BOMs, which is an empty map
            // when there are none.
            resBomMap.putAll(BomMapMain);
        } else {
            resBomMap.putAll(BomMap);
        }
        // The remaining map goes to the plugin's afterFilterBom, and the first element of the list
        // the call returns is the answer, so any choice among several BOMs left in resBomMap is
        // made there.
        List<DynamicObject> results = getPluginProxy().callReplaceIfPresent(extService -> extService.afterFilterBom(resBomMap));
        return results.get(0);
    }

    /**
     * Narrows candidates by WBS according to the requirement type. Only BOMs with an empty wbs are
     * kept when there is no requireType, when a WBS is given for a type without WBS, or when no
     * WBS is given for a type without WBS. A WBS given for a type with WBS keeps BOMs with that
     * WBS, and no WBS for a type with WBS leaves the map unchanged.
     */
    private Map<Object, DynamicObject> filterBomByRequireType(Map<Object, DynamicObject> boms,
                                                              DynamicObject requireType, DynamicObject wbs, DynamicObject project,
                                                              DynamicObject track) {
        if (requireType == null) {
            return QueryUtils.filterByNullDynamicObject(boms, "wbs");
        }
        // 单据上需求类型，本单据是否包含WBS,包含WBS的单据，或者没有WBS，标准产品（wbs为空，需求类型包含无需求）
        boolean isContainWbs = QueryUtils.isContainWBS(requireType);
        if (wbs != null) {
            // 如果单据包含WBS，用该WBS过滤
            if (isContainWbs) {
                boms = QueryUtils.filterByDynamicObject(boms, wbs, "wbs");
            } else {
                boms = QueryUtils.filterByNullDynamicObject(boms, "wbs");
            }
        } else {
            // 如果WBS是空，说明是标准产品，过滤掉WBS有值的BOM
            if (!isContainWbs) {
                boms = QueryUtils.filterByNullDynamicObject(boms, "wbs");
            }
        }
        return boms;
    }

    /**
     * Unlike filterBomVersionData, returns a map rather than one BOM. Versioned BOMs valid at
     * expendDate are grouped by effective date, and the group with the latest date is returned.
     * Only when none is valid are the non-versioned BOMs and the versioned BOMs without a version
     * returned together. A null or empty input gives an empty map.
     */
    private Map<Object, DynamicObject> filterByBomVersion(Map<Object, DynamicObject> boms,
                                                          DynamicObject material, Date expendDate, Long configuredCodeId) {
        TreeMap<Date, Map<Object, DynamicObject>> versionBomMap = new TreeMap<>();
        Map<Object, DynamicObject> emptyVersionBomMap = new HashMap<>(16);
        if ((boms != null) && !boms.isEmpty()) {
            boolean isenablematerialversion = checkMaterialIsVersion(material);

            // 判断启用了多配置配置码
            if (configuredCodeId != null && !"0".equals(configuredCodeId.toString())) {
                // Same configured-code exclusion as in filterBomVersionData: when a BOM with type
                // purpose "C" exists, null is written into the given map for every BOM whose type
                // purpose is not "C".
                Long keyId = 0L;
                for (Entry<Object, DynamicObject> bomEntry : boms.entrySet()) {
                    DynamicObject bom = bomEntry.getValue();
                    DynamicObject bomType = bom.getDynamicObject("type");// 获取BOM类型
                    if (bomType != null && "C".equals(bomType.getString("purpose"))) {
                        keyId = (Long) bom.getPkValue();
                    }
                }

                // 存在配置码BOM则只取配置码BOM其他BOM排除
                if (!"0".equals(keyId.toString())) {
                    for (Entry<Object, DynamicObject> bomEntry : boms.entrySet()) {
                        DynamicObject bom = bomEntry.getValue();
                        DynamicObject bomType = bom.getDynamicObject("type");// 获取BOM类型
                        if (bomType != null && !"C".equals(bomType.getString("purpose"))) {
                            boms.put(bomEntry.getKey(), null);
                        }
                    }
                }
            }

            for (Entry<Object, DynamicObject> bomEntry : boms.entrySet()) {
                DynamicObject bom = bomEntry.getValue();
                if (bom == null) {
                    continue;
                }
                // The version switch of the material or of the BOM's type decides whether the
                // version dates are consulted.
                if (isenablematerialversion || checkBomTypeIsVersion(bom.getDynamicObject(
                        "type"))) {
                    if (bom.getDynamicObject("version") == null) {
                        emptyVersionBomMap.put(bomEntry.getKey(), bom);
                    } else {
                        DynamicObject bomVersion = getBomVersionFromCache(bom.getDynamicObject(
                                "version").getPkValue());
                        Date effectDate = bomVersion.getDate("effectdate");
                        Date invalidDate = bomVersion.getDate("invaliddate");
                        // isbetween returns false for a null effectDate, so a null key never
                        // reaches the TreeMap, which would reject it.
                        if (isbetween(effectDate, invalidDate, expendDate)) {
                            // BOMs whose versions start on the same date share one group, so all
                            // of them reach the replacement-plan step.
                            Map<Object, DynamicObject> bomMap =
                                    versionBomMap.computeIfAbsent(effectDate, k -> new HashMap<>(16));
                            bomMap.put(bomEntry.getKey(), bom);
                        }
                    }
                } else {
                    // 未启用版本的BOM
                    emptyVersionBomMap.put(bomEntry.getKey(), bom);
                }
            }
        }
        // For example, with valid versions starting at T1 and at a later T2, lastEntry returns the
        // T2 group. BOMs without versioning are dropped whenever any dated group exists.
        return versionBomMap.isEmpty() ? emptyVersionBomMap : versionBomMap.lastEntry().getValue();
    }
}
