/*
 * Exercises BomReplaceUtils against stored records. The cases cover the replacement settings taken
 * from the enabled mpdm_bomrepconfig record and the widening of a chosen replacement row to its
 * group and plan. They also cover bucketing BOM or programe entries by owner id and group number,
 * matching replacement plans to a BOM's entry materials, plan validation messages,
 * option-controlled BOM filtering, guards on programe formula rows, and number and enable lookups
 * that fill the caller's cache. Rows are added with the row helper and saved with their owner
 * before their ids are used.
 */
package kd.mmc.fmm.business.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.bombasedata.RepAdvanceInitConsts;
import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class BomReplaceUtilsTest extends StoreTest {

    /**
     * Collects primary keys into a set so results compare without regard to order. Each key must
     * be a Long or the cast fails.
     */
    private static Set<Long> ids(Object... pks) {
        Set<Long> ids = new HashSet<>();
        for (Object pk : pks) {
            ids.add((Long) pk);
        }
        return ids;
    }

    private static Long pk(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    @Test
    void replacementConfigComesFromTheEnabledRecord() {
        // Before any config is saved, replacement by allocation is off and the flag map is empty.
        assertFalse(BomReplaceUtils.canBeReplacedByAllocation());
        assertTrue(BomReplaceUtils.getRepConfigSet().isEmpty());
        save("mpdm_bomrepconfig", "enable", "1", "processvalue", "B", "modifytime", new Date(), "istimecarried", true,
            "createorg", false, "entrymaterial", true, "entryver", true, "auxproperties", false, "numrate", false,
            "isreduction", true, "iscalculate", true);

        assertTrue(BomReplaceUtils.canBeReplacedByAllocation());
        assertTrue(BomReplaceUtils.isTimeCarried());
        // The flag names differ from the stored fields: isNeedVer follows entryver, isNeedOrg
        // follows createorg and isReduction follows isreduction.
        Map<String, Boolean> flags = BomReplaceUtils.getRepConfigSet();
        assertEquals(Boolean.TRUE, flags.get("isNeedVer"));
        assertEquals(Boolean.FALSE, flags.get("isNeedOrg"));
        assertEquals(Boolean.TRUE, flags.get("isReduction"));
    }

    @Test
    void aSelectedReplacementWidensToItsGroupAndPlan() {
        DynamicObject plan = save("mpdm_replaceplan", "number", "RP1");
        DynamicObject bom = record("pdm_mftbom", "number", "B1");
        DynamicObject main = row(bom, "entry", "entryreplaceplan", plan, "entryreplacegroup", "01", "entryisreplace", false);
        DynamicObject rep1 = row(bom, "entry", "entryreplaceplan", plan, "entryreplacegroup", "01", "entryisreplace", true);
        DynamicObject rep2 = row(bom, "entry", "entryreplaceplan", plan, "entryreplacegroup", "01", "entryisreplace", true);
        row(bom, "entry", "entryreplacegroup", "02", "entryisreplace", false);
        save(bom);

        // With true, one replacement row of group 01 under plan RP1 pulls in the main row and its
        // sibling replacement. The group 02 row stays out.
        assertEquals(ids(main.getPkValue(), rep1.getPkValue(), rep2.getPkValue()),
            BomReplaceUtils.getValidBomEntryByReplaceId(ids(rep1.getPkValue()), true));
        // With false, only the group's main row comes back.
        assertEquals(ids(main.getPkValue()), BomReplaceUtils.getValidBomEntryByReplaceId(ids(rep1.getPkValue()), false));
    }

    @Test
    void entriesAreBucketedByOwnerAndGroup() {
        DynamicObject bom = record("pdm_mftbom", "number", "B1");
        // Both rows have an empty group number, so their bucket key is the BOM id followed by a
        // bare underscore.
        DynamicObject a = row(bom, "entry", "entryreplacegroup", "");
        DynamicObject b = row(bom, "entry", "entryreplacegroup", "");
        save(bom);
        Map<String, String> groups = new HashMap<>();

        Map<String, Set<Long>> buckets = BomReplaceUtils.queryBomKeyGroup(ids(a.getPkValue(), b.getPkValue()), "btn_addreplace", groups);

        assertEquals(Collections.singletonMap(bom.getPkValue() + "_", ids(a.getPkValue(), b.getPkValue())), buckets);
        // For btn_addreplace the groups map receives a generated value of digits ending in _1 for
        // the empty group.
        assertTrue(groups.get(bom.getPkValue() + "_").matches("\\d+_1"), groups.toString());

        DynamicObject plan = save("mpdm_replaceplan", "number", "RP1");
        DynamicObject programe = record("fmm_programe", "number", "F1");
        DynamicObject mainRow = row(programe, "groupentity", "entryreplaceplan", plan, "entryreplacegroup", "01",
            "entryisreplace", false, "groupid", "g1", "reppriority", 1);
        DynamicObject repRow = row(programe, "groupentity", "entryreplaceplan", plan, "entryreplacegroup", "01",
            "entryisreplace", true, "groupid", "g2", "reppriority", 2);
        save(programe);
        Map<String, String> programeGroups = new HashMap<>();
        Map<Long, Integer> priorities = new HashMap<>();

        // Passing only the replacement row under btn_delreplace still returns the whole group,
        // keyed by programe id and group number. The call also records the group number and fills
        // priorities from reppriority.
        buckets = BomReplaceUtils.queryBomKeyGroup(ids(repRow.getPkValue()), "btn_delreplace", programeGroups, priorities, "B");

        String key = programe.getPkValue() + "_01";
        assertEquals(Collections.singletonMap(key, ids(mainRow.getPkValue(), repRow.getPkValue())), buckets);
        assertEquals("01", programeGroups.get(key));
        assertEquals(Integer.valueOf(2), priorities.get(pk(repRow)));
    }

    /** A manufacturing info of org for a new material with this number. */
    private static DynamicObject mft(DynamicObject org, String number) {
        return save("bd_materialmftinfo", "masterid", save("bd_material", "number", number), "createorg", org);
    }

    /** An audited, enabled plan of org replacing the main materials (priority 1) by R. */
    private static DynamicObject plan(DynamicObject org, String number, DynamicObject... mains) {
        DynamicObject plan = record("mpdm_replaceplan", "number", number, "createorg", org, "status", "C", "enable", "1");
        for (DynamicObject main : mains) {
            row(plan, "mainmaterentry", "material", main, "priority", 1, "isreplace", true);
        }
        // Each call creates a new material R, so every plan gets its own replacement material.
        row(plan, "repmaterentry", "repmaterial", mft(org, "R"), "reppriority", 1, "isrep", true);
        return save(plan);
    }

    @Test
    void plansMatchWhenTheirMainMaterialsAreThoseOfTheGroup() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject m1 = mft(org, "M1");
        // RP2 adds a second main material M9, RP3 uses M2, and RP4 belongs to another org. That
        // leaves only RP1 matching the entry's M1.
        DynamicObject fits = plan(org, "RP1", m1);
        plan(org, "RP2", m1, mft(org, "M9"));
        plan(org, "RP3", mft(org, "M2"));
        plan(save("bos_org", "number", "O2"), "RP4", m1);
        DynamicObject bom = record("pdm_mftbom", "number", "B1", "createorg", org);
        // The entry names the material master, while the plans name the manufacturing info. The
        // lookup therefore has to relate the two through the info's masterid.
        DynamicObject entry = row(bom, "entry", "entrymaterialid", m1.getDynamicObject("masterid"), "entrytype", "A");
        save(bom);

        Map<String, Set<Long>> plans = BomReplaceUtils.getBomReplacePlanMap(pk(org), ids(entry.getPkValue()), true);

        assertEquals(Collections.singletonMap(bom.getPkValue() + "_", ids(fits.getPkValue())), plans);
    }

    @Test
    void aPlanIsCheckedBeforeUse() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject good = plan(org, "RP1", mft(org, "M1"));
        DynamicObject draft = save("mpdm_replaceplan", "number", "RP2", "status", "A", "enable", "1");

        // No plan has id 42, so the message reports that plan id as deleted and quotes it.
        assertEquals("替代方案ID“42”已经被删除。", BomReplaceUtils.checkReplacePlanData(42L));
        // RP2 has status A, which yields the not-audited message naming its number.
        assertEquals("替代方案“RP2”不是已审核状态，不允许操作。", BomReplaceUtils.checkReplacePlanData(pk(draft)));
        // An empty string means the plan passed every check.
        assertEquals("", BomReplaceUtils.checkReplacePlanData(pk(good)));

        // Once the advance-init record with RepAdvanceInitConsts.INITID is enabled, the same plan
        // fails. Its replacement entry holds a single priority.
        save("mpdm_replaceadvanceinit", "id", RepAdvanceInitConsts.INITID, "enable", true);
        assertEquals("替代方案“RP1”的替代关系分录为空或只存在一个优先级的数据，不允许操作。",
            BomReplaceUtils.checkReplacePlanData(pk(good)));
    }

    @Test
    void onlyOptionControlledSuperBomsAreKept() {
        // Both BOMs share a type with configtype A and a material with configproperties 3. Only
        // optioncontrol differs, and only the BOM with A is kept.
        DynamicObject configType = save("pdm_bomtype", "configtype", "A");
        DynamicObject configured = save("bd_material", "configproperties", "3");
        DynamicObject superBom = save("pdm_mftbom", "optioncontrol", "A", "type", configType, "materialid", configured);
        DynamicObject plainBom = save("pdm_mftbom", "optioncontrol", "B", "type", configType, "materialid", configured);

        assertEquals(ids(superBom.getPkValue()), BomReplaceUtils.getOptBomIdSet(ids(superBom.getPkValue(), plainBom.getPkValue())));
    }

    @Test
    void formulaGuardsFindAssignedDescendantsAndRowsNotFromTheBom() {
        DynamicObject programe = record("fmm_programe", "number", "F1");
        // n1 carries bomentryid 0 and n2 carries 7; for this group the test expects isFullFromBom
        // to be false.
        row(programe, "groupentity", "entryreplacegroup", "01", "cgroupid", "n1", "pgroupid", "", "bomentryid", "0");
        row(programe, "groupentity", "entryreplacegroup", "01", "entryisreplace", true, "cgroupid", "n2", "pgroupid", "",
            "bomentryid", "7", "qtynumerator", BigDecimal.ONE);
        row(programe, "groupentity", "cgroupid", "n3", "pgroupid", "n2", "qtynumerator", BigDecimal.ZERO);
        row(programe, "groupentity", "cgroupid", "n4", "pgroupid", "n3", "qtynumerator", new BigDecimal(5));
        row(programe, "groupentity", "cgroupid", "n5", "pgroupid", "", "qtynumerator", new BigDecimal(5));
        save(programe);

        // "4 " names the fourth row, n4. It descends from group 01's row n2 through n3 and has a
        // nonzero qtynumerator. n3 has zero, and n5 has no parent in the group.
        assertEquals("4 ", BomReplaceUtils.checkNextBomExpandDataIsAssigned(pk(programe), "01"));
        // Group 01 has distributed quantity, while group 02 has no rows and reports none.
        assertTrue(BomReplaceUtils.isExistsDistrQty(pk(programe), "01"));
        assertFalse(BomReplaceUtils.isFullFromBom(pk(programe), "01"));
        assertFalse(BomReplaceUtils.isExistsDistrQty(pk(programe), "02"));
    }

    @Test
    void numbersAndEnableStatesAreLookedUpOnceThroughTheCallersCache() {
        DynamicObject bom = save("pdm_mftbom", "number", "B1", "enable", "1");
        DynamicObject material = save("bd_material", "number", "M1", "enable", "0");
        Map<Long, DynamicObject> cache = new HashMap<>();

        assertEquals("B1", BomReplaceUtils.getBomNumberFromCache(pk(bom), cache));
        assertTrue(BomReplaceUtils.getBomIsEnableFromCache(pk(bom), cache));
        assertEquals("M1", BomReplaceUtils.getMaterialNumberFromCache(pk(material), cache));
        assertFalse(BomReplaceUtils.getIsEnableFromCache(pk(material), "bd_material", cache));
        assertEquals("", BomReplaceUtils.getProgrameNumberFromCache(0L, cache));
        // Each lookup stores the loaded record under its id, so the cache holds just the BOM and
        // material ids. Id 0 returns an empty number and adds no entry.
        assertEquals(ids(pk(bom), pk(material)), cache.keySet());
        DynamicObject renamed = load("pdm_mftbom", pk(bom));
        renamed.set("number", "B2");
        save(renamed);
        // The renamed BOM still reads B1 because the cached record is used instead of a reload.
        assertEquals("B1", BomReplaceUtils.getBomNumberFromCache(pk(bom), cache));
    }
}
