/*
 * Checks OutputRatioReduceFunction on a group of rows that share an id. The main row, which has no
 * prodtype, divides its numerator by outputratio. Each co-product row multiplies its numerator by
 * its own entryoutputratio over outputratio, and the scaled results carry ten decimal places.
 */
package kd.mmc.fmm.business.programe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.StoreTest;

class OutputRatioReduceFunctionTest extends StoreTest {
    private final OutputRatioReduceFunction function = new OutputRatioReduceFunction(
        rowMeta("id", "prodtype", "qtynumerator", "outputratio", "entryoutputratio"));

    private List<Object> numerators(Object[]... rows) {
        List<Object> numerators = new ArrayList<>();
        function.reduce(Arrays.asList(rows).iterator(), values -> numerators.add(values[2]));
        return numerators;
    }

    @Test
    void mainNumeratorsScaleByTheTotalRatioCoProductsTakeTheirShareAndRowsWithoutARatioPassUnchanged() {
        BigDecimal prorate = new BigDecimal("0.6");

        // Main: 2 / 0.6 = 3.3333333333; A: 1 × 0.3 / 0.6 = 0.5000000000; B: 1 × 0.1 / 0.6 =
        // 0.1666666667, with the last digit rounded up.
        List<Object> numerators = numerators(new Object[] {1L, null, new BigDecimal(2), prorate, null},
            new Object[] {1L, "A", BigDecimal.ONE, prorate, new BigDecimal("0.3")},
            new Object[] {1L, "B", BigDecimal.ONE, prorate, new BigDecimal("0.1")});

        assertEquals(Arrays.asList(new BigDecimal("3.3333333333"), new BigDecimal("0.5000000000"), new BigDecimal("0.1666666667")),
            numerators);
        // When outputratio is null, both numerators leave the function unchanged.
        assertEquals(Arrays.asList(new BigDecimal(2), BigDecimal.ONE),
            numerators(new Object[] {2L, null, new BigDecimal(2), null, null}, new Object[] {2L, "A", BigDecimal.ONE, null, null}));
    }
}
