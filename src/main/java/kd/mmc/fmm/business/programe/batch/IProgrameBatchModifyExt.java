package kd.mmc.fmm.business.programe.batch;

import java.util.Map;
import java.util.Set;

/**
 * @Description 批量修改扩展接口
 */
public interface IProgrameBatchModifyExt {

    /**
     * 添加表格的字段
     *
     * @param fields 需要查询的字段集合
     * @return 查询实体字段集合
     */
    Set<String> addEntryentityFields(Set<String> fields);


    /**
     * 增加表格的查询过滤范围
     * 以map的key作为数据库的字段名称进行过滤
     * 值为过滤范围的细则
     *
     * @return 返回过滤范围
     */
    Map<String, Map<String, String>> addSearchRangeMap(Map<String, Map<String, String>> searchRangeMap);

}
