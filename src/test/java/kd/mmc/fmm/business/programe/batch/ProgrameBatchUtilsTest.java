/*
 * Exercises the static helpers of ProgrameBatchUtils against records saved in the store. The
 * helpers covered are filling a component row from the material's manufacturing info, mapping
 * combo codes to labels, looking up property display names, copying ladder rows, comparing and
 * printing auxiliary properties, and choosing the column precision for a row. Most tests reload
 * saved records so that the rows carry their entity types and stored values before a helper reads
 * them.
 */
package kd.mmc.fmm.business.programe.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import testsupport.StoreTest;

class ProgrameBatchUtilsTest extends StoreTest {

    @Test
    void newComponentRowTakesTheMaterialsManufacturingSettings() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject m = save("bd_material", "number", "M");
        DynamicObject other = save("bd_material", "number", "N");
        DynamicObject warehouse = save("bd_warehouse", "number", "W");
        // Only material M has manufacturing info, created under org O1 with status C and enabled.
        // Material N has none, so the two rows below take different paths.
        save("bd_materialmftinfo", "masterid", m, "createorg", org, "status", "C", "enable", true, "materialattr", "10030",
            "issuemode", "11010", "isbackflush", "B", "supplyorgunitid", org, "isstockallot", true, "warehouse", warehouse);
        DynamicObject programe = record("fmm_programe", "createorg", org);
        DynamicObject known = row(programe, "groupentity", "entrymaterial", m);
        // This row starts with a warehouse so the test can show that setMatInfo clears the
        // warehouse when the material has no manufacturing info.
        DynamicObject unknown = row(programe, "groupentity", "entrymaterial", other, "entrywarehouse", warehouse);
        save(programe);
        DynamicObject loaded = load("fmm_programe", programe.getPkValue());

        // setMatInfo takes the formula header and one row and writes into that row in place. The
        // assertions therefore read the original row objects, not rows from the reloaded formula.
        ProgrameBatchUtils.setMatInfo(loaded, known);
        ProgrameBatchUtils.setMatInfo(loaded, unknown);

        assertEquals("11010", known.getString("entryissuemode"));
        assertEquals("B", known.getString("entryisbackflush"));
        assertEquals(warehouse.getPkValue(), known.getDynamicObject("entrywarehouse").getPkValue());
        assertEquals(org.getPkValue(), known.getDynamicObject("entrysupplyorg").getPkValue());
        assertTrue(known.getBoolean("entryisstockalloc"));
        assertFalse(known.getBoolean("entryisjumplevel"));
        // Without manufacturing info, the row gets issue mode 11040 and its warehouse becomes
        // null.
        assertEquals("11040", unknown.getString("entryissuemode"));
        assertNull(unknown.getDynamicObject("entrywarehouse"));
    }

    @Test
    void comboCodesGiveTheirLabels() {
        // Each combo code maps to its display label.
        assertEquals("直送", ProgrameBatchUtils.getEnumString("entryissuemode", "11050"));
        assertEquals("副产品", ProgrameBatchUtils.getEnumString("prodtype", "B"));
        assertEquals("客户", ProgrameBatchUtils.getEnumString("entryownertype", "bd_customer"));
        // An unknown code in a combo field gives an empty string, and so does a field that is not
        // a combo, such as number.
        assertEquals("", ProgrameBatchUtils.getEnumString("entryqtytype", "X"));
        assertEquals("", ProgrameBatchUtils.getEnumString("number", "A"));
    }

    @Test
    void displayNamesOfTheModifiedFields() {
        DynamicObject programe = record("fmm_programe");
        row(programe, "groupentity", "fixscrap", BigDecimal.ONE, "scraprate", BigDecimal.ZERO);
        // The row is taken from the reloaded formula so that it carries its entity type, whose
        // fixscrap property is then given a display name.
        DynamicObject row = load("fmm_programe", save(programe).getPkValue()).getDynamicObjectCollection("groupentity").get(0);
        ((DynamicProperty) row.getDataEntityType().findProperty("fixscrap")).setDisplayName(new LocaleString("固定损耗"));

        // Only the requested keys that exist among the properties come back. "nofield" is dropped,
        // so the map has one entry, whose value is the display name that was set.
        Map<String, String> names = ProgrameBatchUtils.getPropertiesName(row.getDataEntityType().getProperties(),
            new HashSet<>(Arrays.asList("fixscrap", "nofield")));

        assertEquals(1, names.size());
        assertEquals("固定损耗", names.get("fixscrap"));
    }

    @Test
    void ladderRowsReplaceTheTargetRowsFieldByField() {
        DynamicObject bom = record("pdm_mftbom");
        DynamicObject entry = row(bom, "entry");
        // The source ladder rows also carry a note, which lets the test show which fields are
        // copied.
        row(entry, "qtyentry", "qtyentrybatchstartqty", BigDecimal.ZERO, "qtyentrybatchendqty", new BigDecimal(100), "note", "a");
        row(entry, "qtyentry", "qtyentrybatchstartqty", new BigDecimal(100), "qtyentrybatchendqty", new BigDecimal(500), "note", "b");
        DynamicObject target = row(record("fmm_programe"), "groupentity");
        // The target starts with one row covering 7 to 8. After the copy it has exactly two rows,
        // so that row is replaced rather than kept next to the copies.
        row(target, "qtyentry", "qtyentrybatchstartqty", new BigDecimal(7), "qtyentrybatchendqty", new BigDecimal(8));
        DynamicObjectCollection source = load("pdm_mftbom", save(bom).getPkValue()).getDynamicObjectCollection("entry").get(0)
            .getDynamicObjectCollection("qtyentry");

        ProgrameBatchUtils.addQtyEntry(target.getDynamicObjectCollection("qtyentry"), source);

        DynamicObjectCollection copied = target.getDynamicObjectCollection("qtyentry");
        assertEquals(2, copied.size());
        assertEquals(new BigDecimal(500), copied.get(1).getBigDecimal("qtyentrybatchendqty"));
        // The copied row has the source's end quantity of 500, but its note is null, so only
        // matching fields are carried over.
        assertNull(copied.get(1).get("note"));
    }

    @Test
    void auxiliaryPropertiesCompareByTheirValueMaps() {
        DynamicObject red = save("bd_flexauxprop", "value", "{\"f1\":\"1\",\"f2\":\"red\"}");
        // Same keys and values in a different order. Comparing with red must give true, so the
        // values are compared as maps, not as text.
        DynamicObject same = save("bd_flexauxprop", "value", "{\"f2\":\"red\",\"f1\":\"1\"}");
        DynamicObject blue = save("bd_flexauxprop", "value", "{\"f1\":\"1\",\"f2\":\"blue\"}");

        assertTrue(ProgrameBatchUtils.compareAuxty(load("bd_flexauxprop", red.getPkValue()), load("bd_flexauxprop", same.getPkValue())));
        // The two values differ only in f2, which is enough to make them unequal.
        assertFalse(ProgrameBatchUtils.compareAuxty(red, blue));
    }

    @Test
    void auxiliaryPropertyTextNamesKeysAndAssistantValues() {
        save("bd_auxproperty", "flexfield", "f1", "name", "尺码");
        DynamicObject large = save("bos_assistantdata_detail", "name", "L");
        // f1 maps to an assistant data record's id, and f2 has no auxiliary property defined. The
        // entries "broken" and "f3" have no value.
        DynamicObject aux = save("bd_flexauxprop", "value", "{\"f1\":\"" + large.getPkValue() + "\",\"broken\",\"f2\":\"red\",\"f3\"}");

        // f1 is shown by its property name and the assistant record's name L. f2 has no property,
        // so it keeps its raw key and value. The entries without a value do not appear, and the
        // parts are joined with "; ".
        assertEquals("尺码:L; f2:red", ProgrameBatchUtils.getAuxPropStr(load("bd_flexauxprop", aux.getPkValue())));
    }

    @Test
    void columnPrecisionFollowsTheUnitOfTheRow() {
        DynamicObject programe = record("fmm_programe");
        row(programe, "groupentity", "entryunit", save("bd_measureunits", "precision", 3));
        row(programe, "entryentity", "probaseunit", save("bd_measureunits", "precision", 4));
        DynamicObject loaded = load("fmm_programe", save(programe).getPkValue());
        DynamicObject group = loaded.getDynamicObjectCollection("groupentity").get(0);

        // In kind E, fixscrap takes the precision of the group row's entryunit, which is 3.
        assertEquals(3, ProgrameBatchUtils.getExtInfo("E", group, "fixscrap"));
        // scraprate gives 4 even though the row's unit has precision 3, so this field does not
        // follow the unit.
        assertEquals(4, ProgrameBatchUtils.getExtInfo("E", group, "scraprate"));
        // In kind A, probaseqty takes the precision of the process row's probaseunit, which is 4.
        // An unknown kind such as Z gives an empty string.
        assertEquals(4, ProgrameBatchUtils.getExtInfo("A", loaded.getDynamicObjectCollection("entryentity").get(0), "probaseqty"));
        assertEquals("", ProgrameBatchUtils.getExtInfo("Z", group, "fixscrap"));
    }
}
