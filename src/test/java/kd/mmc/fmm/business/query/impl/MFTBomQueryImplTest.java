/*
 * Checks that loading a pdm_mftbom record by its primary key through MFTBomQueryImpl returns only
 * part of it: the name header field and the processentry rows come back, while yieldrate, though
 * saved, is absent.
 */
package kd.mmc.fmm.business.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class MFTBomQueryImplTest extends StoreTest {

    @Test
    void aBomIsLoadedWithTheListedHeaderFieldsAndProcessRowsOnly() {
        DynamicObject bom = record("pdm_mftbom", "number", "B1", "name", "Main", "yieldrate", 90);
        row(bom, "processentry", "operationno", "10");
        save(bom);

        DynamicObject found = new MFTBomQueryImpl().getDataCacheByID(bom.getPkValue());

        assertEquals("Main", found.getString("name"));
        assertEquals("10", found.getDynamicObjectCollection("processentry").get(0).getString("operationno"));
        // yieldrate was saved as 90, so this shows the property is left out of the loaded object,
        // not merely left empty.
        assertFalse(found.containsProperty("yieldrate"));
    }
}
