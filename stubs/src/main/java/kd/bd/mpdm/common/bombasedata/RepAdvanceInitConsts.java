/*
 * Stand-in for the sibling module: the pk of the preset record of advanced replacement
 * (mpdm_replaceadvanceinit). Its entryentity maps each replacement-row field (repentryfieldnumber)
 * to the main-row field it is taken from (mainentryfieldnumber); when it is enabled, replacement
 * plans work in advanced mode.
 */
package kd.bd.mpdm.common.bombasedata;

public class RepAdvanceInitConsts {

    public static final Long INITID = 1L;
}
