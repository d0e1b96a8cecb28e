/*
 * Checks that AddVersionTimeCoGroupFunction, built with an expand time of 10000 ms, adds a
 * versiontimediff column to the left row once for each matching right row. The value is the expand
 * time minus the version's effective time. A row with no version gets Long.MAX_VALUE, and an empty
 * left side emits nothing.
 */
package kd.mmc.fmm.business.programe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import testsupport.StoreTest;

class AddVersionTimeCoGroupFunctionTest extends StoreTest {
    private final RowMeta left = rowMeta("id", "version");
    private final AddVersionTimeCoGroupFunction function = new AddVersionTimeCoGroupFunction(new Date(10000L), left,
        rowMeta("refversionid", "versioneffectivetime"), rowMeta("id", "version", "versiontimediff"));

    /**
     * Runs one co-group call and collects the emitted rows in call order, so indexes 0 and 1
     * follow the order of the right rows.
     */
    private List<Object[]> coGroup(List<Object[]> leftRows, List<Object[]> rightRows) {
        List<Object[]> out = new ArrayList<>();
        function.coGroup(leftRows.iterator(), rightRows.iterator(), out::add);
        return out;
    }

    @Test
    void eachVersionGivesItsDistanceToTheExpandTimeAndNoVersionTheLargest() {
        List<Object[]> versioned = coGroup(Collections.singletonList(new Object[] {1L, 8L}),
            Arrays.asList(new Object[] {8L, new Date(4000L)}, new Object[] {8L, null}));
        List<Object[]> unversioned = coGroup(Collections.singletonList(new Object[] {2L, null}), Collections.emptyList());

        // 10000 - 4000 gives 6000, and the version row with no effective time yields the whole
        // 10000.
        assertEquals(Arrays.asList(6000L, 10000L), Arrays.asList(versioned.get(0)[2], versioned.get(1)[2]));
        assertEquals(Long.MAX_VALUE, unversioned.get(0)[2]);
        assertEquals(0, coGroup(Collections.emptyList(), Collections.singletonList(new Object[] {8L, new Date(0L)})).size());
    }
}
