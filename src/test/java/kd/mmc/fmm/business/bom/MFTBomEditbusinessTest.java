/*
 * Drives the static helpers of MFTBomEditbusiness on a pdm_mftbom PlainModel, with a PlainView
 * over it where a view is needed. Each case then reads back the values and the visible, enable and
 * must-input states the helpers set. The cases cover filling header and entry defaults from a
 * material's manufacturing info or a feature type, and laying out fields for a BOM type. They also
 * cover making auxiliary properties and versions required, and entry upkeep: hasbom and
 * hasconfigrule flags and the removal of co-product rows without a material. Records are built
 * first with StoreTest's save and record helpers.
 */
package kd.mmc.fmm.business.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;
import testsupport.StoreTest;

class MFTBomEditbusinessTest extends StoreTest {

    @Test
    void theHeaderMaterialTakesTheOrgsManufacturingInfo() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject mat = save("bd_material", "number", "M1", "baseunit", save("bd_measureunits", "number", "PCS"));
        // O2 also has manufacturing info for M1, yet O1's is expected, so the info is chosen by
        // the org passed in.
        mftInfo(save("bos_org", "number", "O2"), mat, "10030");
        DynamicObject mft = mftInfo(org, mat, "10030");
        PlainModel model = new PlainModel("pdm_mftbom");

        MFTBomEditbusiness.setMaterialInfoByMaterial(model, org, mat);

        assertEquals(mft.getPkValue(), ((DynamicObject) model.getValue("material")).getPkValue());
        // The unit is taken from the material's baseunit.
        assertEquals("PCS", ((DynamicObject) model.getValue("unit")).getString("number"));
    }

    @Test
    void anEntryMaterialOrFeatureTypeFillsTheRowDefaults() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject unit = save("bd_measureunits", "number", "PCS");
        DynamicObject mat = save("bd_material", "number", "M1", "baseunit", unit, "configproperties", "3");
        DynamicObject mft = mftInfo(org, mat, "10020");
        PlainModel model = new PlainModel("pdm_mftbom");
        model.createNewEntryRow("entry");
        // Row 0's opt is set true here and expected false afterwards, so a material change resets
        // it.
        model.setValue("opt", true, 0);
        model.createNewEntryRow("entry");

        // The ChangeData carries the material as the new value for row 0. Row 1 takes its defaults
        // from a feature type instead.
        MFTBomEditbusiness.setEntryMaterialInfoByMaterial(model, org, new ChangeData(null, mat), 0, new PlainView(model));
        MFTBomEditbusiness.setDefaultValueByFeatureType(model,
            new ChangeData(null, save("pdm_featuretype", "basicunit", unit)), 1);

        DynamicObject row = model.getEntryRowEntity("entry", 0);
        // Expected in order: unit PCS from baseunit, jump level true, backflush A, issue mode
        // 11010, configproperties 3 copied from the material, opt false, material attribute 10020,
        // and the org's manufacturing info as entrymaterial.
        assertEquals("PCS true A 11010 3 false 10020 " + mft.getPkValue(), row.getDynamicObject("entryunit").getString("number")
            + " " + row.get("entryisjumplevel") + " " + row.get("entryisbackflush") + " " + row.get("entryissuemode") + " "
            + row.get("configproperties") + " " + row.get("opt") + " " + row.get("entrymaterialattr") + " "
            + row.getDynamicObject("entrymaterial").getPkValue());
        assertEquals(unit.getPkValue(), model.getEntryRowEntity("entry", 1).getDynamicObject("entryunit").getPkValue());
        // The feature-type row also gets issue mode 11010.
        assertEquals("11010", model.getValue("entryissuemode", 1));
    }

    @Test
    void aTransactionalTypeLaysOutTheMaterialIdFieldsAndLocksTheEntryType() {
        // One day after the epoch, a fixed time to compare entryvaliddate with.
        Date sure = new Date(86400000L);
        DynamicObject type = save("pdm_bomtype", "purpose", "B", "configtype", "A", "validatetimetype", "B",
            "suretime", sure, "issurereplace", true);
        PlainModel model = new PlainModel("pdm_mftbom");
        PlainView view = new PlainView(model);
        model.setValue("type", type);
        model.setValue("configuredcode", save("pdm_configuredcode", "number", "C1"));
        model.createNewEntryRow("entry");
        model.setValue("entrytype", "B", 0);
        model.setValue("entrymaterialid", save("bd_material", "number", "M1"), 0);

        MFTBomEditbusiness.matOrMatId(type, view);
        MFTBomEditbusiness.isEntryMatInfoEnable(type, view, model, true);
        MFTBomEditbusiness.setEntryType(type, view, model);
        MFTBomEditbusiness.setValidateTime(type, model, 0);
        MFTBomEditbusiness.showConfigCode(view, model);
        MFTBomEditbusiness.setReplacenoEnable(type, view);

        // For this type the header uses materialid, shown and required, in place of material.
        assertEquals("false true true false", view.getVisible("material") + " " + view.getVisible("materialid") + " "
            + view.getMustInput("materialid", -1) + " " + view.getMustInput("material", -1));
        // Entry materialid is shown but locked for row 0, and featuretype is hidden.
        assertEquals("true false false", view.getVisible("entrymaterialid") + " " + view.getVisible("featuretype") + " "
            + view.getEnable("entrymaterialid", 0));
        // The entry materialid set earlier is cleared.
        assertNull(model.getValue("entrymaterialid", 0));
        // Entry type B is reset to A and locked.
        assertEquals("A false", model.getValue("entrytype", 0) + " " + view.getEnable("entrytype", 0));
        // With validatetimetype B, the row's valid date is the type's suretime.
        assertEquals(sure, model.getValue("entryvaliddate", 0));
        // The configured code set earlier is cleared by showConfigCode for this type.
        assertNull(model.getValue("configuredcode"));
        // With issurereplace on the type, replacenonum is enabled.
        assertEquals(Boolean.TRUE, view.getEnable("replacenonum", -1));
    }

    @Test
    void theAuxiliaryPropertyIsRequiredWhenThePlanningAuxPropertyIsOn() {
        DynamicObject org = save("bos_org", "number", "O1");
        // M1 uses auxiliary properties, and one of its two entries affects planning. M2 does not
        // use them.
        DynamicObject auxMat = record("bd_material", "number", "M1", "isuseauxpty", true);
        auxMat.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectplan", false);
        auxMat.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectplan", true);
        SaveServiceHelper.save(new DynamicObject[] {auxMat});
        DynamicObject plainMat = save("bd_material", "number", "M2", "isuseauxpty", false);
        PlainModel model = new PlainModel("pdm_mftbom");
        PlainView view = new PlainView(model);
        model.setValue("createorg", org);
        for (DynamicObject mat : new DynamicObject[] {auxMat, plainMat}) {
            int row = model.createNewEntryRow("entry");
            // Both manufacturing infos have isbompauxattmust on, so the difference between the
            // rows comes from the material alone.
            model.setValue("entrymaterial", save("bd_materialmftinfo", "masterid", mat, "createorg", org, "isbompauxattmust", true), row);
            model.setValue("entryauxproperty", save("bd_auxproperty", "number", "X"), row);
        }

        MFTBomEditbusiness.setEntryColAuxpMustImput(view, model, "entry", save("pdm_bomtype", "purpose", "A"),
            "entrymaterial", "entryauxproperty");

        // Row 0 becomes required and enabled.
        assertEquals("true true", view.getMustInput("entryauxproperty", 0) + " " + view.getEnable("entryauxproperty", 0));
        // Row 1 becomes optional and disabled, and its auxiliary property is cleared.
        assertEquals("false false null", view.getMustInput("entryauxproperty", 1) + " "
            + view.getEnable("entryauxproperty", 1) + " " + model.getValue("entryauxproperty", 1));
        // isAuxpMustInput also holds for a type with purpose C.
        assertTrue(MFTBomEditbusiness.isAuxpMustInput(auxMat, save("pdm_bomtype", "purpose", "C"), org));
    }

    @Test
    void theVersionIsRequiredWhenTheTypeOrTheMaterialUsesVersions() {
        DynamicObject versioned = save("pdm_bomtype", "isversion", true);
        DynamicObject unversioned = save("pdm_bomtype", "isversion", false);
        DynamicObject plainMat = save("bd_material", "isenablematerialversion", false);
        DynamicObject versionMat = save("bd_material", "isenablematerialversion", true);
        PlainView view = new PlainView(new PlainModel("pdm_mftbom"));

        // When the material has no versions, both the return value and the version must-input
        // state follow the type.
        assertTrue(MFTBomEditbusiness.setBOMVersionMustInput(view, plainMat, versioned));
        assertEquals(Boolean.TRUE, view.getMustInput("version", -1));
        assertFalse(MFTBomEditbusiness.setBOMVersionMustInput(view, plainMat, unversioned));
        assertEquals(Boolean.FALSE, view.getMustInput("version", -1));
        DynamicObject mft = save("bd_materialmftinfo", "masterid", versionMat);
        // With the last argument true, a versioned material makes the entry version required even
        // under an unversioned type. An unversioned material under a versioned type does not.
        assertTrue(MFTBomEditbusiness.isEntryMaterialVersion(mft, unversioned, true));
        assertFalse(MFTBomEditbusiness.isEntryMaterialVersion(save("bd_materialmftinfo", "masterid", plainMat), versioned, true));
        // The material loaded with only number selected still reports versions enabled.
        assertTrue(MFTBomEditbusiness.isEnableMaterialVersion(BusinessDataServiceHelper.loadSingle(versionMat.getPkValue(),
            "bd_material", "number")));
    }

    @Test
    void entryMaintenanceMarksRowsWithABomAndDropsEmptyCoProducts() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject withBom = save("bd_material", "number", "M1");
        DynamicObject withoutBom = save("bd_material", "number", "M2");
        // M1 has an enabled BOM with status C in the org, while M2's has status A, so only row 0
        // gets hasbom.
        save("pdm_mftbom", "createorg", org, "materialid", withBom, "enable", "1", "status", "C");
        save("pdm_mftbom", "createorg", org, "materialid", withoutBom, "enable", "1", "status", "A");
        PlainModel model = new PlainModel("pdm_mftbom");
        model.setValue("createorg", org);
        for (DynamicObject mat : new DynamicObject[] {withBom, withoutBom}) {
            model.setValue("entrymaterialid", mat, model.createNewEntryRow("entry"));
        }
        // Row 1 has a sub-entry with a rule number. Row 2's sub-entry is empty, so
        // checkHasEntryConfigRule is false for that row.
        model.getEntryRowEntity("entry", 1).getDynamicObjectCollection("subentryentity").addNew().set("chararuleno", "R1");
        model.getEntryRowEntity("entry", model.createNewEntryRow("entry")).getDynamicObjectCollection("subentryentity").addNew();
        // Three co-product rows are added and only row 1 gets a material; that row alone is
        // expected to remain.
        for (String copType : new String[] {"10740", "10730", "10730"}) {
            model.setValue("copentrytype", copType, model.createNewEntryRow("copentry"));
        }
        model.setValue("copentrymaterialid", withoutBom, 1);

        MFTBomEditbusiness.setHasEntryBom(model);
        MFTBomEditbusiness.setHasEntryConfigRule(model);
        MFTBomEditbusiness.DeleteCOPENTRY(model);

        assertEquals("true false", model.getValue("hasbom", 0) + " " + model.getValue("hasbom", 1));
        assertEquals("false true", model.getValue("hasconfigrule", 0) + " " + model.getValue("hasconfigrule", 1));
        assertTrue(MFTBomEditbusiness.checkHasEntryConfigRule(model, 1));
        assertFalse(MFTBomEditbusiness.checkHasEntryConfigRule(model, 2));
        assertEquals(1, model.getEntryEntity("copentry").size());
        assertEquals(withoutBom.getPkValue(), model.getEntryRowEntity("copentry", 0).getDynamicObject("copentrymaterialid").getPkValue());
    }

    private static DynamicObject mftInfo(DynamicObject org, DynamicObject mat, String attr) {
        return save("bd_materialmftinfo", "createorg", org, "masterid", mat, "status", "C", "enable", "1",
            "materialattr", attr);
    }
}
