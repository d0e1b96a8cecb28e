/*
 * Turns range fields on a batch-modify form into a database filter. packageNormMap builds a map
 * keyed by query field path, where each value comes from getDetailMap and names the form's "from"
 * field, its "to" field, a type, a split character and the property to compare. buildQFilter reads
 * those form fields from the view's model and joins one condition per entry with "and". Only
 * entries whose type is "DynamicObject" add a condition.
 */
package kd.mmc.fmm.business.programe.batch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class ProgrameBatchBusiness {

    /**
     * 搜索的字段
     */
    public Map<String, Map<String, String>> packageNormMap() {
        Map<String, Map<String, String>> map = new HashMap<>(5);
        // Each key is the field path the filter is applied to. buildQFilter reads the "from" field
        // as a multi-select collection and the "to" field as a single base data object, and
        // compares both by their "number" property.
        map.put("number", getDetailMap("programfrom", "programto", "DynamicObject", null, "number"));
        map.put("material.number", getDetailMap("promaterialfrom", "promaterialto", "DynamicObject", null, "number"));
        map.put("proroute.number", getDetailMap("proroutefrom", "prorouteto", "DynamicObject", null, "number"));
        map.put("groupentity.entrymaterial.number", getDetailMap("entrymaterialfrom", "entrymaterialto", "DynamicObject", null, "number"));
        map.put("entryentity.prostatge.number", getDetailMap("prostatgefrom", "prostatgeto", "DynamicObject", null, "number"));
        return map;
    }


    /**
     * 获取细则值
     *
     * @param fromKey        开始键值
     * @param toKey          结束键值
     * @param type           设置类型
     * @param splitChar      分割字符
     * @param compareField 需要比较的属性字段
     * @return 返回开始字段和结束字段
     */
    public Map<String, String> getDetailMap(String fromKey, String toKey, String type, String splitChar, String compareField) {
        Map<String, String> map = new HashMap<>(5);
        map.put("fromKey", fromKey);
        map.put("toKey", toKey);
        map.put("type", type);
        map.put("splitChar", splitChar);
        // The detail key is spelled "compareFiled", and buildQFilter looks it up with the same
        // spelling, so both places must change together.
        map.put("compareFiled", compareField);
        return map;
    }


    /**
     * 构建QFilter
     *
     * @param detailMap 细则添加
     * @return 返回QFilter
     */
    public QFilter buildQFilter(Map<String, Map<String, String>> detailMap, IFormView view) {
        // Returns null for a null or empty map. This is the same result as when no entry produces
        // a condition.
        if (detailMap == null || detailMap.isEmpty()) {
            return null;
        }

        // Starts as null. The first condition becomes the filter, and each later one is joined to
        // it with "and".
        QFilter qFilter = null;
        Set<Map.Entry<String, Map<String, String>>> entries = detailMap.entrySet();
        IDataModel model = view.getModel();
        for (Map.Entry<String, Map<String, String>> entry : entries) {
            String fieldKey = entry.getKey();
            Map<String, String> value = entry.getValue();
            String fromKey = value.get("fromKey");
            String toKey = value.get("toKey");
            String type = value.get("type");
            String splitChar = value.get("splitChar");
            String compareFiled = value.get("compareFiled");
            // 对动态对象处理
            if ("DynamicObject".equals(type)) {
                // The "from" field holds a collection whose rows wrap the chosen base data under
                // "fbasedataid", while the "to" field holds one base data object. The casts throw
                // if the form fields hold other types.
                DynamicObjectCollection listBase = (DynamicObjectCollection) model.getValue(fromKey);
                DynamicObject linkBase = (DynamicObject) model.getValue(toKey);
                // With nothing chosen in "from", only a "to" value gives a condition, an equality
                // on it. If both are empty, the entry adds nothing.
                if (listBase == null || listBase.isEmpty()) {
                    if (linkBase != null) {
                        Object tempValue = linkBase.get(compareFiled);
                        QFilter tempQFilter = new QFilter(fieldKey, "=", tempValue);
                        qFilter = qFilter == null ? tempQFilter : qFilter.and(tempQFilter);
                    }
                    continue;
                }

                // With several selections the "to" field is ignored. For example, choosing A001
                // and A003 gives "number in {A001, A003}".
                if (listBase.size() > 1) {          // 如果选中了不止一条数据，只能使用In
                    Set<Object> setIn = new HashSet<>(listBase.size());
                    for (DynamicObject selectedRow : listBase) {
                        DynamicObject basedataObj = selectedRow.getDynamicObject("fbasedataid");
                        setIn.add(basedataObj.get(compareFiled));
                    }
                    QFilter inQFilter = new QFilter(fieldKey, "in", setIn);
                    qFilter = qFilter == null ? inQFilter : qFilter.and(inQFilter);
                } else {
                    // With exactly one selection and a "to" value, the result is an inclusive
                    // range; for example, A001 to A005 gives ">= A001" and "<= A005". Without a
                    // "to" value, it is an equality on the single selection.
                    DynamicObject selectedRow = listBase.get(0);
                    if (linkBase != null) {
                        DynamicObject basedataObj = selectedRow.getDynamicObject("fbasedataid");
                        Object beginObj = basedataObj.get(compareFiled);
                        Object endObj = linkBase.get(compareFiled);
                        QFilter qfilter = new QFilter(fieldKey, ">=", beginObj);
                        qfilter.and(new QFilter(fieldKey, "<=", endObj));
                        qFilter = qFilter == null ? qfilter : qFilter.and(qfilter);
                    } else {
                        DynamicObject basedataObj = selectedRow.getDynamicObject("fbasedataid");
                        Object beginObj = basedataObj.get(compareFiled);
                        QFilter qfilter = new QFilter(fieldKey, "=", beginObj);
                        qFilter = qFilter == null ? qfilter : qFilter.and(qfilter);
                    }
                }
            }
        }
        // May be null when every entry was skipped or had no values on the form.
        return qFilter;
    }


}
