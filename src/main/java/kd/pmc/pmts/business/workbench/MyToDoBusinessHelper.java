/*
 * Turns a to-do item key into the query filters and the form identifier used to list the current
 * user's records for that item. getQFilterList and getQueryName switch on the same keys and must
 * be changed together. The three task keys share one builder, which adds the responsible-user and
 * status conditions.
 */
package kd.pmc.pmts.business.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * @description: 组装参数
 */
public class MyToDoBusinessHelper {

    /**
     * 获取查询参数
     *
     * @param itemKey 待办项标识
     * @return 查询条件
     */
    public static List<QFilter> getQFilterList(String itemKey) {
        // 根据待办项获取到qfilter
        switch (itemKey) {
            // Every branch reads the current user id from RequestContext at call time. A null
            // itemKey throws NullPointerException from the string switch, and an unknown key
            // returns an empty list.
            case "clue_pending_allocation":
                // 线索待分配
                return createQFilterList(
                        new QFilter("cluemanager.managernumber", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("cluestatus", "=", "2"),
                        new QFilter("billstatus", "in", new String[]{"B", "C"}));
            case "clue_pending_confirmation":
                // 线索待确认
                return createQFilterList(
                        new QFilter("cluemanager.managernumber", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("cluestatus", "in", new String[]{"3", "4"}),
                        new QFilter("billstatus", "in", new String[]{"B", "C"}));
            case "opportunity_pending_proce":
                // 商机待处理
                return createQFilterList(new QFilter("businessmid", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("selfstatus", "not in", new String[]{"7", "8", "9"}),
                        new QFilter("billstatus", "=", "C"));
            // Uses the same user and selfstatus conditions as the previous key. The only
            // difference is the billstatus test, = C there and != C here.
            case "opportunity_pending_revie":
                // 商机待评审
                return createQFilterList(new QFilter("businessmid", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("selfstatus", "not in", new String[]{"7", "8", "9"}),
                        new QFilter("billstatus", "!=", "C"));
            // Compares version with 0L, the same condition the task keys add.
            case "my_wbs":
                // 我的WBS
                return createQFilterList(new QFilter("responspersonsys", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("version", "=", 0L));
            case "task_not_started":
                // 任务未开始
                return createQFilterListWithTaskStatus("5");
            case "task_in_progress":
                // 任务进行中
                return createQFilterListWithTaskStatus("2");
            case "task_completed":
                // 任务已完成
                return createQFilterListWithTaskStatus("4");
            default:
                return new ArrayList<>();
        }
    }

    public static List<QFilter> createQFilterList(QFilter... qFilters) {
        // Copies into a resizable ArrayList because Arrays.asList alone is fixed-size, and
        // createQFilterListWithTaskStatus appends to the result.
        return new ArrayList<>(Arrays.asList(qFilters));
    }

    public static List<QFilter> createQFilterListWithTaskStatus(String taskStatus) {
        List<QFilter> qFilters = createQFilterList(
                new QFilter("executestatus", "=", taskStatus),
                new QFilter("version", "=", 0L)
        );
        // The result holds four filters: execute status, version 0, the current user as
        // responsible person, and status C.
        qFilters.addAll(getMyTaskQFilter());
        return qFilters;
    }


    public static List<QFilter> getMyTaskQFilter() {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("responspersonsys", "=", RequestContext.get().getCurrUserId()));
        qFilters.add(new QFilter("status", "=", "C"));
        return qFilters;
    }

    /**
     * 获取查询的单据标识
     *
     * @param itemKey 待办项标识
     * @return 单据标识
     */
    public static String getQueryName(String itemKey) {
        // 根据待办项获取到单据标识
        switch (itemKey) {
            case "clue_pending_allocation":
            case "clue_pending_confirmation":
                // 线索待分配、 线索待确认
                return "pmps_clueget";

            case "opportunity_pending_proce":
            case "opportunity_pending_revie":
                // 商机待处理、 商机待评审
                return "pmps_bismanage";

            case "my_wbs":
                // 我的WBS
                return "pmts_wbs";
            case "task_not_started":
            case "task_in_progress":
            case "task_completed":
                // 任务未开始 任务进行中 任务已完成
                return "pmts_mytask";
            // Unknown keys return an empty identifier rather than null, matching the empty filter
            // list from getQFilterList.
            default:
                return "";
        }
    }

}
