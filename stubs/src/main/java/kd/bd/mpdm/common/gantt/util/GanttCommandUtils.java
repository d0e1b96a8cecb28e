/*
 * Stand-in for the sibling module: helpers of the Gantt commands. A row's resource is the nearest
 * row, itself or above it, whose entity is not a task entity of the page; a bar's time is valid
 * when it has a start and an end and does not end before it starts.
 */
package kd.bd.mpdm.common.gantt.util;

import java.util.Arrays;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class GanttCommandUtils {

    public static String getBillNo(DynamicObject bill) {
        return bill.getString("number");
    }

    public static String getBillName(DynamicObject bill) {
        return bill.getString("name");
    }

    /** The select list of a group row's record. */
    public static String getQueryField(String entityNumber) {
        return "id,number,name";
    }

    public static String getFirstResourceId(List<GanttRowDataModel> dataList, String taskEntityIds, String objId) {
        List<String> taskEntities = Arrays.asList(taskEntityIds == null ? new String[0] : taskEntityIds.split(","));
        String id = objId;
        while (true) {
            GanttRowDataModel row = find(dataList, id);
            if (row == null || !taskEntities.contains(row.getEntityFlag())) {
                return id;
            }
            id = row.getParentObjId();
        }
    }

    /** A message when the bar's time is not valid, else "". */
    public static String verifyTime(GanttCommandContext ctx, Long startTime, Long endTime) {
        if (startTime == null || endTime == null || startTime > endTime) {
            return ResManager.loadKDString("开始时间不能晚于结束时间。", "GanttCommandUtils_0", "bd-mpdm-common");
        }
        return "";
    }

    private static GanttRowDataModel find(List<GanttRowDataModel> dataList, String objId) {
        for (GanttRowDataModel row : dataList) {
            if (objId != null && objId.equals(row.getObjId())) {
                return row;
            }
        }
        return null;
    }
}
