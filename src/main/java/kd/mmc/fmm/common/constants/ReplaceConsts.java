/*
 * Constants of item replacement.
 */
package kd.mmc.fmm.common.constants;

public class ReplaceConsts {

    /**
     * 物料替换配置单ID：预置的替代配置（mpdm_bomrepconfig）记录主键
     */
    public static final Long BOMREPCONFIGID = 1L;
}
