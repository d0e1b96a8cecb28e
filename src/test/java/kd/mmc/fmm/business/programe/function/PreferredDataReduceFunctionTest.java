/*
 * Checks how PreferredDataReduceFunction picks which formula's rows to keep within one group. Rows
 * whose proroute equals the line passed to the constructor (9) win. Otherwise the formula with the
 * latest auditdate keeps all its rows, and the named fields auditdate and proentryid are dropped
 * from the output.
 */
package kd.mmc.fmm.business.programe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import testsupport.StoreTest;

class PreferredDataReduceFunctionTest extends StoreTest {
    private final RowMeta rowMeta = rowMeta("id", "material", "version", "proroute", "auditdate", "proentryid");

    private List<Object[]> reduce(PreferredDataReduceFunction function, Object[]... rows) {
        List<Object[]> out = new ArrayList<>();
        function.reduce(Arrays.asList(rows).iterator(), out::add);
        return out;
    }

    @Test
    void belowTheRootTheProductLineIsPreferredElseTheLatestAuditedFormulaWithAllItsRows() {
        PreferredDataReduceFunction function = new PreferredDataReduceFunction(rowMeta, false, null, 9L, false,
            new HashSet<>(Arrays.asList("auditdate", "proentryid")));
        Object[] lineOld = {1L, 5L, null, 9L, new Date(1000L), 0L};
        Object[] otherNew = {2L, 5L, null, 8L, new Date(2000L), 0L};
        Object[] otherNewSecondRow = {2L, 5L, null, 8L, new Date(2000L), 0L};

        List<Object[]> preferred = reduce(function, lineOld, otherNew);
        List<Object[]> latest = reduce(function, new Object[] {3L, 6L, null, 8L, new Date(1000L), 0L}, otherNew, otherNewSecondRow);

        assertEquals(1, preferred.size());
        assertEquals(Arrays.asList(1L, 5L, null, 9L), Arrays.asList(preferred.get(0)));
        assertEquals(Arrays.asList(2L, 2L), Arrays.asList(latest.get(0)[0], latest.get(1)[0]));
        // Six input fields minus the two dropped ones leave four.
        assertEquals(4, function.getResultRowMeta().getFieldCount());
    }
}
