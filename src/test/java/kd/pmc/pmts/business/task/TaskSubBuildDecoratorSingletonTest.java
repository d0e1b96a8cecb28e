/*
 * Checks that the singleton registry keeps one list of decorator class names per entity key.
 * Registering again for a key replaces that key's list, and a key never registered reads back as
 * null.
 */
package kd.pmc.pmts.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TaskSubBuildDecoratorSingletonTest {

    @Test
    void decoratorClassesAreReadBackPerKeyAndALaterListReplacesTheFirst() {
        TaskSubBuildDecoratorSingleton registry = TaskSubBuildDecoratorSingleton.getSingleInstance();

        registry.registerDecoratorClass("pmts_task", Collections.singletonList("a.B"));
        registry.registerDecoratorClass("pmts_wbs", Collections.singletonList("a.W"));
        registry.registerDecoratorClass("pmts_task", Arrays.asList("a.C", "a.D"));

        // The value is read through a second getSingleInstance call, so both calls share one
        // registry.
        assertEquals(Arrays.asList("a.C", "a.D"), TaskSubBuildDecoratorSingleton.getSingleInstance().getDecoratorClass("pmts_task"));
        assertEquals(Collections.singletonList("a.W"), registry.getDecoratorClass("pmts_wbs"));
        assertNull(registry.getDecoratorClass("pmts_milestone"));
    }
}
