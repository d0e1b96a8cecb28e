/*
 * Checks that FirstLevelDataInitFunction maps a source row of id and materialentryid onto the full
 * tree-row layout for a root node. It reads the requested quantity from the "qty" query parameter
 * even when that parameter arrives as the string "10".
 */
package kd.mmc.fmm.business.programe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.RowMeta;
import testsupport.StoreTest;

class FirstLevelDataInitFunctionTest extends StoreTest {

    @Test
    void rootRowsTakeTheRequestedQtyTheirEntryIdAsPathAndABatchOfTheirId() {
        RowMeta rowMeta = rowMeta("id", "materialentryid", "nodeid", "pid", "level", "longnumber", "batch", "unitqty",
            "standardqty");
        Map<String, Object> params = new HashMap<>();
        params.put("qty", "10");
        FirstLevelDataInitFunction function = new FirstLevelDataInitFunction(0, 1, rowMeta, new TreeQueryContext("t", params));

        // The input is id 10 and material entry 555; the entry id becomes the path, the level is 1
        // and unitqty is 1, so standardqty is 1 × 10 = 10.
        Object[] row = function.map(new Object[] {10L, 555L});

        assertEquals(new BigDecimal("10"), row[rowMeta.getFieldIndex("standardqty")]);
        assertEquals(BigDecimal.ONE, row[rowMeta.getFieldIndex("unitqty")]);
        assertEquals("555", row[rowMeta.getFieldIndex("longnumber")]);
        assertEquals(2, row[rowMeta.getFieldIndex("batch")]);
        assertEquals(1, row[rowMeta.getFieldIndex("level")]);
    }
}
