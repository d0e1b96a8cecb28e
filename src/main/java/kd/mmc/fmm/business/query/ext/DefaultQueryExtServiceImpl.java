/*
 * Default, no-op implementation of the extension hooks. The before hooks leave their maps
 * unchanged. afterFilterBom chooses a BOM only when exactly one is left, and
 * afterFilterProcessRoute discards its input.
 */
package kd.mmc.fmm.business.query.ext;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * PDM BOM/工序的查询扩展接口默认服务类
 */
public class DefaultQueryExtServiceImpl implements QueryExtService {

    @Override
    public void beforeFilterBom(Map<Object, DynamicObject> bomMap) {
    }

    @Override
    public DynamicObject afterFilterBom(Map<Object, DynamicObject> bomMap) {
        // Example: one entry returns its value, while zero or two entries return null, meaning "no
        // result".
        return bomMap.size() == 1 ? bomMap.entrySet().iterator().next().getValue() : null;
    }

    @Override
    public void beforeFilterProcessRoute(Map<Object, DynamicObject> processRouteMap) {
    }

    @Override
    public Map<Object, DynamicObject> afterFilterProcessRoute(Map<Object, DynamicObject> processRouteMap) {
        // The input is ignored, and the returned map is immutable, so callers cannot add to it.
        return Collections.emptyMap();
    }
}
