/*
 * Checks that ProcessDataJoinFunction joins a tree row (processentryid, unitqty) with a process
 * resource row when a qty of 2 is requested.
 */
package kd.mmc.fmm.business.programe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.RowMeta;
import testsupport.StoreTest;

class ProcessDataJoinFunctionTest extends StoreTest {

    @Test
    void processAndResourceQuantitiesComeFromUnitQtyCoefficientAndResourceQty() {
        RowMeta processRowMeta = rowMeta("processentryid", "probaseqty", "resouce", "basicqty");
        ProcessDataJoinFunction function = new ProcessDataJoinFunction(processRowMeta, rowMeta("processentryid", "unitqty"),
            new TreeQueryContext("t", Collections.singletonMap("qty", 2)));
        // The result row layout comes from the function rather than from either input, because the
        // join adds the quantity columns.
        RowMeta rowMeta = function.getResultRowMeta();

        // Unitqty 1 times probaseqty 3 gives processunitqty 3, and times basicqty 2 gives
        // resourceunitqty 6; each standard quantity is its unit quantity times the requested 2,
        // giving 6 and 12.
        Object[] row = function.join(new Object[] {5L, BigDecimal.ONE}, new Object[] {5L, new BigDecimal(3), 77L, new BigDecimal(2)});

        assertEquals(77L, row[rowMeta.getFieldIndex("resouce")]);
        assertEquals(new BigDecimal(3), row[rowMeta.getFieldIndex("processunitqty")]);
        assertEquals(new BigDecimal(6), row[rowMeta.getFieldIndex("resourceunitqty")]);
        assertEquals(new BigDecimal(6), row[rowMeta.getFieldIndex("processstandardqty")]);
        assertEquals(new BigDecimal(12), row[rowMeta.getFieldIndex("resourcestandardqty")]);
    }
}
