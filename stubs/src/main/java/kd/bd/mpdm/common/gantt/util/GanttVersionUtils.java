/*
 * Stand-in for the sibling module: the number of a new Gantt plan version, from the code rule of
 * the version entity for the version's creating organisation.
 */
package kd.bd.mpdm.common.gantt.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class GanttVersionUtils {

    public static String getVersionNumber(DynamicObject version) {
        return CodeRuleServiceHelper.getNumber(version.getDataEntityType().getName(), version,
            String.valueOf(version.getLong("createorg")));
    }
}
