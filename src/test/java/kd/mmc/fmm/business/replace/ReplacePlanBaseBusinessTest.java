/*
 * Exercises ReplacePlanBaseBusiness against records saved with the StoreTest helpers. It covers
 * loading a replace plan and the preset BOM replace config, checking that plan materials have
 * usable production info in an org, matching selected BOM rows against a plan, removing a replace
 * group from a BOM, rebuilding replacement rows in advanced mode, and dropping a cached base-data
 * filter. Each test builds its own records with save, record and row before calling the business
 * object.
 */
package kd.mmc.fmm.business.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.bombasedata.RepAdvanceInitConsts;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.constants.ReplaceConsts;
import testsupport.StoreTest;

class ReplacePlanBaseBusinessTest extends StoreTest {

    private final ReplacePlanBaseBusiness business = new ReplacePlanBaseBusiness();

    @Test
    void planAndPresetConfigAreLoaded() {
        // Two config records are saved, and only the second uses ReplaceConsts.BOMREPCONFIGID;
        // isreduction coming back true shows getBomRepConfig returns the record with that id, not
        // the first one stored.
        save("mpdm_bomrepconfig", "enable", "1", "isreduction", false);
        save("mpdm_bomrepconfig", "id", ReplaceConsts.BOMREPCONFIGID, "enable", "1", "isreduction", true);
        DynamicObject plan = save("mpdm_replaceplan", "number", "RP1");

        assertEquals("RP1", business.getReplacePlan((Long) plan.getPkValue()).getString("number"));
        assertTrue(business.getBomRepConfig().getBoolean("isreduction"));
    }

    /** A material of this number, status and enable state with, unless mftStatus is null, its production info of org. */
    private static DynamicObject material(DynamicObject org, String number, String status, String enable, String mftStatus) {
        // When mftStatus is given, the returned object is the production info row, not the
        // material, so callers reach the material through its masterid.
        DynamicObject material = save("bd_material", "number", number, "status", status, "enable", enable);
        return mftStatus == null ? material
            : save("bd_materialmftinfo", "masterid", material, "createorg", org, "status", mftStatus, "enable", "1");
    }

    @Test
    void everyPlanMaterialNeedsUsableProductionInfoInTheOrg() {
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org 1");
        // m1 has production info in org; M2's production info is created under a second org O2, so
        // in org it has none.
        DynamicObject m1 = material(org, "M1", "C", "1", "C");
        DynamicObject elsewhere = material(save("bos_org", "number", "O2"), "M2", "C", "1", "C");
        DynamicObject plan = record("mpdm_replaceplan", "number", "RP1");
        row(plan, "mainmaterentry", "material", m1, "priority", 1);
        row(plan, "mainmaterentry", "material", elsewhere, "priority", 1);
        // R1 has production info in org but with status A, and R2's material has enable 0; both
        // are expected among the messages below.
        row(plan, "repmaterentry", "repmaterial", material(org, "R1", "C", "1", "A"));
        row(plan, "repmaterentry", "repmaterial", material(org, "R2", "C", "0", "C"));
        save(plan);
        DynamicObject bom = record("pdm_mftbom", "number", "B1");
        // The two BOM rows use the master materials of M1 and M2, taken from masterid, so that
        // they line up with the plan's main materials.
        DynamicObject m1Line = row(bom, "entry", "entrymaterialid", m1.getDynamicObject("masterid"));
        DynamicObject m2Line = row(bom, "entry", "entrymaterialid", elsewhere.getDynamicObject("masterid"));
        save(bom);

        // Messages for failing materials come back in one string joined by CRLF; the test splits
        // them and compares them as a set, so their order is not fixed here.
        String msg = business.checkRepMaterialValidData(business.getReplacePlan((Long) plan.getPkValue()), (Long) org.getPkValue());

        // M1 is the one material with no message: its material and its production info in org both
        // have status C and enable 1.
        assertEquals(new HashSet<>(Arrays.asList("替代方案“RP1”的物料“M2”在组织“Org 1”下不存在可用且已审核的物料生产信息。",
            "替代方案“RP1”的物料“R1”在组织“Org 1”下不存在可用且已审核的物料生产信息。", "替代方案“RP1”的物料“R2”不处于可用或审核状态。")),
            new HashSet<>(Arrays.asList(msg.split("\r\n"))));
        Set<Long> both = new HashSet<>(Arrays.asList((Long) m1Line.getPkValue(), (Long) m2Line.getPkValue()));
        // Selecting the BOM rows of both main materials gives 1, and selecting only the M1 row
        // gives -1; no other return values are exercised.
        assertEquals(1, business.checkIsFullMatch(both, plan, "bom"));
        assertEquals(-1, business.checkIsFullMatch(Collections.singleton((Long) m1Line.getPkValue()), plan, "bom"));
    }

    @Test
    void removingAReplacementDropsItsRowsAndClearsTheMainRow() {
        DynamicObject plan = save("mpdm_replaceplan", "number", "RP1");
        DynamicObject r1 = save("bd_material", "number", "R1");
        DynamicObject bom = record("pdm_mftbom", "number", "B1");
        // The main row of group 01 has entryisreplace false and carries the priority and strategy,
        // and the next row is its replacement in the same plan and group.
        DynamicObject main = row(bom, "entry", "entrymaterialid", save("bd_material", "number", "M1"), "entryreplaceplan", plan,
            "entryreplacegroup", "01", "entryisreplace", false, "reppriority", 1, "entryreplacestra", "A");
        DynamicObject rep = row(bom, "entry", "entrymaterialid", r1, "entryreplaceplan", plan, "entryreplacegroup", "01",
            "entryisreplace", true);
        // This third row belongs to group 02, which lies outside the removed group and must
        // survive.
        row(bom, "entry", "entrymaterialid", r1, "entryreplaceplan", plan, "entryreplacegroup", "02", "entryisreplace", true);
        save(bom);
        DynamicObject loaded = load("pdm_mftbom", bom.getPkValue());
        Set<Long> selected = new HashSet<>(Arrays.asList((Long) main.getPkValue(), (Long) rep.getPkValue()));

        // An empty bomrepconfig record is passed, and selected is changed in place by the call.
        Map<String, Long> old = business.deleteEntryReplacePlan(loaded, "01", plan, record("mpdm_bomrepconfig"), selected);

        // The returned map has one entry for the removed replacement row: the key is its material
        // id followed by _0_0, so a material id of 123 gives "123_0_0", and the value is the row's
        // id. The group 02 row does not appear.
        assertEquals(Collections.singletonMap(r1.getPkValue() + "_0_0", rep.getPkValue()), old);
        DynamicObjectCollection rows = loaded.getDynamicObjectCollection("entry");
        // Two of the three rows remain. The main row stays first, stripped of its plan, group and
        // priority, and the group 02 row keeps its values.
        assertEquals(2, rows.size());
        assertNull(rows.get(0).getDynamicObject("entryreplaceplan"));
        assertEquals("", rows.get(0).getString("entryreplacegroup"));
        assertEquals(0, rows.get(0).getInt("reppriority"));
        assertEquals("02", rows.get(1).getString("entryreplacegroup"));
        // selected loses the id of the removed row and keeps only the main row's id.
        assertEquals(Collections.singleton(main.getPkValue()), selected);
    }

    @Test
    void advancedModeRebuildsReplacementRowsFromTheOtherPriorities() {
        // The advance init record under RepAdvanceInitConsts.INITID is enabled and pairs the
        // replacement fields repmaterial, repmole and reppriority with the main fields material,
        // mole and priority.
        DynamicObject init = record("mpdm_replaceadvanceinit", "id", RepAdvanceInitConsts.INITID, "enable", true);
        row(init, "entryentity", "repentryfieldnumber", "repmaterial", "mainentryfieldnumber", "material");
        row(init, "entryentity", "repentryfieldnumber", "repmole", "mainentryfieldnumber", "mole");
        row(init, "entryentity", "repentryfieldnumber", "reppriority", "mainentryfieldnumber", "priority");
        save(init);
        DynamicObject plan = record("mpdm_replaceplan", "number", "RP1");
        // The plan's main rows have priorities 1 to 3. M2 carries mole 3 and srcentryseq 5, and M3
        // carries srcentryid 777. The OLD replacement row must not appear in the result.
        row(plan, "mainmaterentry", "material", save("bd_materialmftinfo", "number", "M1"), "priority", 1);
        row(plan, "mainmaterentry", "material", save("bd_materialmftinfo", "number", "M2"),
            "priority", 2, "mole", new BigDecimal(3), "srcentryseq", 5);
        row(plan, "mainmaterentry", "material", save("bd_materialmftinfo", "number", "M3"), "priority", 3, "srcentryid", 777L);
        row(plan, "repmaterentry", "repmaterial", save("bd_materialmftinfo", "number", "OLD"));
        save(plan);
        Map<Long, DynamicObject> rep2main = new HashMap<>();

        // Rebuilding for priority 1 turns each main row of another priority into a replacement
        // row, here M2 then M3. rep2main is filled from each new row id to its main row.
        DynamicObjectCollection reps = business.rebuildRepMatEntryColl(business.getReplacePlan((Long) plan.getPkValue()), 1, rep2main);

        assertTrue(business.isAdvanceRep());
        assertEquals(2, reps.size());
        assertEquals("M2", reps.get(0).getDynamicObject("repmaterial").getString("number"));
        // compareTo is used because BigDecimal.equals would also compare scale.
        assertEquals(0, new BigDecimal(3).compareTo(reps.get(0).getBigDecimal("repmole")));
        assertEquals(2, reps.get(0).getInt("reppriority"));
        // seq takes M2's srcentryseq of 5. M2 has no srcentryid, so it gets a new positive id,
        // while M3's row reuses 777.
        assertEquals(5, reps.get(0).getInt("seq"));
        assertTrue(reps.get(0).getLong("id") > 0L);
        assertEquals(777L, reps.get(1).getLong("id"));
        assertEquals("M3", rep2main.get(777L).getDynamicObject("material").getString("number"));
        // The generated id is also written into the main row's srcentryid, so the two rows point
        // at each other.
        assertEquals(reps.get(0).getLong("id"), rep2main.get(reps.get(0).getLong("id")).getLong("srcentryid"));
    }

    @Test
    void refreshDropsTheCachedBaseDataFilterOfTheOrg() {
        // The cache key is the entity name followed by the org id, so org 5 gives fmm_programe5.
        // getBaseDataFilter fills that entry, and refreshBaseDataCache must remove it.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        BaseDataServiceHelper.getBaseDataFilter("fmm_programe", 5L);
        assertTrue(BaseDataCtrlCacheMrg.contains(type, "fmm_programe5"));

        business.refreshBaseDataCache("fmm_programe", 5L);

        assertFalse(BaseDataCtrlCacheMrg.contains(type, "fmm_programe5"));
    }
}
