/*
 * Looks up process routes for manufacturing-info records in an org and narrows each candidate set
 * down to the ones that apply. Routes are found in tiers: type A routes bound to the material
 * itself, then type B routes for the material's control groups, then type C defaults for the org,
 * each tier only for ids the earlier tier left empty. The single and batch entry points all funnel
 * into doQueryAllRouteMapBatch, then let a QueryExtService plugin adjust the raw maps. After that,
 * the results pass through the requirement-type/WBS, auxiliary-property, enabled-version and
 * replace-plan filters, in that order.
 */
package kd.mmc.fmm.business.query.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.query.IProcessRouteQuery;
import kd.mmc.fmm.business.query.common.QueryUtils;
import kd.mmc.fmm.business.query.ext.QueryExtService;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 生产工艺方案查询查询实现类
 */
public class ProcessRouteQueryImpl extends MmcBizQueryImpl implements IProcessRouteQuery {
    private static final Log logger = LogFactory.getLog(ProcessRouteQueryImpl.class);
    /**
     * Default comma-separated field list for route loads, used by addselectProperties when the
     * caller passes an empty list; it already holds every field that method forces in, so nothing
     * is appended to it.
     */
    public String getSelectProperties() {
        StringBuilder sf = new StringBuilder();
        sf.append("id,");
        sf.append("createorg,");
        sf.append("number,");
        sf.append("name,");
        sf.append("version,");
        sf.append("routeversion,");//工艺路线版本
        sf.append("wbs,");//项目任务wbs
        sf.append("status,");//工艺路线状态
        sf.append("enable,");//生效状态
        sf.append("ismainprocess,");
        sf.append("processtype,");
        sf.append("material,");//物料
        sf.append("routereplace,");
        sf.append("routereplaceentity,");
        sf.append("routereplacenum,");
        sf.append("routereplacename,");
        sf.append("routereplaceid,");
        sf.append("auxproperty,");
        sf.append("processentry,");
        sf.append("processentry.headunit,");
        sf.append("processentry.seq,");
        sf.append("processentry.parent,");
        sf.append("processentry.operationno,");
        sf.append("processentry.workcenter,");
        sf.append("processentry.supplier");
        return sf.toString();
    }

    /**
     * Entity loaded by every route query here, and also the entity whose base-data org filter is
     * built in doQueryAllRouteMapBatch.
     */
    public String getKeyEntityID() {
        return "pdm_route";
    }

    /**
     * Loads with the id-only field list plus the forced fields and returns the value visited last;
     * when more than one route survives filtering, which one comes back depends on the map's
     * iteration order, and null is returned when none survive.
     */
    @Override
    public DynamicObject getRouteFromCache(DynamicObject mftmaterial, DynamicObject org) {
        String selectProperties = this.selectIdProperties();
        Map<Object, DynamicObject> processrouteMap = this.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        DynamicObject route = null;
        if(processrouteMap != null && !processrouteMap.isEmpty()){
            for (Map.Entry<Object,DynamicObject> routes : processrouteMap.entrySet()) {
                route = routes.getValue();
            }
        }
        return route;
    }

    /**
     * 根据工艺路线版本过滤并返回工艺路线列表
     * @param processrouteMap
     * @return
     */
    public Map<Object, DynamicObject> filterByNewVersion(Map<Object, DynamicObject> processrouteMap){
        Map<Object, DynamicObject> filterMap = new HashMap<>(16);
        if (MapUtils.isNotEmpty(processrouteMap)) {
            // 获取所有的工艺路线版本
            Set<Long> routeVersionIdSet = new HashSet<>(16);
            for (Map.Entry<Object,DynamicObject> entrys : processrouteMap.entrySet()) {
                DynamicObject route = entrys.getValue();
                DynamicObject routeVersion = route.getDynamicObject("routeversion");
                if(routeVersion != null){
                    routeVersionIdSet.add((Long)routeVersion.getPkValue());
                }
            }
            // Skipping the query here also keeps getIsEnableVersionIdSet from being called with an
            // empty id set.
            if (routeVersionIdSet.isEmpty()) {
                return processrouteMap;
            }
            Set<Long> enableVersionIdSet = getIsEnableVersionIdSet(routeVersionIdSet);
            for (Map.Entry<Object,DynamicObject> entrys : processrouteMap.entrySet()) {
                DynamicObject route = entrys.getValue();
                DynamicObject routeVersion = route.getDynamicObject("routeversion");
                if(routeVersion != null){
                    Long versionId =(Long) routeVersion.getPkValue();
                    // Routes without a version never reach this check, so they are always kept.
                    if(!enableVersionIdSet.contains(versionId)){
                        continue;
                    }
                }
                filterMap.put(entrys.getKey(), entrys.getValue());
            }
        }
        return filterMap;
    }

    /**
     * One query for the whole set: the ids returned are those among the input that are in status C
     * with enable set to 1; ids that fail either condition are simply absent.
     */
    public Set<Long> getIsEnableVersionIdSet(Set<Long> routeVersionIdSet){
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", routeVersionIdSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new", "id", new QFilter[]{idFilter, status, enable});
        return coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
    }

    @Override
    public Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org, String selectProperties) {
        selectProperties = addselectProperties(selectProperties);
        Map<Object, DynamicObject> processrouteMap = queryAllRouteMap(mftmaterial, org, null, selectProperties);
        processrouteMap = this.filterByNewVersion(processrouteMap);
        return this.filterByReplacePlan(processrouteMap);
    }

    @Override
    public Map<Long, Map<Object, DynamicObject>> queryRouteMapBatchFromCache(Set<Long> materialids, DynamicObject org, String selectProperties) {
        selectProperties = addselectProperties(selectProperties);
        // A null org leaves 0, which doQueryAllRouteMapBatch treats as no org and answers with an
        // empty map.
        Long orgid = 0L;
        if(org != null){
            orgid = (Long)org.getPkValue();
        }
        // The materialids set is passed through as is, and doQueryAllRouteMapBatch removes ids
        // from it, so the caller's set is changed by this call.
        Map<Long, Map<Object, DynamicObject>> processrouteMap = queryAllRouteMapBatch(materialids, orgid, null, selectProperties);
        Map<Long, Map<Object, DynamicObject>> resMap = new HashMap<>(processrouteMap.size());
        for (Map.Entry<Long, Map<Object, DynamicObject>> item: processrouteMap.entrySet()) {
            // Each material's candidates are filtered independently, so one material's version or
            // replace-plan outcome never affects another.
            Map<Object, DynamicObject> tmpmap =  this.filterByNewVersion(item.getValue());
            tmpmap = this.filterByReplacePlan(tmpmap);
            resMap.put(item.getKey(), tmpmap);
        }
        return resMap;
    }


    /**
     * 根据替代方案过滤工艺路线
     * @param processRouteCache
     * @return
     */
    private Map<Object, DynamicObject> filterByReplacePlan(Map<Object, DynamicObject> processRouteCache) {
        if (MapUtils.isEmpty(processRouteCache)) {
            // Returns an immutable empty map, so callers must not add to the result.
            return Collections.emptyMap();
        }
        // A single candidate needs no choice, whatever its replace id.
        if (processRouteCache.size() == 1) {
            return processRouteCache;
        }
        Map<Object, DynamicObject> mainProcessRouteMap = new HashMap<>(16);
        Map<Object, DynamicObject> replaceProcessRouteMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : processRouteCache.entrySet()) {
            DynamicObject processRoute = entry.getValue();
            if (processRoute.getLong("routereplaceid") == 0L) {
                mainProcessRouteMap.put(entry.getKey(), processRoute);
                continue;
            }
            replaceProcessRouteMap.put(entry.getKey(), processRoute);
        }
        if (mainProcessRouteMap.size() == 1) {
            return mainProcessRouteMap;
        }
        if (mainProcessRouteMap.isEmpty() && replaceProcessRouteMap.size() == 1) {
            return replaceProcessRouteMap;
        }
        // Reached when there are several mains, or no main and several replacements; the plugin
        // receives the full unsplit input map, not the two partial maps.
        List<Map<Object, DynamicObject>> results = this.getPluginProxy().callReplaceIfPresent((queryExt) -> {
            return queryExt.afterFilterProcessRoute(processRouteCache);
        });
        // Only the first plugin result is used as the final route map.
        return results.get(0);
    }

    /**
     * A new proxy is built on every call, with QueryExtService.create() as the default
     * implementation, bound to the named extension point.
     */
    private PluginProxy<QueryExtService> getPluginProxy() {
        return PluginProxy.create(QueryExtService.create(), QueryExtService.class, "FMM_BOM_OR_PROCESSROUTE_QUERY_EXT");
    }


    /**
     * Plugins get the raw map before any filtering, and the lambda's return value is ignored, so a
     * plugin can influence the outcome only by changing that map in place.
     */
    private Map<Object, DynamicObject> queryAllRouteMap(DynamicObject mftmaterial, DynamicObject org, DynamicObject manuversion, String selectProperties) {
        Map<Object, DynamicObject> processRouteMap = doQueryAllRouteMap(mftmaterial, org, manuversion, selectProperties);
        PluginProxy<QueryExtService> pluginProxy = this.getPluginProxy();
        pluginProxy.callReplaceIfPresent((queryExt) -> {
            queryExt.beforeFilterProcessRoute(processRouteMap);
            return null;
        });
        return processRouteMap;
    }

    /**
     * The hook runs once per material id, each call with that material's own route map.
     */
    private Map<Long, Map<Object, DynamicObject>> queryAllRouteMapBatch(Set<Long> mftids, Long orgid, DynamicObject manuversion, String selectProperties) {
        Map<Long, Map<Object, DynamicObject>> processRouteMap = doQueryAllRouteMapBatch(mftids, orgid, manuversion, selectProperties);
        for (Map.Entry<Long, Map<Object, DynamicObject>>  item: processRouteMap.entrySet() ) {
            PluginProxy<QueryExtService> pluginProxy = this.getPluginProxy();
            pluginProxy.callReplaceIfPresent((queryExt) -> {
                queryExt.beforeFilterProcessRoute(item.getValue());
                return null;
            });
        }


        return processRouteMap;
    }

    /**
     * Maps each manufacturing-info id to its master material id; ids with no record are missing
     * from the result, and routes are matched on the master id, not on the info id.
     */
    private Map<Long,Long> getMaterialidbymftid(Set<Long> mftids){
        DynamicObjectCollection query = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid",
                new QFilter[]{new QFilter("id", "in", mftids)});
        return  query.stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getLong("masterid")));
    }
    /**
     * 实际查询生产工艺方案查询
     * @param mftmaterial
     * @param org
     * @param manuversion
     * @param selectProperties
     * @return
     */
    private Map<Object, DynamicObject> doQueryAllRouteMap(DynamicObject mftmaterial, DynamicObject org, DynamicObject manuversion, String selectProperties) {
        Set<Long> mids = new HashSet<>(1);
        Long mid = 0L;
        Long orgid = 0L;
        if(mftmaterial != null && org != null){
            mid = mftmaterial.getLong("id");
            orgid = (Long)org.getPkValue();
            mids.add(mid);
        }
        Map<Long, Map<Object, DynamicObject>> routeMaps = this.doQueryAllRouteMapBatch(mids, orgid, manuversion, selectProperties);
        Map<Object, DynamicObject> map = routeMaps.get(mid);
        if(map == null){
            map = new HashMap<>(16);
        }
        return map;
    }

    /**
     * 实际查询生产工艺方案查询
     * @param mftids  物料信息
     * @param orgid 业务组织
     * @param manuversion 制造版本
     * @param selectProperties 返回字段
     * @return
     */
    private Map<Long, Map<Object, DynamicObject>> doQueryAllRouteMapBatch(Set<Long> mftids, Long orgid, DynamicObject manuversion, String selectProperties) {
        Map<Long, Map<Object, DynamicObject>> processrouteMap = new HashMap<>(16);
        if (mftids != null && !mftids.isEmpty() && orgid>0) {
            // 查询A-唯一工艺路线
            // 根据物料生产信息ID获取物料ID
            Map<Long, Long> materialidbymftid = getMaterialidbymftid(mftids);

            // Every tier only considers routes in status C with enable set to 1.
            QFilter statusFilter = new QFilter("status", "=", "C");
            statusFilter.and(new QFilter("enable", "=", "1"));
            // A manufacturing version that names a route narrows all three tiers down to that
            // single route id.
            if (null != manuversion && manuversion.containsProperty("processroute")
                    && manuversion.get("processroute") != null) {
                DynamicObject route = (DynamicObject) manuversion.get("processroute");
                statusFilter.and(new QFilter("id", "=", route.get("id")));
            }
            // Org visibility follows the platform's base-data rules for the route entity, not a
            // plain equality on an org field.
            QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter(this.getKeyEntityID(), orgid);
            QFilter typeA = new QFilter("processtype", "=", "A");
            QFilter typeB = new QFilter("processtype", "=", "B");
            QFilter typeC = new QFilter("processtype", "=", "C");

            DynamicObject newMftmaterial = null;
            QFilter materialFilter =new QFilter("material.id", "in", materialidbymftid.values());

            // addselectProperties only appends missing fields, so calling it again on an
            // already-extended list changes nothing.
            selectProperties = addselectProperties(selectProperties);
            Map<Object, DynamicObject> itemresMap  = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[]{orgqFilter, typeA, materialFilter, statusFilter});
            if (MapUtils.isNotEmpty(itemresMap)) {
                for (Map.Entry<Object, DynamicObject> entry : itemresMap.entrySet()) {
                    DynamicObject processRoute = entry.getValue();
                    long processmatid = processRoute.getLong("material.id");

                    // A route is attached to the first manufacturing-info id found whose master
                    // matches it. Because the lookup map is never shrunk, later routes for the
                    // same master gather under that same id.
                    for (Map.Entry<Long,Long> entryitem : materialidbymftid.entrySet())
                    {
                        if(entryitem.getValue().equals(processmatid)){
                            mftids.remove(entryitem.getKey());
                            processrouteMap.computeIfAbsent(entryitem.getKey(),  k -> new HashMap<>(16) ).put(entry.getKey(), entry.getValue());
                            break;
                        }
                    }
                }
                // Every id got a type A route, so the group and default tiers are skipped.
                if (mftids.isEmpty()) {
                    return processrouteMap;
                }
            }

            /**
             * 根据物料ID获取批量物料控制组
             * */
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(mftids.toArray(), "bd_materialmftinfo");
            for (Long item:mftids) {
                newMftmaterial =map.get(item);
                // Ids with no cached record get no type B routes and fall through to type C.
                if (null == newMftmaterial) {
                    continue;
                }
                // 查询B-物料控制组工艺路线
                DynamicObjectCollection materialgroup = newMftmaterial.getDynamicObjectCollection("mftcontrolentry");
                // Collects the control-group ids from the record's control entries; routes of type
                // B whose materialgroup is in this set qualify.
                Set<Long> groupSet = materialgroup.stream().map(p -> (Long) p.getDynamicObject("materialcontrol").getPkValue()).collect(Collectors.toSet());
                if (!groupSet.isEmpty()) {
                    Map<Object, DynamicObject> processrouteMaptmp =  BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[]{orgqFilter, typeB, statusFilter, new QFilter("materialgroup", "in", groupSet)});
                    if (MapUtils.isNotEmpty(processrouteMaptmp)) {
                        processrouteMap.put(item,processrouteMaptmp);
                    }
                }
            }
            // Removes ids that got type A or type B routes; whatever is left has no specific
            // route.
            mftids.removeAll(processrouteMap.keySet());//移除已经取到数据的ID
            if(!mftids.isEmpty()){
                //剩余物料未取到A、B类型工艺路线，取C-默认类型的工艺路线
                Map<Object, DynamicObject> processrouteMaptmp = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[]{orgqFilter,  typeC, statusFilter });
                for (Long item : mftids) {
                    // The same map object is stored under every remaining id, so a change made to
                    // it through one id is seen under all of them.
                    processrouteMap.put(item, processrouteMaptmp);
                }
            }
            return processrouteMap;
        }
        return processrouteMap;
    }

    /**
     * 返回仅包含id的查询字段
     * @return
     */
    protected String selectIdProperties() {
        StringBuilder sf = new StringBuilder();
        sf.append("id");
        return sf.toString();
    }

    @Override
    public Map<Object, DynamicObject> queryProcessRouteMap(DynamicObject mftmaterial, DynamicObject org, DynamicObject manuversion, DynamicObject auxproperty, DynamicObject requireType, DynamicObject wbs, DynamicObject project, DynamicObject track, String selectProperties) {
        selectProperties = addselectProperties(selectProperties);
        Map<Object, DynamicObject> routes = queryAllRouteMap(mftmaterial, org, manuversion, selectProperties);
        if (routes != null && !routes.isEmpty()) {
            routes = filterRouteByRequireType(routes, requireType, wbs, project, track);
        }
        // The auxiliary-property filter only applies when a property is given; otherwise routes
        // with any auxiliary property are kept.
        if (routes != null && !routes.isEmpty() && auxproperty != null) {
            routes = filterRouteByAuxProperty(routes, auxproperty);
        }
        routes = this.filterByNewVersion(routes);
        return this.filterByReplacePlan(routes);
    }

    //批量
    @Override
    public  Map<String, Map<Object, DynamicObject>>  queryProcessRouteMapBatch(JSONArray matsinfo, String selectProperties) {
        selectProperties = addselectProperties(selectProperties);
        Map<String, Map<Object, DynamicObject>> result = new HashMap<>(matsinfo.size());
        Map<Object, DynamicObject> manuversiondatas = new HashMap<>(matsinfo.size());
        Map<Object, DynamicObject> requiretypedatas = new HashMap<>(matsinfo.size());
        Map<Object, DynamicObject> wbsdatas = new HashMap<>(matsinfo.size());
        Map<Object, DynamicObject> projectdatas = new HashMap<>(matsinfo.size());
        Map<Object, DynamicObject> trackdatas = new HashMap<>(matsinfo.size());
        Map<Object, DynamicObject> auxpropertydatas = new HashMap<>(matsinfo.size());

        Set<Long> manids = new HashSet<>(matsinfo.size());
        Set<Long> requiretypeids = new HashSet<>(matsinfo.size());
        Set<Long> wbsids = new HashSet<>(matsinfo.size());
        Set<Long> projectids = new HashSet<>(matsinfo.size());
        Set<Long> trackids = new HashSet<>(matsinfo.size());
        Set<Long> auxids = new HashSet<>(matsinfo.size());

        // First pass: gathers the positive ids of each referenced kind, so that each kind is
        // loaded once in bulk instead of once per item.
        for (int i = 0; i < matsinfo.size(); i++) {
            JSONObject item = (JSONObject) matsinfo.get(i);
            Long manuversion = item.getLong("manuversion");
            if(manuversion != null && manuversion > 0){
                manids.add(manuversion);
            }
            Long requiretype = item.getLong("requiretype");
            if(requiretype != null && requiretype > 0){
                requiretypeids.add(requiretype);
            }
            Long wbs = item.getLong("wbs");
            if(wbs != null && wbs > 0){
                wbsids.add(wbs);
            }
            Long project = item.getLong("project");
            if(project != null && project > 0){
                projectids.add(project);
            }
            Long track = item.getLong("track");
            if(track != null && track > 0){
                trackids.add(track);
            }
            Long auxproperty = item.getLong("auxproperty");
            if(auxproperty != null && auxproperty > 0){
                auxids.add(auxproperty);
            }
        }

        // The manufacturing versions are loaded with processroute, because doQueryAllRouteMapBatch
        // reads that field to pin a route.
        if (!manids.isEmpty()){
            manuversiondatas = BusinessDataServiceHelper.loadFromCache("pdm_manuversion", "id,processroute",
                    new QFilter[]{new QFilter("id", "in", manids)});
        }
        if (!requiretypeids.isEmpty()){
            requiretypedatas = BusinessDataServiceHelper.loadFromCache("bd_requiretype", "id",
                    new QFilter[]{new QFilter("id", "in", requiretypeids)});
        }
        if (!wbsids.isEmpty()){
            wbsdatas = BusinessDataServiceHelper.loadFromCache("bd_wbs", "id",
                    new QFilter[]{new QFilter("id", "in", wbsids)});
        }
        if (!projectids.isEmpty()){
            projectdatas = BusinessDataServiceHelper.loadFromCache("bd_project", "id",
                    new QFilter[]{new QFilter("id", "in", projectids)});
        }
        if (!trackids.isEmpty()){
            trackdatas = BusinessDataServiceHelper.loadFromCache("bd_tracknumber", "id",
                    new QFilter[]{new QFilter("id", "in", trackids)});
        }
        if (!auxids.isEmpty()){
            auxpropertydatas = BusinessDataServiceHelper.loadFromCache("bd_flexauxprop", "id",
                    new QFilter[]{new QFilter("id", "in", auxids)});
        }

        // Second pass: getLongValue turns a missing key into 0, and 0 finds nothing in the loaded
        // maps, so that argument is treated as absent.
        for (int i = 0; i < matsinfo.size(); i++) {
            JSONObject item = (JSONObject) matsinfo.get(i);
            Long materialid =item.getLongValue("mftmaterialid");
            Long orgid = item.getLongValue("orgid");
            Long manuversionid = item.getLongValue("manuversion");
            Long auxpropertyid = item.getLongValue("auxproperty");
            Long requiretypeid = item.getLongValue("requiretype");
            Long wbsid = item.getLongValue("wbs");
            Long projectid =  item.getLongValue("project");
            Long trackid = item.getLongValue("track");

            // Key layout is material-org-manuversion-aux-requiretype-wbs-project-track. Example:
            // material 100 in org 5 with nothing else gives "100-5-0-0-0-0-0-0".
            StringBuilder reskey = new StringBuilder();
            reskey.append(materialid);
            reskey.append('-');
            reskey.append(orgid);
            reskey.append('-');
            reskey.append(manuversionid);
            reskey.append('-');
            reskey.append(auxpropertyid);
            reskey.append('-');
            reskey.append(requiretypeid);
            reskey.append('-');
            reskey.append(wbsid);
            reskey.append('-');
            reskey.append(projectid);
            reskey.append('-');
            reskey.append(trackid);

            logger.info("----ProcessRouteQueryImpl.queryProcessRouteMapBatch:{}", reskey.toString());

            // A fresh one-element set is used because doQueryAllRouteMapBatch removes ids from the
            // set it is given.
            Set<Long> mftids = new HashSet<>();
            mftids.add(materialid);
            DynamicObject  mftver = manuversiondatas.get(manuversionid);
            DynamicObject requireType = requiretypedatas.get(requiretypeid);
            DynamicObject wbs = wbsdatas.get(wbsid);
            DynamicObject project = projectdatas.get(projectid);
            DynamicObject track = trackdatas.get(trackid);
            DynamicObject auxproperty = auxpropertydatas.get(auxpropertyid);

            // Routes are queried per item rather than for the whole array, since each item can
            // carry its own org and manufacturing version.
            Map<Long, Map<Object, DynamicObject>> routeMap = this.queryAllRouteMapBatch(mftids, orgid, mftver,selectProperties);
            // A material with no route in any tier gives null here; filterByNewVersion turns that
            // into an empty map, and filterByReplacePlan into an immutable empty map.
            Map<Object, DynamicObject> routes = routeMap.get(materialid);
            if (routes != null && !routes.isEmpty()) {
                routes = this.filterRouteByRequireType(routes, requireType, wbs, project, track);
            }
            if (routes != null && !routes.isEmpty() && auxproperty != null) {
                routes = this.filterRouteByAuxProperty(routes, auxproperty);
            }
            routes = this.filterByNewVersion(routes);
            routes = this.filterByReplacePlan(routes);
            result.put(reskey.toString(), routes);
        }
        return result;
    }



    /**
     * Filters on the route's wbs field, using QueryUtils for both the requirement-type test and
     * the map filtering. No requirement type, or one that does not use WBS, goes to the null-wbs
     * filter. A WBS-type requirement with a given wbs filters on that wbs. A WBS-type requirement
     * without a wbs leaves the routes unchanged.
     */
    private Map<Object, DynamicObject> filterRouteByRequireType(Map<Object, DynamicObject> routes, DynamicObject requireType, DynamicObject wbs, DynamicObject project, DynamicObject track) {
        if (requireType == null) {
            return QueryUtils.filterByNullDynamicObject(routes, "wbs");
        } else {
            boolean isContainWbs = QueryUtils.isContainWBS(requireType);
            if (wbs != null) {
                //需求类型包含WBS时，按传入的wbs过滤工艺路线
                if (isContainWbs) {
                    return QueryUtils.filterByDynamicObject(routes, wbs, "wbs");
                } else {
                    return QueryUtils.filterByNullDynamicObject(routes, "wbs");
                }
            } else {
                if (!isContainWbs) {
                    return QueryUtils.filterByNullDynamicObject(routes, "wbs");
                }
            }
            return routes;
        }
    }

    private Map<Object, DynamicObject> filterRouteByAuxProperty(Map<Object, DynamicObject> routes, DynamicObject auxproperty) {
        // A null property returns the input map itself, unfiltered.
        return auxproperty == null ? routes : QueryUtils.filterByDynamicObject(routes, auxproperty, "auxproperty");
    }

    /**
     * Forces in the fields that the version, replace-plan, WBS and auxiliary-property filters
     * read. The checks are substring tests, so a field such as processentry.wbs already counts as
     * wbs, and material is only recognised when it follows a comma.
     */
    private String addselectProperties(String selectProperties){
        // 需要返回一些特殊的字段
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = this.getSelectProperties();
        }
        if(selectProperties.indexOf("routeversion") < 0){
            selectProperties += ",routeversion";
        }
        if(selectProperties.indexOf("routereplaceid") < 0){
            selectProperties += ",routereplaceid";
        }
        if(selectProperties.indexOf("auxproperty") < 0){
            selectProperties += ",auxproperty";
        }
        if(selectProperties.indexOf("wbs") < 0){
            selectProperties += ",wbs";
        }
        if(selectProperties.indexOf(",material") < 0){
            selectProperties += ",material";
        }
        return selectProperties;
    }




}
