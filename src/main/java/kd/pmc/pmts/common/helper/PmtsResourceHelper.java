/*
 * Resource checks of project tasks. queryNoDataTask finds, per task, the resource rows that lack
 * data: a human row (hmresourcesentity) needs its user (type A) or resource group (type C), a
 * demand of people and both demand dates; an equipment row (equipmententry) needs its equipment,
 * a quantity and both demand dates. Each gap is one map of entry, row seq and field.
 */
package kd.pmc.pmts.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PmtsResourceHelper {

    /**
     * 查询资源数据不完整的任务：任务id -> 缺少数据的资源行（分录、行号、字段）
     */
    public static Map<Object, Set<Map<String, Object>>> queryNoDataTask(Set<Object> taskPks) {
        Map<Object, Set<Map<String, Object>>> noDataTasks = new LinkedHashMap<>();
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "id,hmresourcesentity,equipmententry",
                new QFilter("id", "in", taskPks).toArray());
        for (DynamicObject task : tasks) {
            Set<Map<String, Object>> gaps = new LinkedHashSet<>();
            for (DynamicObject row : task.getDynamicObjectCollection("hmresourcesentity")) {
                String resource = "C".equals(row.getString("hstype")) ? "manresourcegroup" : "hsusersys";
                addGaps(gaps, "hmresourcesentity", row, resource, "demandperson", "demandbegdate", "demandendate");
            }
            for (DynamicObject row : task.getDynamicObjectCollection("equipmententry")) {
                addGaps(gaps, "equipmententry", row, "equipmentnum", "demandqty", "demandbegindate", "demandenddate");
            }
            if (!gaps.isEmpty()) {
                noDataTasks.put(task.getPkValue(), gaps);
            }
        }
        return noDataTasks;
    }

    private static void addGaps(Set<Map<String, Object>> gaps, String entry, DynamicObject row, String... fields) {
        for (String field : fields) {
            Object value = row.get(field);
            if (value == null || value instanceof Number && ((Number) value).doubleValue() <= 0) {
                Map<String, Object> gap = new HashMap<>(4);
                gap.put("entry", entry);
                gap.put("seq", row.getInt("seq"));
                gap.put("field", field);
                gaps.add(gap);
            }
        }
    }
}
