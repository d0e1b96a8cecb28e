/*
 * Checks that TaskCycleChecker.detectCycle walks child links from a root and returns the first
 * cycle it meets as a path that starts and ends on the same node, without the nodes that lead into
 * it. A graph with no cycle gives an empty result.
 */
package kd.pmc.pmts.business.task.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.pmc.pmts.common.model.TaskNode;

class TaskCycleCheckerTest {

    @Test
    void theCycleIsCutFromThePathAndAnAcyclicGraphGivesNone() {
        TaskNode a = new TaskNode("A");
        TaskNode b = new TaskNode("B");
        TaskNode c = new TaskNode("C");
        TaskNode d = new TaskNode("D");
        a.addChild(b);
        a.addChild(d);
        b.addChild(c);
        c.addChild(d);

        // D is reached both from A directly and by way of C. Reaching a node twice without closing
        // a loop is not a cycle.
        assertTrue(new TaskCycleChecker().detectCycle(a).isEmpty());

        d.addChild(b);
        // The link from D back to B closes B→C→D→B. A, which only leads in, is left out.
        assertEquals("[B, C, D, B]", new TaskCycleChecker().detectCycle(a).toString());
    }

    @Test
    void aSecondCallOnTheSameCheckerGivesOnlyTheCycle() {
        TaskNode a = new TaskNode("A");
        TaskNode b = new TaskNode("B");
        a.addChild(b);
        b.addChild(a);
        TaskCycleChecker checker = new TaskCycleChecker();
        checker.detectCycle(a);

        // A second call made from B reports only the B↔A loop, so the first call's walk does not
        // distort the result.
        assertEquals("[B, A, B]", checker.detectCycle(b).toString());
    }
}
