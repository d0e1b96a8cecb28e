/*
 * Covers ProgramBusiness, the helper behind product formula editing. It checks validity and
 * stage-range rules, group-link traversal, row lookups used by the form, org parameters, BOM and
 * co-product expansion into import rows, product-line routes, and model edits that keep a
 * component's unassigned row in step with its rows on processes. Most tests save an fmm_programe,
 * reload it so rows carry ids, and call one method. The form tests wrap the loaded object in a
 * PlainModel and PlainView and read back values, enable states, tips and refreshed controls.
 * expandedBomOfP seeds both a saved BOM and the ladder table t_pdm_mftbomqtyentry in the scm
 * database.
 */
package kd.mmc.fmm.business.programe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;
import testsupport.StoreTest;

class ProgramBusinessTest extends StoreTest {

    @Test
    void validityPairFailsOnlyWhenEffectiveIsAfterExpiry() {
        ProgramBusiness business = new ProgramBusiness();

        // The pair fails only when the effective date is after the expiry date. Equal dates pass,
        // and a null effective date is accepted.
        assertFalse(business.validateVal(Date.valueOf("2024-02-01"), Date.valueOf("2024-01-01")));
        assertTrue(business.validateVal(Date.valueOf("2024-01-01"), Date.valueOf("2024-01-01")));
        assertTrue(business.validateVal(null, Date.valueOf("2024-01-01")));
    }

    @Test
    void stageRangesThatOverlapOrRepeatAreReported() {
        DynamicObject programe = record("fmm_programe");
        DynamicObject overlap = row(programe, "groupentity", "seq", 1);
        row(overlap, "stageentity", "batchstartqty", 0, "batchendqty", 100);
        // 50–150 overlaps 0–100.
        row(overlap, "stageentity", "batchstartqty", 50, "batchendqty", 150);
        DynamicObject same = row(programe, "groupentity", "seq", 2);
        row(same, "stageentity", "batchstartqty", 0, "batchendqty", 100);
        // Two identical 0–100 ranges count as an overlap.
        row(same, "stageentity", "batchstartqty", 0, "batchendqty", 100);
        DynamicObject touching = row(programe, "groupentity", "seq", 3);
        row(touching, "stageentity", "batchstartqty", 0, "batchendqty", 50);
        // Ranges that touch at 50 do not overlap, so row 3 yields an empty message.
        row(touching, "stageentity", "batchstartqty", 50, "batchendqty", 100);
        DynamicObject inverted = row(programe, "groupentity", "seq", 4);
        // A start of 80 above an end of 10 gets its own message saying the start is not below the
        // end.
        row(inverted, "stageentity", "batchstartqty", 80, "batchendqty", 10);
        save(programe);
        DynamicObjectCollection rows = load("fmm_programe", programe.getPkValue()).getDynamicObjectCollection("groupentity");
        ProgramBusiness business = new ProgramBusiness();

        assertEquals("第“1”行组件对应的阶梯信息存在批量(从)、批量(至)重叠。", business.stageEntryVal(rows.get(0)));
        assertEquals("第“2”行组件对应的阶梯信息存在批量(从)、批量(至)重叠。", business.stageEntryVal(rows.get(1)));
        assertEquals("", business.stageEntryVal(rows.get(2)));
        assertEquals("第“4”行组件对应的阶梯信息的“批量（从）”大于等于“批量（至）”。", business.stageEntryVal(rows.get(3)));
    }

    @Test
    void childDataFollowsGroupLinksDownEveryLevel() {
        DynamicObject programe = record("fmm_programe");
        // pgroupid links a row to its parent's cgroupid. A sits at the top under "0", and D, with
        // an empty parent, belongs to no chain.
        row(programe, "groupentity", "cgroupid", "A", "pgroupid", "0");
        row(programe, "groupentity", "cgroupid", "B", "pgroupid", "A");
        row(programe, "groupentity", "cgroupid", "C", "pgroupid", "B");
        row(programe, "groupentity", "cgroupid", "D", "pgroupid", "");
        save(programe);
        DynamicObject loaded = load("fmm_programe", programe.getPkValue());
        DynamicObjectCollection rows = loaded.getDynamicObjectCollection("groupentity");

        // Starting from A, children are collected through every level: B and then C, but neither A
        // itself nor D.
        List<DynamicObject> children = new ProgramBusiness().getChildData(loaded, Arrays.asList(rows.get(0)));

        assertEquals(new HashSet<>(Arrays.asList("B", "C")), children.stream().map(r -> r.getString("cgroupid")).collect(Collectors.toSet()));
    }

    @Test
    void rowLookupsForTheFormPlugin() {
        DynamicObject programe = record("fmm_programe");
        row(programe, "entryentity", "processno", 10);
        // After process numbers 10 and 25, the next number offered is 30.
        row(programe, "entryentity", "processno", 25);
        row(programe, "groupentity", "groupid", "g1", "proentryid", "77", "seq", 1);
        // Group g1 has one row on process 77 and one unassigned row, and both lookups for g1
        // return 1.
        row(programe, "groupentity", "groupid", "g1", "proentryid", "", "seq", 2);
        DynamicObject staged = row(programe, "groupentity", "groupid", "g2", "proentryid", "", "seq", 3);
        row(staged, "stageentity", "batchendqty", 100, "assignstagenumerator", 0);
        // The largest batchendqty of g2's stage rows is 300. One of those rows still has 2 to
        // assign, so the component is not fully assigned.
        row(staged, "stageentity", "batchendqty", 300, "assignstagenumerator", 2);
        save(programe);
        DynamicObject loaded = load("fmm_programe", programe.getPkValue());
        DynamicObjectCollection groups = loaded.getDynamicObjectCollection("groupentity");
        ProgramBusiness business = new ProgramBusiness();
        JSONObject process = new JSONObject();
        process.put("id", "77");
        // Both entrymaterialId and materialId of an expansion row are gathered into the id set.
        JSONArray expanded = JSONArray.parseArray("[{\"entrymaterialId\":5,\"materialId\":6}]");
        List<ComboItem> items = business.getComboItems(true);

        assertEquals(30, business.getNextProNo(loaded.getDynamicObjectCollection("entryentity")));
        assertEquals(1, business.getToBeAssignedGroup(groups, "g1"));
        assertEquals(1, business.getSameAssign(process, "g1", groups));
        assertEquals(new BigDecimal("300"), business.getAssignStageMaxEndQty(groups, "g2"));
        assertFalse(business.isAllStageEntryAssigned(groups.get(2), "assignstagenumerator"));
        assertEquals(new HashSet<>(Arrays.asList(5L, 6L)), business.getMaterialIdSet(expanded));
        assertEquals("C", items.get(2).getValue());
        assertTrue(items.get(2).isDisable());
    }

    @Test
    void coProductRateSettingOfTheOrg() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject other = save("bos_org", "number", "O2");
        // Only O1 has a config row with israte true, so O2 reads as not using co-product rates.
        save("fmm_proparamsconfig", "createorg", org, "israte", true);

        assertTrue(new ProgramBusiness().isProRate(org));
        assertFalse(new ProgramBusiness().isProRate(other));
    }

    /**
     * The expansion, for quantity 2, of a product P of org O1 with an audited BOM: one valid entry
     * (M1, 3/2) with two ladder rows, one expired entry.
     */
    private static JSONArray expandedBomOfP(DynamicObject org) {
        DynamicObject unit = save("bd_measureunits", "number", "PCS");
        // Each material is audited and enabled. The BOM expansion is expected to return only
        // entries whose materials are in that state.
        DynamicObject p = save("bd_material", "number", "P", "status", "C", "enable", true);
        DynamicObject m1 = save("bd_material", "number", "M1", "status", "C", "enable", true);
        DynamicObject m2 = save("bd_material", "number", "M2", "status", "C", "enable", true);
        DynamicObject bom = record("pdm_mftbom", "number", "BOM-P", "createorg", org, "materialid", p, "status", "C", "enable", true);
        DynamicObject entry = row(bom, "entry", "entrymaterialid", m1, "entryunit", unit, "entryqtytype", "A",
            "entryqtynumerator", new BigDecimal(3), "entryqtydenominator", new BigDecimal(2), "entryfixscrap", BigDecimal.ONE,
            "entryscraprate", BigDecimal.ZERO, "entrysupplyorg", org, "entryissuemode", "11010", "entryisbackflush", "A",
            "entryownertype", "bos_org", "entryisjumplevel", false, "entrymaterialattr", "10030");
        row(bom, "entry", "entrymaterialid", m2, "entryqtynumerator", BigDecimal.ONE, "entryqtydenominator", BigDecimal.ONE,
            "entryinvaliddate", Date.valueOf("2000-01-01"));
        save(bom);
        // Ladder rows are read through SQL on scm, so the table is created if absent and emptied,
        // keeping earlier runs from adding rows.
        DBRoute scm = new DBRoute("scm");
        DB.execute(scm, "create table if not exists t_pdm_mftbomqtyentry (fentryid bigint, fbatchstartqty decimal(23,10),"
            + " fbatchendqty decimal(23,10), fisstepfix boolean, fqtynumerator decimal(23,10), fqtydenominator decimal(23,10),"
            + " ffixscrap decimal(23,10), fscraprate decimal(23,10))");
        DB.execute(scm, "delete from t_pdm_mftbomqtyentry");
        String insert = "insert into t_pdm_mftbomqtyentry values (?, ?, ?, ?, ?, ?, ?, ?)";
        DB.execute(scm, insert, entry.getPkValue(), 0, 100, false, 3, 2, 1, 0);
        // M1's entry gets two ladder rows, 0–100 and 100–500.
        DB.execute(scm, insert, entry.getPkValue(), 100, 500, true, 5, 2, 1, 0);
        // A ladder row for another entry id (1) must not appear in the result.
        DB.execute(scm, insert, 1L, 0, 100, false, 9, 9, 0, 0);
        // The expansion asks for quantity 2 of P, with 0 for every other id.
        return new ProgramBusiness().loadBom((Long) org.getPkValue(), (Long) p.getPkValue(), 0L, 0L, 0L, new BigDecimal(2), 0L);
    }

    @Test
    void bomExpansionGivesTheValidComponentsWithTheirLadderRows() {
        ProgramBusiness business = new ProgramBusiness();

        JSONArray rows = expandedBomOfP(save("bos_org", "number", "O1"));

        assertEquals(1, rows.size());
        JSONObject row = rows.getJSONObject(0);
        // commonused is 3: the entry's 3/2 per unit times quantity 2.
        assertEquals(new BigDecimal("3"), row.getBigDecimal("commonused"));
        assertEquals("M1", business.getMaterial(rows).get(row.getLong("entrymaterialId")).getString("number"));
        Map<Long, Set<JSONObject>> ladders = business.getQtyEntry(rows);
        // Ladder rows are grouped by BOM entry id, and only M1's entry has any.
        assertEquals(Collections.singleton(row.getLong("entry_Id")), ladders.keySet());
        assertEquals(new HashSet<>(Arrays.asList("0-100", "100-500")), ladders.get(row.getLong("entry_Id")).stream()
            .map(q -> q.getBigDecimal("qtyentrybatchstartqty").intValue() + "-" + q.getBigDecimal("qtyentrybatchendqty").intValue())
            .collect(Collectors.toSet()));
        // DispatchServiceHelper records the calls made. The first parameter of the last call is a
        // JSON array whose first item carries num 2, the requested quantity.
        DispatchServiceHelper.Call call = DispatchServiceHelper.getCalls().get(DispatchServiceHelper.getCalls().size() - 1);
        assertEquals(2, JSONArray.parseArray((String) call.getParams()[0]).getJSONObject(0).getIntValue("num"));
    }

    @Test
    void expansionRowsBecomeImportRowsWithNumbers() {
        JSONArray rows = expandedBomOfP(save("bos_org", "number", "O1"));
        Map<String, Object> sourceData = new HashMap<>();
        sourceData.put("groupentity", new JSONArray());

        // addGroupEntryData appends one import row per expansion row to the groupentity array,
        // with basedata given as objects holding numbers.
        new ProgramBusiness().addGroupEntryData(rows, sourceData);

        JSONObject imported = ((JSONArray) sourceData.get("groupentity")).getJSONObject(0);
        assertEquals("M1", imported.getJSONObject("entrymaterial").getString("number"));
        assertEquals("P", imported.getJSONObject("parentmat").getString("number"));
        assertEquals("PCS", imported.getJSONObject("entryunit").getString("number"));
        assertEquals("BOM-P", imported.getJSONObject("childbom").getString("number"));
        assertEquals("O1", imported.getJSONObject("entrysupplyorg").getString("number"));
        // The numerator is 6 and the denominator 2, and 6/2 equals the commonused of 3. All 6 is
        // still open, with tobeassignrate 1.
        assertEquals(new BigDecimal("6"), imported.getBigDecimal("entryqtynumerator"));
        assertEquals(new BigDecimal("6"), imported.getBigDecimal("assignnumerator"));
        assertEquals(new BigDecimal("2"), imported.getBigDecimal("entryqtydenominator"));
        assertEquals(BigDecimal.ONE, imported.getBigDecimal("tobeassignrate"));
    }

    @Test
    void coProductRowsComeFromTheBomCoEntriesValidNow() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject bomType = save("pdm_bomtype", "number", "T1");
        // The expansion config lists only BOM type T1, and the BOM below uses that type.
        DynamicObject config = record("mpdm_bomexpandconfig", "number", "C1");
        row(config, "entryentity", "bomtype", bomType);
        save(config);
        DynamicObject p = save("bd_material", "number", "P");
        DynamicObject c1 = save("bd_material", "number", "C1");
        DynamicObject mft = save("bd_materialmftinfo", "masterid", c1, "materialattr", "10030", "supplyorgunitid", org);
        DynamicObject bom = record("pdm_mftbom", "number", "BOM-P", "createorg", org, "materialid", p, "type", bomType,
            "status", "C", "enable", true);
        DynamicObject unit = save("bd_measureunits", "number", "KG");
        DynamicObject version = save("bd_bomversion_new", "number", "V1");
        row(bom, "copentry", "copentrytype", "10720", "copentrymaterial", mft, "copentrymaterialid", c1, "copentryqty", new BigDecimal(2),
            "copentryunit", unit, "copentryversion", version,
            "copentryoutputpercent", new BigDecimal(40), "copentryvaliddate", Date.valueOf("2000-01-01"), "copentryinvaliddate", Date.valueOf("2999-01-01"));
        // The second co-entry, of type 10730, stopped being valid long ago, so only the first one
        // is returned.
        row(bom, "copentry", "copentrytype", "10730", "copentrymaterial", mft, "copentrymaterialid", c1, "copentryqty", BigDecimal.ONE,
            "copentryunit", unit, "copentryversion", version,
            "copentryvaliddate", Date.valueOf("2000-01-01"), "copentryinvaliddate", Date.valueOf("2001-01-01"));
        save(bom);
        ProgramBusiness business = new ProgramBusiness();

        JSONArray rows = business.loadCopEntry((Long) org.getPkValue(), (Long) p.getPkValue(), 0L, (Long) config.getPkValue(), 0L, new BigDecimal(5), 0L);
        Map<String, Object> sourceData = new HashMap<>();
        sourceData.put("groupentity", new JSONArray());
        business.addGroupEntryData(rows, sourceData);

        assertEquals(1, rows.size());
        JSONObject row = rows.getJSONObject(0);
        // The co-entry of type 10720 comes back as prodtype A.
        assertEquals("A", row.getString("prodtype"));
        // commonused is 10, from copentryqty 2 times quantity 5, while entryqtynumerator still
        // shows 2. After import, the numerator becomes 10.
        assertEquals(new BigDecimal(10), row.getBigDecimal("commonused"));
        assertEquals(new BigDecimal(2), row.getBigDecimal("entryqtynumerator"));
        // The supply org is taken from the material's supplyorgunitid.
        assertEquals(org.getPkValue(), row.getLong("entrysupplyorg"));
        JSONObject imported = ((JSONArray) sourceData.get("groupentity")).getJSONObject(0);
        assertEquals(new BigDecimal(10), imported.getBigDecimal("entryqtynumerator"));
        assertEquals("V1", imported.getJSONObject("entryversion").getString("number"));
        assertEquals("O1", imported.getJSONObject("entrysupplyorg").getString("number"));
        // The output percent of 40 fills both the co-product rate and its unassigned part.
        assertEquals(new BigDecimal(40), imported.getBigDecimal("entryprorate"));
        assertEquals(new BigDecimal(40), imported.getBigDecimal("unassignentryprorate"));
    }

    @Test
    void productLineStructureNodes() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject line = save("fmm_productline", "number", "L1");
        DynamicObject cut = save("fmm_structurenode", "number", "N1", "name", "Cut");
        DynamicObject weld = save("fmm_structurenode", "number", "N2", "name", "Weld");
        DynamicObject opera = record("fmm_productline_opera", "number", "PL1", "createorg", org, "product_line", line,
            "status", "C", "enable", true);
        row(opera, "proseq_entryentity", "step_sequence_num", cut, "step_sequence_seq", 1, "step", "S1", "milestone", true);
        row(opera, "proseq_entryentity", "step_sequence_num", weld, "step_sequence_seq", 2, "step", "S2", "milestone", false,
            "parent_sequence_new", "1");
        save(opera);
        // A second route of the same line and org with status A adds no nodes; the list still
        // holds only Cut and Weld.
        save("fmm_productline_opera", "number", "PL2", "createorg", org, "product_line", line, "status", "A", "enable", true);
        ProgramBusiness business = new ProgramBusiness();

        // The list overload takes the line id, while the single-node overload finds the node of
        // weld on the route.
        DynamicObjectCollection nodes = business.getProRouteProcess((Long) line.getPkValue(), org);
        DynamicObject node = business.getProRouteProcess(org, line, weld);

        assertEquals(Arrays.asList("Cut", "Weld"), nodes.stream().map(n -> n.getString("proDesc")).collect(Collectors.toList()));
        // The parent sequence shows up as parentProNo on the Weld node.
        assertEquals("1", nodes.get(1).getString("parentProNo"));
        assertEquals(weld.getPkValue(), node.get("proNoId"));
        assertEquals("S2", node.getString("stage"));
    }

    @Test
    void formEditsKeepTheGroupInSyncAndFillMaterialDefaults() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject m = save("bd_material", "number", "M");
        DynamicObject warehouse = save("bd_warehouse", "number", "W");
        save("bd_materialmftinfo", "masterid", m, "createorg", org, "status", "C", "enable", true, "materialattr", "10020",
            "issuemode", "11010", "isbackflush", "B", "supplyorgunitid", org, "warehouse", warehouse);
        DynamicObject programe = record("fmm_programe", "createorg", org);
        DynamicObject process = row(programe, "entryentity", "processno", 10, "isstage", true);
        save(programe);
        // The unassigned row of g1 has 10 in total, nothing on processes and 6 open. Its material
        // fields are cleared so that setMatInfo's defaults can be seen.
        DynamicObject plain = row(programe, "groupentity", "groupid", "g1", "proentryid", "", "entryqtynumerator", new BigDecimal(10),
            "entryqtydenominator", BigDecimal.ONE, "qtynumerator", BigDecimal.ZERO, "assignnumerator", new BigDecimal(6));
        for (String field : new String[] {"entrymaterialattr", "entryisjumplevel", "entryissuemode", "entryisbackflush", "entrysupplyorg",
            "entryisstockalloc", "entrywarehouse", "entrylocation", "entryoutorg", "entryoutwarehouse", "entryoutlocation"}) {
            plain.set(field, null);
        }
        // The row of g1 on process 10 holds 4, with an assigned rate of 30.
        row(programe, "groupentity", "groupid", "g1", "proentryid", String.valueOf(process.getPkValue()), "qtynumerator", new BigDecimal(4),
            "assignentryprorate", new BigDecimal(30));
        save(programe);
        PlainModel model = new PlainModel(load("fmm_programe", programe.getPkValue()));
        PlainView view = new PlainView(model);
        ProgramBusiness business = new ProgramBusiness();

        // Raising the total to 12 is copied to the row on the process, and the open amount becomes
        // 12 - 4 = 8.
        business.syncEntryQty(view, model, "entryqtynumerator", new BigDecimal(12), 0);
        // A total of 12 is accepted. After it is set to 3, below the 4 already on the process, it
        // is not.
        boolean enabledAt12 = business.isQtyEnableChange(view, model, 0);
        model.setValue("entryqtynumerator", new BigDecimal(3), 0);
        business.setMatInfo(view, model, m, 0);
        business.syncProStage(view, model, "stage", true, 0);

        assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) model.getValue("assignnumerator", 0)));
        assertEquals(new BigDecimal(12), model.getValue("entryqtynumerator", 1));
        assertTrue(enabledAt12);
        assertFalse(business.isQtyEnableChange(view, model, 0));
        // Against the 30 assigned on the process row, a rate of 20 is rejected and 30 is accepted.
        assertFalse(business.isProRateEnableChange(new BigDecimal(20), view, model, 0));
        assertTrue(business.isProRateEnableChange(new BigDecimal(30), view, model, 0));
        // The material's manufacturing info fills in issue mode 11010 and warehouse W, while jump
        // level is set to true and locked.
        assertEquals("11010", model.getValue("entryissuemode", 0));
        assertEquals(true, model.getValue("entryisjumplevel", 0));
        assertEquals(false, view.getEnable("entryisjumplevel", 0));
        assertEquals(warehouse.getPkValue(), ((DynamicObject) model.getValue("entrywarehouse", 0)).getPkValue());
        // syncProStage copies stage true to row 1, the row on the process.
        assertEquals(true, model.getValue("stage", 1));
        // The view refreshes the whole form ("") first and then the groupentity grid.
        assertEquals(Arrays.asList("", "groupentity"), view.getUpdated());
    }

    @Test
    void stageRowsOfAComponentTrackWhatIsAssignedAndDeleteTogether() {
        DynamicObject programe = record("fmm_programe");
        DynamicObject plain = row(programe, "groupentity", "groupid", "g1", "proentryid", "");
        // The source stage has 10 in total and a fixed scrap of 2, with nothing assigned yet.
        DynamicObject source = row(plain, "stageentity", "batchstartqty", BigDecimal.ZERO, "batchendqty", new BigDecimal(100),
            "stagenumerator", new BigDecimal(10), "stagedenominator", BigDecimal.ONE, "stagefixscrap", new BigDecimal(2), "stagescraprate", BigDecimal.ZERO,
            "isstagefix", false, "assignedstagenumerator", BigDecimal.ZERO, "assginedstagefixscrap", BigDecimal.ZERO, "assignstagenumerator", BigDecimal.ZERO,
            "assginstagefixscrap", BigDecimal.ZERO, "assginstagedenominator", BigDecimal.ZERO, "assginedstagedenominator", BigDecimal.ZERO, "stagesourceid", "");
        save(programe);
        DynamicObject assigned = row(programe, "groupentity", "groupid", "g1", "proentryid", "77", "qtynumerator", BigDecimal.ZERO);
        // The copy on process 77 refers to the source through stagesourceid and holds 4 assigned,
        // with 1 of fixed scrap.
        row(assigned, "stageentity", "stagesourceid", String.valueOf(source.getPkValue()), "assignedstagenumerator", new BigDecimal(4),
            "assginedstagefixscrap", BigDecimal.ONE);
        save(programe);
        PlainModel model = new PlainModel(load("fmm_programe", programe.getPkValue()));
        PlainView view = new PlainView(model);
        ProgramBusiness business = new ProgramBusiness();
        ((EntryGrid) view.getControl("stageentity")).selectRows(0);

        // The open amount becomes 10 - 4 = 6, and the open fixed scrap becomes 2 - 1 = 1.
        business.syncStageEntryQty(view, model, 0, new BigDecimal(10));
        BigDecimal open = (BigDecimal) model.getValue("assignstagenumerator", 0);
        // 3 is below the 4 already assigned, so syncStageEntryQty restores 10 and shows the tip
        // naming component row 1 and stage row 1.
        model.setValue("stagenumerator", new BigDecimal(3), 0);
        business.syncStageEntryQty(view, model, 0, new BigDecimal(10));
        model.setValue("batchendqty", new BigDecimal(200), 0);
        // The new batchendqty of 200 is copied to the linked stage row on process 77.
        business.syncAssinedStageEntryQty(view, model, 0);
        DynamicObject copy = model.getEntryEntity("groupentity").get(1).getDynamicObjectCollection("stageentity").get(0);
        // With stage row 1 selected, the deletion check returns "1".
        String undeletable = business.isEnbaleDeleteStageEntry(view, model);
        // Deleting the relations of the source stage removes the process row that held its copy,
        // leaving one component row.
        business.deleteRelationStage(model, model.getEntryRowEntity("stageentity", 0));

        assertEquals(0, new BigDecimal(6).compareTo(open));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("assginstagefixscrap", 0)));
        assertEquals(new BigDecimal(10), model.getValue("stagenumerator", 0));
        assertEquals(Arrays.asList("第“1”行组件对应第“1”行阶梯信息，标准用量：分子必须大于已分配用量：分子。"), view.getTipNotifications());
        assertEquals(new BigDecimal(200), copy.getBigDecimal("batchendqty"));
        assertEquals("1", undeletable);
        assertEquals(1, model.getEntryEntity("groupentity").size());
    }
}

