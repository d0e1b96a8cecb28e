/*
 * Stand-in for the sibling module: whether replacement plans work in advanced mode (main and
 * replacement rows related by priority groups). That is so when the preset advanced-replacement
 * record (mpdm_replaceadvanceinit, pk RepAdvanceInitConsts.INITID) is saved and enabled.
 */
package kd.bd.mpdm.common.bombasedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReplaceUpdateBomUtils {

    public static boolean isAdvanceRep() {
        DynamicObject init = BusinessDataServiceHelper.loadSingle(RepAdvanceInitConsts.INITID, "mpdm_replaceadvanceinit", "enable");
        return init != null && init.getBoolean("enable");
    }
}
