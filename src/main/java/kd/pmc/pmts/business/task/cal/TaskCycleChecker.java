/*
 * Finds a directed cycle among the task nodes reachable from a root, using a depth-first search
 * over getChildnodes. detectCycle creates the visiting set, the visited set and the result list,
 * then calls hasCycle. hasCycle recurses while the path stack mirrors the recursion. detectCycle
 * then trims the recorded path down to the cycle itself.
 */
package kd.pmc.pmts.business.task.cal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import kd.pmc.pmts.common.model.TaskNode;

/**
 *
 * 检查任务节点形成的有向图是否有环
 *
 */
public class TaskCycleChecker {

    /**
     * Cleared by detectCycle at the start of each call. When a cycle is found, hasCycle returns
     * without popping, so the stack still holds the path from the root to the repeated node.
     */
    private Stack<TaskNode> path = new Stack<>();

    /**
     *
     * @param node 当前节点
     * @param visiting 正在被遍历的节点
     * @param visited 已经被遍历过的节点
     * @param cycle 发现环时存入当前遍历路径
     * @return true 有环
     * false 无环
     */
    private boolean hasCycle(TaskNode node, Set<TaskNode> visiting, Set<TaskNode> visited, List<TaskNode> cycle) {
        path.push(node);

        if (visiting.contains(node)) {
            //visiting被遍历到的节点说明closed path发现环，环的起点是当前节点
            cycle.addAll(path);
            return true;
        }

        if (visited.contains(node)) {
            //遍历过不重复遍历
            path.pop();
            return false;
        }

        visiting.add(node);

        for (TaskNode child : node.getChildnodes()) {
            //visiting中保存当前路径上的节点，递归遍历子节点
            if (hasCycle(child, visiting, visited, cycle)) {
                return true;
            }
        }

        //遍历完子节点后先从visiting中删除，再加入visited
        visiting.remove(node);

        visited.add(node);

        path.pop();
        return false;
    }

    /**
     * 检查给定的有向图是否有环
     *
     * @param root 给定的有向图的根节点
     * @return 环上的节点，无环时返回空列表
     */
    public List<TaskNode> detectCycle(TaskNode root) {

        Set<TaskNode> visiting = new HashSet<>();

        Set<TaskNode> visited = new HashSet<>();

        List<TaskNode> cycle = new ArrayList<>();

        path.clear();

        boolean hasCycle = hasCycle(root, visiting, visited, cycle);

        if (hasCycle) {
            //有环
            //从下标大的一端查找在visiting中的节点，即环的入口
            TaskNode entry = null;

            for (int i = cycle.size() - 1; i >= 0; i--) {
                //例如 A -> B -> C -> D -> B，截去入口之前的节点后得到环[B,C,D,B]
                if (visiting.contains(cycle.get(i))) {
                    entry = cycle.get(i);
                    break;
                }
            }
            // The last element is always the repeated node, so entry is that node and indexOf
            // gives its first position. For [A,B,C,D,B] the index is 1, and clearing [0,1) leaves
            // the cycle.
            int index = cycle.indexOf(entry);
            cycle.subList(0, index).clear();
            return cycle;
        }
        cycle.clear();
        return cycle;

    }
}
