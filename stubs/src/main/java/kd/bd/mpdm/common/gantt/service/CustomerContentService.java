/*
 * Stand-in for the sibling module: the service the Gantt build asks for the text of a custom
 * column, once per row, with the same build context for all rows of one build.
 */
package kd.bd.mpdm.common.gantt.service;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bos.dataentity.entity.DynamicObject;

public interface CustomerContentService {

    String getCustomerValue(GanttBuildContext context, DynamicObject dyn, String crossObj, String crossType);
}
