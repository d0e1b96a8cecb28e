/*
 * Stand-in for the sibling module: matches a replacement plan (mpdm_replaceplan) against entries of
 * a BOM (pdm_mftbomentry, type "bom" or "A") or of a product formula (fmm_programegroupentry, any
 * other type). An entry and a main-material row are compared by the key "master_version_aux"; the
 * version and auxiliary parts count only when the enabled replacement config (mpdm_bomrepconfig)
 * ticks entryver or auxproperties. A priority matches when the keys of its main-material rows are
 * exactly the keys of the entries.
 */
package kd.bd.mpdm.business.bom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplacePlanBusiness {

    /** The priority whose main materials are exactly those of the entries, or -1 when none is. */
    public int getPriority(Long replacePlanId, Set<Long> entryIdSet, String bizType) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(replacePlanId, "mpdm_replaceplan");
        if (plan == null || entryIdSet == null || entryIdSet.isEmpty()) {
            return -1;
        }
        DynamicObject config = QueryServiceHelper.queryOne("mpdm_bomrepconfig", "entryver,auxproperties",
            new QFilter[] {new QFilter("enable", "=", "1")});
        boolean byVersion = config != null && config.getBoolean("entryver");
        boolean byAux = config != null && config.getBoolean("auxproperties");
        boolean isBom = "bom".equals(bizType) || "A".equals(bizType);
        String fields = isBom ? "entrymaterialid material,entryversion version,auxpropertyid aux"
            : "entrymaterial material,entryversion version,entryauxproperty aux";
        Set<String> entryKeys = new HashSet<>();
        for (DynamicObject entry : QueryServiceHelper.query(isBom ? "pdm_mftbomentry" : "fmm_programegroupentry", fields,
            new QFilter[] {new QFilter("entryid", "in", entryIdSet)})) {
            entryKeys.add(key(entry.getLong("material"), entry.getLong("version"), entry.getLong("aux"), byVersion, byAux));
        }
        Map<Integer, Set<String>> planKeys = new HashMap<>();
        for (DynamicObject main : plan.getDynamicObjectCollection("mainmaterentry")) {
            DynamicObject material = main.getDynamicObject("material");
            if (material != null) {
                planKeys.computeIfAbsent(main.getInt("priority"), k -> new HashSet<>()).add(key(material.getLong("masterid"),
                    main.getLong("bomversion"), main.getLong("auxpty"), byVersion, byAux));
            }
        }
        for (Map.Entry<Integer, Set<String>> priority : planKeys.entrySet()) {
            if (priority.getValue().equals(entryKeys)) {
                return priority.getKey();
            }
        }
        return -1;
    }

    /** Whether the plan applies to this group of entries: one of its priorities matches them. */
    public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> entryIdSet, String type) {
        return getPriority(replacePlanId, entryIdSet, type) >= 0;
    }

    private static String key(long material, long version, long aux, boolean byVersion, boolean byAux) {
        return material + "_" + (byVersion ? version : 0L) + "_" + (byAux ? aux : 0L);
    }
}
