/*
 * Stand-in for the sibling module: BOM checks. isAuxpMustInput tells whether a material (bd_material
 * in the store) uses auxiliary properties with one of them marked must-input: the material's
 * isuseauxpty flag and a row of its auxptyentry entry with ismustinput set.
 */
package kd.bd.sbd.business.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MFTBomValidateBusiness {

    /** bomEntry and org narrow nothing in the stand-in; a null material gives false. */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bomEntry, DynamicObject org) {
        DynamicObject stored = material == null ? null : BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
        if (stored == null || !stored.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject row : stored.getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("ismustinput")) {
                return true;
            }
        }
        return false;
    }
}
