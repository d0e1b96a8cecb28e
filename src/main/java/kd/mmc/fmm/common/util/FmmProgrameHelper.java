/*
 * Helpers for the component rows (groupentity) of a product formula and the BOM expansion rows
 * they are built from. A row's node key is its cgroupid; its children carry that key in pgroupid.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FmmProgrameHelper {

    /**
     * The key a row's children carry in their pgroupid: the row's cgroupid, else its id when it
     * has one; null when it has neither. A query row without an id field is read safely.
     */
    public static String getCGroupId(DynamicObject groupEntry) {
        String cGroupId = groupEntry.getString("cgroupid");
        if (cGroupId != null && !cGroupId.trim().isEmpty()) {
            return cGroupId;
        }
        Object id = groupEntry.containsProperty("id") ? groupEntry.get("id") : null;
        return id == null || "0".equals(id.toString()) || id.toString().isEmpty() ? null : id.toString();
    }

    /**
     * The standard-usage numerator of a formula row made from one expansion row, over the row's
     * own denominator: the BOM numerator times the parent's usage (pcommonused) when the row has
     * both, else the row's usage (commonused) times its denominator. Never null.
     */
    public static BigDecimal getNewFz(JSONObject row) {
        BigDecimal numerator = row.getBigDecimal("entryqtynumerator");
        BigDecimal parentUsed = row.getBigDecimal("pcommonused");
        if (numerator != null && parentUsed != null) {
            return numerator.multiply(parentUsed);
        }
        BigDecimal used = row.getBigDecimal("commonused");
        if (used == null) {
            return numerator == null ? BigDecimal.ZERO : numerator;
        }
        BigDecimal denominator = row.getBigDecimal("entryqtydenominator");
        return denominator == null || denominator.signum() == 0 ? used : used.multiply(denominator);
    }

    /**
     * The materials (as text) of the expansion's jump-level lines: the lines of the expansion whose
     * parent material is one of them sit under such a line rather than under the expanded row.
     */
    public static Set<String> getJumpEntry(JSONArray dataArray) {
        Set<String> jumpMaterialIds = new HashSet<>(16);
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = dataArray.getJSONObject(i);
            if (dataObj.getBooleanValue("entryisjumplevel")) {
                jumpMaterialIds.add(dataObj.getString("entrymaterialId"));
            }
        }
        return jumpMaterialIds;
    }

    /**
     * The BOM entries (pdm_mftbom entry rows) the expansion lines come from, keyed by entry pk.
     */
    public static Map<Object, DynamicObject> getBomEntryMap(JSONArray dataArray) {
        Set<Object> bomIds = new HashSet<>(16);
        for (int i = 0; i < dataArray.size(); i++) {
            bomIds.add(dataArray.getJSONObject(i).getLong("id"));
        }
        Map<Object, DynamicObject> bomEntryMap = new HashMap<>(16);
        for (DynamicObject bom : BusinessDataServiceHelper.loadFromCache(bomIds.toArray(), "pdm_mftbom").values()) {
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                bomEntryMap.put(bomEntry.getPkValue(), bomEntry);
            }
        }
        return bomEntryMap;
    }

    /**
     * Gives a row made from an expansion line its node key (cgroupid: its id, else a new id) and its
     * parent key (pgroupid): the node of the nearest row above holding the line's jump-level parent
     * material, else parentCGroupId, the node of the expanded row. Returns the line's BOM entry id as
     * the row's source id.
     */
    public static String setCpGroupId(DynamicObject newEntry, JSONObject dataObj, Set<String> jumpEntryIdSet,
        String parentCGroupId) {
        String cGroupId = getCGroupId(newEntry);
        newEntry.set("cgroupid", cGroupId == null ? String.valueOf(IDGenerator.gen()) : cGroupId);
        String pGroupId = parentCGroupId;
        String parentMaterialId = dataObj.getString("materialId");
        if (jumpEntryIdSet.contains(parentMaterialId) && newEntry.getParent() instanceof DynamicObject) {
            List<DynamicObject> rows = ((DynamicObject) newEntry.getParent()).getDynamicObjectCollection("groupentity");
            for (int i = rows.indexOf(newEntry) - 1; i >= 0; i--) {
                DynamicObject material = rows.get(i).getDynamicObject("entrymaterial");
                if (material != null && parentMaterialId.equals(String.valueOf(material.getPkValue()))) {
                    pGroupId = getCGroupId(rows.get(i));
                    break;
                }
            }
        }
        newEntry.set("pgroupid", pGroupId);
        return dataObj.getString("entry_Id");
    }

    /**
     * Adds to the row one ladder row (stageentity) per quantity ladder of its BOM entry, in order of
     * the batch start, the numerator times the parent's usage (pCount) like the row's own; the whole
     * ladder starts unassigned.
     */
    public static void addStageEntry(Map<Long, Set<JSONObject>> qtyMap, long bomEntryId, DynamicObject newEntry,
        BigDecimal pCount) {
        Set<JSONObject> qtySet = qtyMap.get(bomEntryId);
        if (qtySet == null) {
            return;
        }
        DynamicObjectCollection stageEntries = newEntry.getDynamicObjectCollection("stageentity");
        qtySet.stream().sorted(Comparator.comparing(qty -> qty.getBigDecimal("qtyentrybatchstartqty"),
            Comparator.nullsFirst(Comparator.naturalOrder()))).forEach(qty -> {
                BigDecimal numerator = qty.getBigDecimal("qtyentryqtynumerator");
                if (numerator != null && pCount != null) {
                    numerator = numerator.multiply(pCount);
                }
                DynamicObject stage = stageEntries.addNew();
                stage.set("batchstartqty", qty.getBigDecimal("qtyentrybatchstartqty"));
                stage.set("batchendqty", qty.getBigDecimal("qtyentrybatchendqty"));
                stage.set("isstagefix", qty.getBooleanValue("qtyentryisstepfix"));
                stage.set("stagenumerator", numerator);
                stage.set("stagedenominator", qty.getBigDecimal("qtyentryqtydenominator"));
                stage.set("stagefixscrap", qty.getBigDecimal("qtyentryfixscrap"));
                stage.set("stagescraprate", qty.getBigDecimal("qtyentryscraprate"));
                stage.set("assignstagenumerator", numerator);
                stage.set("assginstagedenominator", qty.getBigDecimal("qtyentryqtydenominator"));
                stage.set("assginstagefixscrap", qty.getBigDecimal("qtyentryfixscrap"));
            });
    }
}
