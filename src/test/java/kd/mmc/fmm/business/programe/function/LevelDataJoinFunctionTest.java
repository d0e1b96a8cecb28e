/*
 * Checks that LevelDataJoinFunction joins a child formula row onto its parent tree row. Quantities
 * multiply down the levels, and the longnumber path gains the child's entry id after an
 * underscore. A child whose entry id is already a segment of the parent's path is rejected as a
 * cycle.
 */
package kd.mmc.fmm.business.programe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import testsupport.StoreTest;

class LevelDataJoinFunctionTest extends StoreTest {
    private final RowMeta rowMeta = rowMeta("id", "number", "materialentryid", "qtynumerator", "qtydenominator", "nodeid",
        "pid", "level", "longnumber", "batch", "unitqty", "standardqty");
    private final LevelDataJoinFunction function = new LevelDataJoinFunction(
        new TreeQueryContext("t", Collections.singletonMap("qty", 10)), 2, rowMeta);

    /**
     * Builds a parent tree row that holds only the given path and a unitqty of 0.5; every other
     * field stays null.
     */
    private Object[] parent(String path) {
        Object[] parent = new Object[rowMeta.getFieldCount()];
        parent[rowMeta.getFieldIndex("longnumber")] = path;
        parent[rowMeta.getFieldIndex("unitqty")] = new BigDecimal("0.5");
        return parent;
    }

    @Test
    void childQuantitiesCompoundOnTheParentsAndThePathGrows() {
        // Child entry 3 at 3/2 under a parent unitqty of 0.5 gives unitqty 0.5 × 3 / 2 = 0.75 and
        // standardqty 0.75 × requested 10 = 7.5.
        Object[] row = function.join(new Object[] {7L, "F2", 3L, new BigDecimal(3), new BigDecimal(2)}, parent("100"));

        // compareTo ignores BigDecimal scale, which equals would not.
        assertEquals(0, new BigDecimal("0.75").compareTo((BigDecimal) row[rowMeta.getFieldIndex("unitqty")]));
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) row[rowMeta.getFieldIndex("standardqty")]));
        assertEquals("100_3", row[rowMeta.getFieldIndex("longnumber")]);
        assertEquals(3, row[rowMeta.getFieldIndex("batch")]);
    }

    @Test
    void anEntryAlreadyOnThePathIsACycleButAPartOfAnotherIdIsNot() {
        Object[] child = {7L, "F2", 1L, BigDecimal.ONE, BigDecimal.ONE};

        // Path "12_1" already holds entry 1 as a whole segment, so the join throws with the
        // formula number F2 in its message; "12" only begins with a 1 and passes.
        KDBizException cycle = assertThrows(KDBizException.class, () -> function.join(child, parent("12_1")));
        assertTrue(cycle.getMessage().contains("F2"));
        assertEquals("12_1", function.join(child, parent("12"))[rowMeta.getFieldIndex("longnumber")]);
    }
}
