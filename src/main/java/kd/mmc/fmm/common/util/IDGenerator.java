/*
 * New globally unique ids, drawn from the platform's id generator.
 */
package kd.mmc.fmm.common.util;

import kd.bos.id.ID;

public class IDGenerator {

    public static long gen() {
        return ID.genLongId();
    }
}
