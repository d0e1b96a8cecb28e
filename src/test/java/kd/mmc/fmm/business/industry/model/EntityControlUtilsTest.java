/*
 * Exercises EntityControlUtils against form metadata and data models. The first test hides every
 * control of fmm_bomsyncfieldconfig and then collects one field together with the chain of
 * containers above it. The other two tests push configured default values through setDefaultValue
 * and read them back as text with getValue. Those values go into header fields, a multi-basedata
 * field, entry fields and entry-prefixed tags of a second form.
 */
package kd.mmc.fmm.business.industry.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.metadata.form.ControlAp;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;
import kd.industry.model.bean.BaseDataConfig;
import testsupport.StoreTest;

class EntityControlUtilsTest extends StoreTest {

    @Test
    void aFormShowsOnlyItsRootUntilAFieldAndItsContainersAreFound() {
        List<ControlAp<?>> controls = EntityControlUtils.getControlApByEntityId("fmm_bomsyncfieldconfig");
        PlainView view = new PlainView(new PlainModel("fmm_bomsyncfieldconfig"));

        // Every control of the form is hidden first, so any visible state that remains later must
        // come from an explicit call.
        EntityControlUtils.setAllContrlVisbleFalse(view, "fmm_bomsyncfieldconfig", controls);
        Set<String> shown = new TreeSet<>();
        EntityControlUtils.findParentContrl(controls, EntityControlUtils.findContrl(controls, "BomField"), shown);

        // The form root never receives a visible state (null), while the header panel and the
        // issync field are set to hidden.
        assertEquals("null false false", view.getVisible("fmm_bomsyncfieldconfig") + " " + view.getVisible("headpanel")
            + " " + view.getVisible("issync"));
        // The lookup by "BomField" finds key bomfield. findParentContrl then adds its entry, its
        // entry panel and the form root, and the TreeSet sorts the keys.
        assertEquals("[bomfield, entryentity, entrypanel, fmm_bomsyncfieldconfig]", shown.toString());
    }

    @Test
    void defaultsOfEveryFieldKindGoInAndComeBackInTheirTextForm() {
        String org = save("bos_org", "number", "O1").getPkValue().toString();
        // The ids of the two multi-basedata values are joined with ";", and getValue is expected
        // to return them in that same form.
        String types = save("pdm_bomtype", "number", "T1").getPkValue() + ";" + save("pdm_bomtype", "number", "T2").getPkValue();
        PlainModel model = new PlainModel("fmm_bomsyncfieldconfig");
        model.createNewEntryRow("entryentity");
        // A tag with a dot addresses an entry field as entry key and field key. A tag without a
        // dot addresses a header field.
        String[][] configs = {{"createorg", org}, {"excludebomtype", types}, {"businesstype", "bd_materialmftinfo"},
            {"enable", "true"}, {"number", "CFG-1"}, {"entryentity.bomfield", "entryissuemode"}};
        List<String> values = new ArrayList<>();
        for (String[] config : configs) {
            BaseDataConfig field = new BaseDataConfig();
            field.setFieldtag(config[0]);
            field.setDefaultvalue_tag(config[1]);
            field.setDefaultvalue(config[1]);
            EntityControlUtils.setDefaultValue(model, field);
            values.add(EntityControlUtils.getValue(model, config[0]));
        }

        assertEquals("[" + org + ", " + types + ", bd_materialmftinfo, true, CFG-1, entryissuemode]", values.toString());
        // The second id in the ";" list becomes the second excludebomtype row, which points at T2.
        assertEquals("T2", model.getDataEntity().getDynamicObjectCollection("excludebomtype").get(1)
            .getDynamicObject("fbasedataid").getString("number"));
        // The text "true" is stored as a Boolean, not as a string.
        assertEquals(Boolean.TRUE, model.getValue("enable"));
    }

    @Test
    void entryFieldsAreFoundThroughTheMainType() {
        String unit = save("bd_measureunits", "number", "PCS").getPkValue().toString();
        PlainModel model = new PlainModel("pdm_mftbom");
        model.createNewEntryRow("entry");
        List<String> values = new ArrayList<>();
        for (String[] config : new String[][] {{"entry.entryunit", unit}, {"entry.entrytype", "B"}}) {
            BaseDataConfig field = new BaseDataConfig();
            field.setFieldtag(config[0]);
            field.setDefaultvalue_tag(config[1]);
            // defaultvalue here is "plain" while defaultvalue_tag holds the real id or text. The
            // values read back match defaultvalue_tag.
            field.setDefaultvalue("plain");
            EntityControlUtils.setDefaultValue(model, field);
            values.add(EntityControlUtils.getValue(model, config[0]));
        }

        assertEquals("[" + unit + ", B]", values.toString());
        // The unit id given as text resolves to the saved PCS record on entry row 0.
        assertEquals("PCS", model.getEntryRowEntity("entry", 0).getDynamicObject("entryunit").getString("number"));
    }
}
