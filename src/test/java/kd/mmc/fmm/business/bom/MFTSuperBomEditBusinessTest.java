/*
 * Tests the option-control panel of a super BOM editor through MFTSuperBomEditBusiness.
 * showTabPage copies a component row into the *_optctl panel fields, changeOptVal writes panel
 * edits back to that row, and fieldMustInput sets the header's must-input state. The second test
 * checks that a minimum above the maximum is reverted with a tip. Both tests start from the same
 * two-row model built by superBom().
 */
package kd.mmc.fmm.business.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;
import testsupport.StoreTest;

class MFTSuperBomEditBusinessTest extends StoreTest {

    @Test
    void theOptionPanelShowsTheRowAndWritesEditsBack() {
        PlainModel model = superBom();
        PlainView view = new PlainView(model);

        MFTSuperBomEditBusiness.showTabPage(view, model, 0, "tabpage_matchctlentry");
        // Expected panel values for row 0: sequence 1, material M1, opt true and qtyopt false,
        // with maxqtyopt_optctl disabled while quantity options are off.
        assertEquals("1 M1 true false false", model.getValue("entryseq_optctl") + " "
            + ((DynamicObject) model.getValue("entrymaterial_optctl")).getString("number") + " "
            + model.getValue("opt_optctl") + " " + model.getValue("qtyopt_optctl") + " "
            + view.getEnable("maxqtyopt_optctl", -1));
        // Each panel edit is set on the model first and then passed to changeOptVal with old and
        // new values, the same order a form change event would follow.
        model.setValue("qtyopt_optctl", true);
        MFTSuperBomEditBusiness.changeOptVal(view, model, "qtyopt_optctl", 0, new ChangeData(false, true));
        model.setValue("preferopt_optctl", true);
        MFTSuperBomEditBusiness.changeOptVal(view, model, "preferopt_optctl", 0, new ChangeData(false, true));
        MFTSuperBomEditBusiness.fieldMustInput(view, model);

        // Once qtyopt is on, min and max both come out as 2, the row's entryqty, and the minimum
        // field becomes editable.
        assertEquals("2 2 true", model.getValue("minqtyopt_optctl") + " " + model.getValue("maxqtyopt_optctl") + " "
            + view.getEnable("minqtyopt_optctl", -1));
        // Row 0 takes qtyopt and preferopt, and setting preferopt on row 0 clears it on row 1, so
        // only one row stays preferred.
        assertEquals("true true false", model.getValue("qtyopt", 0) + " " + model.getValue("preferopt", 0) + " "
            + model.getValue("preferopt", 1));
        assertEquals("A true", model.getValue("optioncontrol") + " " + view.getMustInput("optioncontrol", -1));
    }

    @Test
    void aMinimumAboveTheMaximumIsRevertedWithATip() {
        PlainModel model = superBom();
        PlainView view = new PlainView(model);
        model.setValue("maxqtyopt_optctl", 3);
        model.setValue("minqtyopt_optctl", 5);

        // The ChangeData carries old value 1 and new value 5. Because 5 is above the maximum of 3,
        // the panel falls back to 1 and row 0 keeps its minqtyopt of 0.
        MFTSuperBomEditBusiness.changeOptVal(view, model, "minqtyopt_optctl", 0, new ChangeData(new BigDecimal(1), new BigDecimal(5)));

        assertEquals("1 0", model.getValue("minqtyopt_optctl") + " " + model.getValue("minqtyopt", 0));
        assertEquals("[组件第1行,选配控制“最小数量”大于“最大数量”]", view.getTipNotifications().toString());
    }

    /** A super BOM of a material configured by options, with a row of quantity 2 and a preferred second row. */
    private static PlainModel superBom() {
        PlainModel model = new PlainModel("pdm_mftbom");
        DynamicObject product = save("bd_material", "number", "P1", "configproperties", "3");
        model.setValue("material", save("bd_materialmftinfo", "masterid", product));
        model.createNewEntryRow("entry");
        model.setValue("entrymaterialid", save("bd_material", "number", "M1", "configproperties", "1"), 0);
        model.setValue("entryqty", new BigDecimal(2), 0);
        model.setValue("opt", true, 0);
        // createNewEntryRow returns the new row's index, so preferopt is set on row 1 rather than
        // row 0.
        model.setValue("preferopt", true, model.createNewEntryRow("entry"));
        return model;
    }
}
