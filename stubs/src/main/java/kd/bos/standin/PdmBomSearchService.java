/*
 * Stand-in for the pdm app's BOM search service (BOMSearchService.bomExpandForMulType), reached
 * through DispatchServiceHelper. For each request of the JSON array it takes the BOM (pdm_mftbom in
 * the store) named by bomId, else the first audited, enabled BOM of the org for the material,
 * version and auxiliary property, and expands its entry rows valid on searchDate, one level deep
 * (co-products are not expanded). Each row carries the entry's own fields (references as pks, 0
 * for an empty version, auxiliary property, unit or supply org) and entrymaterialId (the entry's
 * material, entrymaterialid), materialId (the BOM's material), entry_Id, id (the BOM), prodtype "D",
 * pcommonused (the quantity asked for) and commonused (numerator / denominator x quantity). The rows
 * go as a JSON string to the cache region "mmc-fmm-bomsearch" under a new key; the answer is a JSON
 * array with {"success", "dataKey"} per request.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class PdmBomSearchService {

    private PdmBomSearchService() {
    }

    public static String bomExpandForMulType(String requests) {
        JSONArray results = new JSONArray();
        for (Object item : JSON.parseArray(requests)) {
            JSONObject request = (JSONObject) item;
            DynamicObject bom = findBom(request);
            JSONObject result = new JSONObject();
            result.put("success", bom != null);
            if (bom != null) {
                String dataKey = UUID.randomUUID().toString();
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch")
                    .put(dataKey, expand(bom, request).toJSONString());
                result.put("dataKey", dataKey);
            }
            results.add(result);
        }
        return results.toJSONString();
    }

    private static DynamicObject findBom(JSONObject request) {
        Long bomId = request.getLong("bomId");
        if (bomId != null && bomId != 0L) {
            return DataStore.load("pdm_mftbom", bomId);
        }
        List<DynamicObject> boms = QueryEngine.find("pdm_mftbom", new QFilter[] {
            new QFilter("createorg", "=", request.getLong("org")), new QFilter("materialid", "=", request.getLong("materialid")),
            new QFilter("version", "=", request.getLong("version")), new QFilter("auxproperty", "=", request.getLong("auxproperty")),
            new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        return boms.isEmpty() ? null : boms.get(0);
    }

    private static JSONArray expand(DynamicObject bom, JSONObject request) {
        Date searchDate = request.getDate("searchDate");
        BigDecimal num = request.getBigDecimal("num");
        JSONArray rows = new JSONArray();
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            Date valid = entry.getDate("entryvaliddate");
            Date invalid = entry.getDate("entryinvaliddate");
            if (valid != null && valid.after(searchDate) || invalid != null && invalid.before(searchDate)) {
                continue;
            }
            JSONObject row = new JSONObject();
            for (Map.Entry<String, Object> field : entry.getValues().entrySet()) {
                Object value = field.getValue();
                if (!(value instanceof DynamicObjectCollection)) {
                    row.put(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            BigDecimal denominator = entry.getBigDecimal("entryqtydenominator");
            denominator = denominator.signum() == 0 ? BigDecimal.ONE : denominator;
            for (String reference : new String[] {"entryversion", "entryauxproperty", "entryunit", "entrysupplyorg"}) {
                row.put(reference, entry.getLong(reference));
            }
            row.put("entrymaterialId", entry.getLong("entrymaterialid"));
            row.put("materialId", bom.getLong("materialid"));
            row.put("entry_Id", entry.getPkValue());
            row.put("id", bom.getPkValue());
            row.put("prodtype", "D");
            row.put("pcommonused", num);
            row.put("commonused", entry.getBigDecimal("entryqtynumerator").multiply(num)
                .divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros());
            rows.add(row);
        }
        return rows;
    }
}
