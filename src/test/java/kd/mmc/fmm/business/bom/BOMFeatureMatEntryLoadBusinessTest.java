/*
 * Checks BOMFeatureMatEntryLoadBusiness on a PlainView over a pdm_mftbom PlainModel.
 * setFeatureEntryVisable shows the featuremattab tab for a BOM type with purpose B and configtype
 * B and hides it for configtype A. showMatEntry refills a row's featurematentry from the
 * pdm_proconfigscheme records that name the row's feature type, keeping those with status C and
 * enable 1. Records are built with StoreTest's save and record helpers.
 */
package kd.mmc.fmm.business.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;
import testsupport.StoreTest;

class BOMFeatureMatEntryLoadBusinessTest extends StoreTest {

    @Test
    void theFeatureTabShowsOnlyForTransactionalConfiguredTypes() {
        PlainView view = new PlainView(new PlainModel("pdm_mftbom"));
        BOMFeatureMatEntryLoadBusiness business = BOMFeatureMatEntryLoadBusiness.getInstance();

        business.setFeatureEntryVisable(view, save("pdm_bomtype", "purpose", "B", "configtype", "B"));
        assertEquals(Boolean.TRUE, view.getVisible("featuremattab"));

        business.setFeatureEntryVisable(view, save("pdm_bomtype", "purpose", "B", "configtype", "A"));
        assertEquals(Boolean.FALSE, view.getVisible("featuremattab"));
        // The view records one update per call, two in all.
        assertEquals(2, view.getUpdated().size());
    }

    @Test
    void theFeatureEntryListsTheMaterialsOfAuditedEnabledSchemes() {
        DynamicObject feature = save("pdm_featuretype", "number", "F1");
        DynamicObject other = save("pdm_featuretype", "number", "F2");
        // M2's scheme has status A and M3's scheme belongs to F2, so only M1 should be listed.
        scheme(feature, save("bd_material", "number", "M1"), "C");
        scheme(feature, save("bd_material", "number", "M2"), "A");
        scheme(other, save("bd_material", "number", "M3"), "C");
        PlainModel model = new PlainModel("pdm_mftbom");
        DynamicObject row = model.getEntryRowEntity("entry", model.createNewEntryRow("entry"));
        row.set("featuretype", feature);
        // A row for F2 is put in first and is expected to be gone afterwards, so showMatEntry
        // replaces the collection's contents and does not append to them.
        row.getDynamicObjectCollection("featurematentry").addNew().set("featuremat", other);

        BOMFeatureMatEntryLoadBusiness.getInstance().showMatEntry(row);

        List<String> materials = new ArrayList<>();
        for (DynamicObject mat : row.getDynamicObjectCollection("featurematentry")) {
            materials.add(mat.getDynamicObject("featuremat").getString("number"));
        }
        assertEquals("[M1]", materials.toString());
    }

    /**
     * Saves an enabled scheme with the given status for the material. Its featureinfo entry points
     * at the feature type.
     */
    private static void scheme(DynamicObject featureType, DynamicObject material, String status) {
        DynamicObject scheme = record("pdm_proconfigscheme", "materielnum", material, "status", status, "enable", "1");
        scheme.getDynamicObjectCollection("featureinfo").addNew().set("featuretype", featureType);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }
}
