/*
 * Helpers for the component rows (groupentity) of a product formula and the BOM expansion rows
 * they are built from.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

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
}
