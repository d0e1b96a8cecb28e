/*
 * Extension contract called around BOM and process-route filtering. The void before hooks get the
 * raw map and can only act on it in place. The after hooks turn the filtered map into the final
 * result: one BOM or null, or a route map keyed by route ID. create() supplies the implementation.
 */
package kd.mmc.fmm.business.query.ext;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * PDM BOM/工序的查询扩展接口
 */
public interface QueryExtService {

    /**
     *  依据切面进行查询扩展接口
     */
    static QueryExtService create() {
        // The implementation is looked up by its fully qualified class name through
        // TypesContainer's singleton registry, and the result is cast to this interface.
        return (QueryExtService) TypesContainer.getOrRegisterSingletonInstance("kd.mmc.fmm.business.query.ext.DefaultQueryExtServiceImpl");
    }

    /**
     * 后续操作之前，对bom缓存中通过切面查询得到的结果进行预处理
     *
     * @param bomMap bom列表
     */
    void beforeFilterBom(Map<Object, DynamicObject> bomMap);

    /**
     * 后续操作之后，对bom缓存中通过扩展过滤条件过滤后的的结果进行后处理
     *
     * @param bomMap 过滤后的bom列表
     * @return 返回BOM结果，null表示无结果
     */
    DynamicObject afterFilterBom(Map<Object, DynamicObject> bomMap);

    /**
     * 后续操作之前，对工序产出物件，通过切面查询得到工序列表结果进行预处理
     *
     * @param processRouteMap 工序列表
     */
    void beforeFilterProcessRoute(Map<Object, DynamicObject> processRouteMap);

    /**
     * 后续操作之后，对工序产出物件缓存中通过扩展过滤条件过滤后的的结果进行后处理
     *
     * @param processRouteMap 过滤后的工序列表，工序ID,工序产出物件
     * @return 返回工序产出记录列表，key工序ID,value 为 工序产出物件
     */
    Map<Object, DynamicObject> afterFilterProcessRoute(Map<Object, DynamicObject> processRouteMap);
}
