/*
 * Drives ReplacePlanUpdateProgrameBusiness.updatePrograme to tie a formula's first group row to an
 * audited replace plan. Type "A" adds the plan's replacement rows, "B" recomputes their quantities
 * in place, and "C" removes them and clears the plan from the main row. Replacement materials
 * whose production info has attribute 10020 are also expanded one level through their own audited
 * BOMs. A registered extension plugin is called for each row the business adds.
 */
package kd.mmc.fmm.business.programe.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.extplugin.PluginProxy;
import kd.mmc.fmm.business.bom.ext.ReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.replace.ReplacePlanBaseBusiness;
import kd.mmc.fmm.common.constants.ReplaceConsts;
import testsupport.StoreTest;

class ReplacePlanUpdateProgrameBusinessTest extends StoreTest {

    /**
     * The organisation under which every helper creates data; each test saves it before calling
     * them.
     */
    private DynamicObject org;

    /**
     * Unregisters the extension after each test so that a plugin registered in one test cannot
     * observe another.
     */
    @AfterEach
    void dropPlugins() {
        PluginProxy.unregister(ReplacePlanBaseBusiness.EXT_PLGUIN_NUMBER);
    }

    /** A material of org O1 with its audited, enabled production info of this attribute. */
    private DynamicObject mft(String number, String attr) {
        DynamicObject material = save("bd_material", "number", number, "name", number, "status", "C", "enable", "1");
        return save("bd_materialmftinfo", "masterid", material, "createorg", org, "status", "C", "enable", "1",
            "materialattr", attr);
    }

    /** An audited plan: main material M (1/1, priority 1) replaced by the given materials at mole/deno. */
    private DynamicObject plan(DynamicObject main, Object... repMftMoleDeno) {
        DynamicObject plan = record("mpdm_replaceplan", "number", "RP1", "status", "C", "enable", "1", "createorg", org,
            "replacestra", "A", "replacemethod", "B");
        row(plan, "mainmaterentry", "material", main, "priority", 1, "isreplace", true, "mole", BigDecimal.ONE,
            "deno", BigDecimal.ONE);
        // The varargs come in triples of production info, numerator and denominator. Only the
        // first replacement is marked isrep, and the int casts mean the quantities must be passed
        // as Integer.
        for (int i = 0; i < repMftMoleDeno.length; i += 3) {
            row(plan, "repmaterentry", "repmaterial", repMftMoleDeno[i], "reppriority", 1, "isrep", i == 0,
                "repmole", new BigDecimal((int) repMftMoleDeno[i + 1]), "repdeno", new BigDecimal((int) repMftMoleDeno[i + 2]));
        }
        return save(plan);
    }

    /** Formula F1 of product P with a root row of material M at 2/1 in group "g1", followed by the given rows. */
    private DynamicObject formula(DynamicObject main, Object[]... rows) {
        // Saves the replace configuration under the fixed ReplaceConsts id, with calculation on,
        // ahead of each formula that is built.
        save("mpdm_bomrepconfig", "id", ReplaceConsts.BOMREPCONFIGID, "enable", "1", "iscalculate", true, "processvalue", "A");
        DynamicObject programe = record("fmm_programe", "number", "F1", "status", "C", "enable", "1", "createorg", org,
            "material", save("bd_material", "number", "P"));
        // The root row uses the material master (masterid) of the production info at 2/1, so
        // replacement quantities start from 2.
        row(programe, "groupentity", "entrymaterial", main.getDynamicObject("masterid"), "entryqtynumerator", new BigDecimal(2),
            "entryqtydenominator", BigDecimal.ONE, "groupid", "g1");
        for (Object[] fields : rows) {
            row(programe, "groupentity", fields);
        }
        return save(programe);
    }

    private static JSONObject update(DynamicObject programe, String group, Object planId, String type) {
        // Always passes the id of the first group row as the only main row, so the root built by
        // formula must stay first.
        Object mainRowId = programe.getDynamicObjectCollection("groupentity").get(0).getPkValue();
        return new ReplacePlanUpdateProgrameBusiness().updatePrograme((Long) programe.getPkValue(),
            new java.util.HashSet<>(Collections.singleton((Long) mainRowId)), group, (Long) planId, type);
    }

    private static DynamicObjectCollection rows(DynamicObject programe) {
        // Reads the formula again by id so that assertions see what updatePrograme stored rather
        // than the in-memory copy.
        return load("fmm_programe", programe.getPkValue()).getDynamicObjectCollection("groupentity");
    }

    private static String material(DynamicObject row) {
        return row.getDynamicObject("entrymaterial").getString("number");
    }

    @Test
    void planIsAddedAdjustedAndRemovedAndTheExtensionSeesEachNewRow() {
        org = save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject m1 = mft("M1", "10030");
        DynamicObject plan = plan(m1, mft("R1", "10030"), 1, 1);
        DynamicObject programe = formula(m1);
        List<String> seen = new ArrayList<>();
        PluginProxy.register(ReplacePlanBaseBusiness.EXT_PLGUIN_NUMBER, new ReplacePlanUpdateBomExtPlugin() {
            @Override
            public void afterUpdatePrograme(DynamicObject p, DynamicObject newRow, DynamicObject mainRow, DynamicObject repRow) {
                seen.add(material(newRow) + "<" + material(mainRow) + "@" + repRow.getInt("reppriority"));
            }
        });

        assertTrue(update(programe, "01", plan.getPkValue(), "A").getBoolean("result"));

        DynamicObjectCollection rows = rows(programe);
        // The main row is marked with the plan, group "01" and entryisreplaceplanmm. The added row
        // R1 has createtype "A" and the root's 2 times repmole 1 over repdeno 1, giving 2 over 1.
        assertEquals(2, rows.size());
        assertEquals(plan.getPkValue(), rows.get(0).getDynamicObject("entryreplaceplan").getPkValue());
        assertEquals("01", rows.get(0).getString("entryreplacegroup"));
        assertTrue(rows.get(0).getBoolean("entryisreplaceplanmm"));
        DynamicObject r1 = rows.get(1);
        assertEquals("R1", material(r1));
        assertTrue(r1.getBoolean("entryisreplace"));
        assertEquals("A", r1.getString("createtype"));
        assertEquals(0, new BigDecimal(2).compareTo(r1.getBigDecimal("entryqtynumerator")));
        assertEquals(0, BigDecimal.ONE.compareTo(r1.getBigDecimal("entryqtydenominator")));
        // The plugin saw exactly one row: the new R1 under main row M1, from the replacement line
        // with priority 1.
        assertEquals(Collections.singletonList("R1<M1@1"), seen);

        DynamicObject stored = load("mpdm_replaceplan", plan.getPkValue());
        // With repmole raised to 3, running "B" updates the same R1 row in place to 2 × 3 / 1 = 6
        // instead of adding a row.
        stored.getDynamicObjectCollection("repmaterentry").get(0).set("repmole", new BigDecimal(3));
        save(stored);
        assertTrue(update(programe, "01", plan.getPkValue(), "B").getBoolean("result"));

        rows = rows(programe);
        assertEquals(2, rows.size());
        assertEquals(r1.getPkValue(), rows.get(1).getPkValue());
        assertEquals(0, new BigDecimal(6).compareTo(rows.get(1).getBigDecimal("entryqtynumerator")));

        // "C" drops R1, resets the main row's plan to null and sets its group to the empty string.
        assertTrue(update(programe, "01", plan.getPkValue(), "C").getBoolean("result"));

        rows = rows(programe);
        assertEquals(1, rows.size());
        assertNull(rows.get(0).getDynamicObject("entryreplaceplan"));
        assertEquals("", rows.get(0).getString("entryreplacegroup"));
    }

    /** An audited BOM of org O1 for the material of the production info with one line of child at 1/1 in group "01". */
    private DynamicObject bom(DynamicObject mft, DynamicObject child) {
        DynamicObject bom = record("pdm_mftbom", "number", "B-" + mft.getDynamicObject("masterid").getString("number"),
            "createorg", org, "materialid", mft.getDynamicObject("masterid"), "status", "C", "enable", "1");
        row(bom, "entry", "entrymaterialid", child.getDynamicObject("masterid"), "entrymaterial", child,
            "entryqtynumerator", BigDecimal.ONE, "entryqtydenominator", BigDecimal.ONE, "entryreplacegroup", "01",
            "entryisjumplevel", false);
        return save(bom);
    }

    @Test
    void virtualReplacementsAreExpandedUnderTheirOwnRowsWithFreeGroupNumbersAndRemovedWithThem() {
        // Creates the BOM step quantity table directly through the scm route and empties it, so
        // rows from an earlier run are never read.
        DBRoute scm = new DBRoute("scm");
        DB.execute(scm, "create table if not exists t_pdm_mftbomqtyentry (fentryid bigint, fbatchstartqty decimal(23,10),"
            + " fbatchendqty decimal(23,10), fisstepfix boolean, fqtynumerator decimal(23,10), fqtydenominator decimal(23,10),"
            + " ffixscrap decimal(23,10), fscraprate decimal(23,10))");
        DB.execute(scm, "delete from t_pdm_mftbomqtyentry");
        org = save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject m1 = mft("M1", "10030");
        DynamicObject v1 = mft("V1", "10020");
        DynamicObject v2 = mft("V2", "10020");
        Object c1Line = bom(v1, mft("C1", "10030")).getDynamicObjectCollection("entry").get(0).getPkValue();
        // Gives C1's BOM line one step covering batch 0 to 100 at 3/1, with no fixed scrap and no
        // scrap rate.
        DB.execute(scm, "insert into t_pdm_mftbomqtyentry values (?, 0, 100, false, 3, 1, 0, 0)", c1Line);
        bom(v2, mft("C2", "10030"));
        // V1 and V2 both have attribute 10020, so each is expanded through its own BOM, whose
        // single line is in group "01".
        DynamicObject plan = plan(m1, v1, 1, 1, v2, 1, 1);
        DynamicObject programe = formula(m1, new Object[] {"entrymaterial", mft("X", "10030").getDynamicObject("masterid"),
            "entryreplacegroup", "01"});

        assertTrue(update(programe, "02", plan.getPkValue(), "A").getBoolean("result"));

        DynamicObjectCollection rows = rows(programe);
        List<String> order = new ArrayList<>();
        for (DynamicObject row : rows) {
            order.add(material(row) + ":" + row.getString("entryreplacegroup"));
        }
        // Each replacement is followed by its expanded child. The children's group "01" is
        // renumbered to the next free numbers, 03 and 04, because X holds 01 and the plan takes
        // 02. X stays after all the new rows.
        assertEquals("[M1:02, V1:02, C1:03, V2:02, C2:04, X:01]", order.toString());
        // The cgroupid of each replacement row equals the pgroupid of its child, which links the
        // two.
        assertEquals(rows.get(1).getString("cgroupid"), rows.get(2).getString("pgroupid"));
        assertEquals(rows.get(3).getString("cgroupid"), rows.get(4).getString("pgroupid"));
        // C2's parentmatno is 4, the position of V2 counting from 1.
        assertEquals(4, rows.get(4).getInt("parentmatno"));
        // C1's stage numerator is V1's 2 (2 × 1 / 1) times the step's 3, which is 6.
        assertEquals(0, new BigDecimal(6).compareTo(rows.get(2).getDynamicObjectCollection("stageentity").get(0)
            .getBigDecimal("stagenumerator")));

        // Removing the plan also removes the expanded children, which leaves only M1 and X.
        assertTrue(update(programe, "02", plan.getPkValue(), "C").getBoolean("result"));

        assertEquals(2, rows(programe).size());
        assertEquals("X", material(rows(programe).get(1)));
    }

    @Test
    void removingAPlanThatIsGoneLeavesTheFormulaAsItIs() {
        org = save("bos_org", "number", "O1");
        DynamicObject programe = formula(mft("M1", "10030"));

        // Plan 42 was never saved, yet "C" still reports success, with msg as the failure text,
        // and changes no row.
        JSONObject result = update(programe, "01", 42L, "C");

        assertTrue(result.getBoolean("result"), result.getString("msg"));
        assertEquals(1, rows(programe).size());
        assertFalse(rows(programe).get(0).getBoolean("entryisreplace"));
    }
}
