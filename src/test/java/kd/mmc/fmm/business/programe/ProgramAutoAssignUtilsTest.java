/*
 * Tests ProgramAutoAssignUtils on a product formula whose org has co-product rates enabled and
 * whose processes are stored as 20 then 10. checkAutoAssignBySubmit builds the submit prompt from
 * component rows that still have amounts to assign. autoAssignBySubmit puts open material amounts
 * on the first process and co-product amounts on the last, and merges them into a row already
 * assigned to the target process. Each test saves and reloads the formula before the call so that
 * rows carry real ids.
 */
package kd.mmc.fmm.business.programe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import testsupport.StoreTest;

class ProgramAutoAssignUtilsTest extends StoreTest {

    /** Processes 20 (Pack) and 10 (Mix) of an org that assigns co-product rates by process. */
    private static DynamicObject programe() {
        DynamicObject org = save("bos_org", "number", "O1");
        // This config row with israte true is what marks the org as assigning co-product rates by
        // process.
        save("fmm_proparamsconfig", "createorg", org, "israte", true);
        DynamicObject programe = record("fmm_programe", "number", "F1", "createorg", org);
        // The processes are stored out of order, so the test can check afterwards that
        // autoAssignBySubmit sorts them by number.
        row(programe, "entryentity", "processno", 20, "prostatgedesc", "Pack", "isstage", true);
        row(programe, "entryentity", "processno", 10, "prostatgedesc", "Mix", "isstage", false);
        return save(programe);
    }

    @Test
    void promptNamesEachKindWithOpenAmountsOnce() {
        DynamicObject programe = programe();
        row(programe, "groupentity", "prodtype", "D", "assignnumerator", BigDecimal.ONE);
        row(programe, "groupentity", "prodtype", "A", "assignnumerator", BigDecimal.ONE);
        row(programe, "groupentity", "prodtype", "B", "assignnumerator", BigDecimal.ONE);
        row(programe, "groupentity", "prodtype", "C", "assignnumerator", BigDecimal.ZERO);
        save(programe);

        // Type D with an open numerator produces the material sentence, and types A and B produce
        // the co-product/intermediate sentence only once. C, with 0 open, adds nothing. The two
        // sentences are joined with CRLF.
        String msg = ProgramAutoAssignUtils.checkAutoAssignBySubmit(load("fmm_programe", programe.getPkValue()).getDynamicObjectCollection("groupentity"));

        assertEquals("存在材料组件的待分配量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到第一道工序？若不自动分配，请手工分配后再提交。\r\n"
            + "存在联副产品/中间品组件的待分配量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到最后一道工序？若不自动分配，请手工分配后再提交。", msg);
    }

    @Test
    void materialsGoToTheFirstProcessAndCoProductsToTheLast() {
        DynamicObject programe = programe();
        // Material row D has 5 open and nothing assigned, and both its groupid and its process
        // link are empty.
        DynamicObject material = row(programe, "groupentity", "prodtype", "D", "groupid", "", "proentryid", "",
            "assignnumerator", new BigDecimal(5), "qtynumerator", BigDecimal.ZERO, "tobeassignrate", BigDecimal.ONE, "assignrate", BigDecimal.ZERO);
        // The first stage row has 2 open. The second has 2 open plus 3 already assigned, and a
        // fixed scrap of 1 open plus 1 assigned.
        row(material, "stageentity", "assignstagenumerator", new BigDecimal(2), "assginstagefixscrap", BigDecimal.ZERO);
        row(material, "stageentity", "assignstagenumerator", new BigDecimal(2), "assginstagefixscrap", BigDecimal.ONE,
            "assignedstagenumerator", new BigDecimal(3), "assginedstagefixscrap", BigDecimal.ONE);
        // Co-product row A has 3 open and an open rate of 40, with nothing assigned yet.
        row(programe, "groupentity", "prodtype", "A", "groupid", "gA", "proentryid", "", "assignnumerator", new BigDecimal(3),
            "unassignentryprorate", new BigDecimal(40), "assignentryprorate", BigDecimal.ZERO);
        save(programe);
        DynamicObject loaded = load("fmm_programe", programe.getPkValue());
        DynamicObjectCollection processes = loaded.getDynamicObjectCollection("entryentity");
        // Ids are taken before the call, by stored position: Mix at index 1 and Pack at index 0.
        String mixId = String.valueOf(processes.get(1).getPkValue());
        String packId = String.valueOf(processes.get(0).getPkValue());

        // An empty string means the assignment went through without a message.
        assertEquals("", ProgramAutoAssignUtils.autoAssignBySubmit(loaded));

        // After sorting, Mix (10) is the first process, so material D is assigned to it.
        assertEquals(10, processes.get(0).getInt("processno"));
        DynamicObject d = loaded.getDynamicObjectCollection("groupentity").get(0);
        // D is linked to Mix and takes its number 10 and its stage description. Its 5 open move
        // into qtynumerator, assignrate rises from 0 to 1, assignnumerator drops to 0, and it
        // receives a non-empty groupid.
        assertEquals(mixId, d.getString("proentryid"));
        assertEquals(10, d.getInt("entryprono"));
        assertEquals("Mix", d.getString("groupstatgedesc"));
        assertEquals(0, new BigDecimal(5).compareTo(d.getBigDecimal("qtynumerator")));
        assertEquals(0, BigDecimal.ONE.compareTo(d.getBigDecimal("assignrate")));
        assertEquals(0, d.getBigDecimal("assignnumerator").signum());
        assertFalse(d.getString("groupid").isEmpty());
        DynamicObject stage = d.getDynamicObjectCollection("stageentity").get(0);
        // The first stage row becomes assigned 2, with stage type B.
        assertEquals(0, new BigDecimal(2).compareTo(stage.getBigDecimal("assignedstagenumerator")));
        assertEquals("B", stage.getString("stagetype"));
        DynamicObject partlyAssigned = d.getDynamicObjectCollection("stageentity").get(1);
        // The second stage row adds its open amounts to what was assigned: 3 + 2 = 5 for the
        // numerator and 1 + 1 = 2 for the fixed scrap.
        assertEquals(0, new BigDecimal(5).compareTo(partlyAssigned.getBigDecimal("assignedstagenumerator")));
        assertEquals(0, new BigDecimal(2).compareTo(partlyAssigned.getBigDecimal("assginedstagefixscrap")));
        DynamicObject a = loaded.getDynamicObjectCollection("groupentity").get(1);
        // Co-product A goes to Pack, the last process (20), and its open rate of 40 moves entirely
        // into assignentryprorate.
        assertEquals(packId, a.getString("proentryid"));
        assertEquals(0, new BigDecimal(40).compareTo(a.getBigDecimal("assignentryprorate")));
        assertEquals(0, a.getBigDecimal("unassignentryprorate").signum());
    }

    @Test
    void openAmountsMergeIntoTheRowAlreadyAssignedToThatProcess() {
        DynamicObject programe = programe();
        Object packId = programe.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // This row of group gB is already assigned to Pack with 6.
        row(programe, "groupentity", "prodtype", "B", "groupid", "gB", "proentryid", String.valueOf(packId), "qtynumerator", new BigDecimal(6));
        // An unassigned row of the same group has 2 open and a stage row with 4 open and
        // batchendqty 9.
        DynamicObject plain = row(programe, "groupentity", "prodtype", "B", "groupid", "gB", "proentryid", "", "assignnumerator", new BigDecimal(2));
        row(plain, "stageentity", "assignstagenumerator", new BigDecimal(4), "assginstagefixscrap", BigDecimal.ZERO, "batchendqty", new BigDecimal(9),
            "assignedstagenumerator", BigDecimal.ZERO, "assginedstagefixscrap", BigDecimal.ZERO, "stagesourceid", "");
        save(programe);
        DynamicObject loaded = load("fmm_programe", programe.getPkValue());
        // The source stage id is captured before the call, because the merge removes the
        // unassigned row that holds it.
        Object sourceStageId = loaded.getDynamicObjectCollection("groupentity").get(1).getDynamicObjectCollection("stageentity").get(0).getPkValue();

        ProgramAutoAssignUtils.autoAssignBySubmit(loaded);

        DynamicObjectCollection groups = loaded.getDynamicObjectCollection("groupentity");
        // The unassigned row merges into the Pack row, so a single row remains with 6 + 2 = 8.
        assertEquals(1, groups.size());
        assertEquals(0, new BigDecimal(8).compareTo(groups.get(0).getBigDecimal("qtynumerator")));
        DynamicObject copy = groups.get(0).getDynamicObjectCollection("stageentity").get(0);
        // The copied stage row points back to its source through stagesourceid. It takes the 4 as
        // assigned and keeps batchendqty 9.
        assertEquals(String.valueOf(sourceStageId), copy.getString("stagesourceid"));
        assertEquals(0, new BigDecimal(4).compareTo(copy.getBigDecimal("assignedstagenumerator")));
        assertEquals(0, new BigDecimal(9).compareTo(copy.getBigDecimal("batchendqty")));
    }
}
