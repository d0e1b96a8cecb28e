/*
 * Propagates planned start and end times forward from a starting task through its successor links
 * (post entries), using the project calendar. forwardCalNonRecursive walks the successors
 * breadth-first. For each successor it gathers every predecessor in nodeMap and picks the one that
 * gives the latest raw start through calculateStartTime. It turns that predecessor's anchor time
 * plus the delay into a calendar date with calculateFirstTime and derives the other bound from
 * plan days. It then checks the calendar range and reschedules any subtasks with calculateSubTime.
 */
package kd.pmc.pmts.business.task.cal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.common.model.ProjectCalInfo;
import kd.pmc.pmts.common.model.TaskNode;
import kd.pmc.pmts.common.model.TaskPostEntry;
import kd.pmc.pmts.common.util.DateCalUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class TaskForwardCalculator {

    /**
     * Only ever added to, so it accumulates across calls on the same instance. The set returned by
     * forwardCalNonRecursive is this field itself.
     */
    Set<TaskNode> nodes = new HashSet<>(2);

    /**
     * 非递归算法
     *
     * @param firstNode 起始任务节点
     * @param nodeMap 全部任务节点
     * @param calInfo 项目日历计算信息
     * @return 计算过的任务节点
     */
    public Set<TaskNode> forwardCalNonRecursive(TaskNode firstNode, Map<Long, TaskNode> nodeMap, ProjectCalInfo calInfo) {
        Queue<TaskNode> queue = new LinkedList<>();
        queue.offer(firstNode);
        // A successor is enqueued each time it is reached, so a task with several predecessors is
        // recomputed each time. The loop ends only when the successor chains from firstNode end
        // without leading back to an earlier task.
        while (!queue.isEmpty()) {
            TaskNode currentNode = queue.poll();
            currentNode.getTaskPostEntries().forEach(taskPostEntry -> {
                // 根据当前后置任务找到所有的前置任务
                TaskNode taskNode = taskPostEntry.getTaskNode();
                // Keys are all nodes in nodeMap that have a post entry pointing at this successor,
                // and each key maps to its first such entry. The whole map is rescanned for every
                // successor visited.
                Map<TaskNode, TaskPostEntry> preNodeMap = nodeMap.entrySet().stream().filter(e -> e.getValue().getTaskPostEntries().stream().map(p -> p.getTaskNode()).collect(Collectors.toList()).contains(taskNode))
                        .collect(Collectors.toMap((e -> e.getValue()), e -> e.getValue().getTaskPostEntries().stream().filter(t -> t.getTaskNode().equals(taskNode)).findFirst().orElse(null)));

                // 最大值计算方法得到starttime和endtime
                long maxStartTime = 0;
                Map.Entry<TaskNode, TaskPostEntry> useEntry = null;
                for (Map.Entry<TaskNode, TaskPostEntry> entry : preNodeMap.entrySet()) {
                    long startTime = calculateStartTime(entry.getKey(), entry.getValue(), taskNode);
                    // The comparison is strict and starts from zero, so a predecessor whose result
                    // is zero or negative never wins. For example, A ending at 100 with relative 1
                    // and delay 10 gives 110. That beats B starting at 50 with relative 3 and no
                    // delay, which gives 50.
                    if (startTime > maxStartTime) {
                        maxStartTime = startTime;
                        useEntry = entry;
                    }
                }
                // With no winning predecessor the task keeps its current times, but it is still
                // recorded and enqueued.
                if (useEntry != null) {

                    Long maxEndTime = 0L;
                    long firstTime = calculateFirstTime(useEntry.getKey(), useEntry.getValue(), calInfo);
                    // For relative 2 and 4 the anchor is the successor's end, and the start is
                    // found by counting plan days back on the project calendar. Otherwise the
                    // anchor is the start and the end is counted forward. A null calendar result
                    // leaves the other bound at its earlier value.
                    if (StringUtils.equals("2", useEntry.getValue().getRelative())
                            || StringUtils.equals("4", useEntry.getValue().getRelative())) {
                        maxEndTime = firstTime;
                        Date date = DateCalUtils.calStartTimeByCalendar(new Date(maxEndTime), taskNode.getPlanDay(), null, calInfo.getCalendarId(), calInfo.getCreateOrgId());
                        if (date != null) maxStartTime = date.getTime();
                    } else {
                        maxStartTime = firstTime;
                        Date date = DateCalUtils.calEndTimeByCalendar(new Date(maxStartTime), taskNode.getPlanDay(), null, calInfo.getCalendarId(), calInfo.getCreateOrgId());
                        if (date != null)
                            maxEndTime = date.getTime();
                    }


                    //  校验开始、完成时间，如果超出日历有效期限，抛出异常
                    if (calInfo.getMinTime() != 0 && (calInfo.getMinTime() > maxStartTime || calInfo.getMaxTime() < maxStartTime)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("操作失败，后置任务“%1$s”的“计划开始时间”“%2$s”超出日历有效期。", "TaskForwardCalculator_0", "mmc-fmm-business", new Object[0]),
                                taskNode.getName(), DateFormatUtils.format(new Date(maxStartTime), "yyyy-MM-dd")));
                    }
                    if (calInfo.getMinTime() != 0 && (calInfo.getMinTime() > maxEndTime || calInfo.getMaxTime() < maxEndTime)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("操作失败，后置任务“%1$s”的“计划完成时间”“%2$s”超出日历有效期。", "TaskForwardCalculator_1", "mmc-fmm-business", new Object[0]),
                                taskNode.getName(), DateFormatUtils.format(new Date(maxEndTime), "yyyy-MM-dd")));
                    }
                    taskNode.setStarttime(maxStartTime);
                    taskNode.setEndtime(maxEndTime);
                    //计算子任务时间
                    calculateSubTime(taskNode, calInfo);

                }
                // 记录计算过的任务节点（去重）
                nodes.add(taskNode);

                queue.offer(taskNode);
            });
        }
        return nodes;

    }

    /**
     * 计算起始时间
     *
     * @param preNode 前置任务节点
     * @param taskPostEntry 后置任务分录
     * @param calInfo 项目日历计算信息
     * @return 起始时间
     */
    private long calculateFirstTime(TaskNode preNode, TaskPostEntry taskPostEntry, ProjectCalInfo calInfo) {
        String relative = taskPostEntry.getRelative();
        // Returns zero when the relation is blank or the predecessor has no start or end yet. In
        // that case no delay or workday adjustment is applied.
        if (StringUtils.isBlank(relative) || preNode.getStarttime() == 0 || preNode.getEndtime() == 0) {
            return 0;
        }
        long firstTime = 0;
        switch (relative) {
            case "1":
                firstTime = preNode.getEndtime();
                break;
            case "2":
                firstTime = preNode.getEndtime();
                break;
            case "3":
                firstTime = preNode.getStarttime();
                break;
            case "4":
                firstTime = preNode.getStarttime();
                break;
            default:
                firstTime = preNode.getEndtime();
                break;
        }
        //延迟时间
        long delayTime = taskPostEntry.getDelaytime();
        //按日历计算延迟，否则直接加上延迟时间
        if (Arrays.asList("1", "2", "4").contains(calInfo.getDelayCalendarType())) {
            long calendarId = calInfo.getCalendarId();
            if (StringUtils.equals(calInfo.getDelayCalendarType(), "1")) calendarId = preNode.getCalendarId();
            else if (StringUtils.equals(calInfo.getDelayCalendarType(), "2"))
                calendarId = taskPostEntry.getTaskNode().getCalendarId();
            Date date = DateCalUtils.calEndTimeByCalendar(new Date(firstTime), taskPostEntry.getDelay(), null, calendarId, calInfo.getCreateOrgId());
            firstTime = date.getTime();
        } else {
            firstTime += delayTime;
        }

        // Whichever calendar counted the delay, the result always goes through
        // judgeAndGetFirstWorkDate on the project calendar.
        Date date = DateCalUtils.judgeAndGetFirstWorkDate(new Date(firstTime), calInfo.getCalendarId(), calInfo.getCreateOrgId());
        return date.getTime();
    }


    //根据任务节点的starttime以及计划计算子任务的时间
    private static void calculateSubTime(TaskNode taskNode, ProjectCalInfo calInfo) {

        if (CollectionUtils.isEmpty(taskNode.getSubTaskList())) {
            return;
        }

        long newplanstartdate = 0;
        long newplanenddate = 0;
        //子任务排程
        List<TaskNode> subList = taskNode.getSubTaskList();
        //记录子任务之间间隔的时间间隔
        Map<Integer, Long> intervalMap = new HashMap<>(subList.size());
        //生成间隔的时间表
        for (int i = 0; i < subList.size() - 1; i++) {
            TaskNode preNode = subList.get(i);
            TaskNode nextNode = subList.get(i + 1);
            // Gaps come from the subtasks' current times and are keyed by the later subtask's
            // index, so list order defines the chain. For example, S1 ending at 10 and S2 starting
            // at 15 store 5 under key 1.
            long intervalTime = nextNode.getStarttime() - preNode.getEndtime();
            intervalMap.put(i + 1, intervalTime);
        }

        for (int i = 0; i < subList.size(); i++) {
            TaskNode subNode = subList.get(i);
            // The first subtask starts at the parent's new start. Each later subtask starts at the
            // previous computed end plus its stored gap, and its end is counted from its plan days
            // on the project calendar.
            if (i == 0) newplanstartdate = taskNode.getStarttime();
            else {
                newplanstartdate = newplanenddate + intervalMap.getOrDefault(i, 0L);
            }
            Date date = DateCalUtils.calEndTimeByCalendar(new Date(newplanstartdate), subNode.getPlanDay(), null, calInfo.getCalendarId(), calInfo.getCreateOrgId());
            newplanenddate = date.getTime();
            subNode.setStarttime(newplanstartdate);
            subNode.setEndtime(newplanenddate);
        }
    }

    /**
     * 计算后置任务的开始时间
     *
     * @param preNode 前置任务节点
     * @param taskPostEntry 后置任务分录
     * @param taskNode 后置任务节点
     * @return 开始时间
     */
    private long calculateStartTime(TaskNode preNode, TaskPostEntry taskPostEntry, TaskNode taskNode) {
        String relative = taskPostEntry.getRelative();
        long delayTime = taskPostEntry.getDelaytime();
        // Works in raw milliseconds and adds getDelaytime directly. Relative 2 and 4 subtract the
        // successor's plan time, so its end falls at the anchor plus the delay.
        if (StringUtils.isBlank(relative) || preNode.getStarttime() == 0 || preNode.getEndtime() == 0) {
            return 0;
        }
        switch (relative) {
            case "1":
                return preNode.getEndtime() + delayTime;
            case "2":
                return preNode.getEndtime() - taskNode.getPlantime() + delayTime;
            case "3":
                return preNode.getStarttime() + delayTime;
            case "4":
                return preNode.getStarttime() - taskNode.getPlantime() + delayTime;
            default:
                return preNode.getEndtime() + delayTime;
        }
    }


}
