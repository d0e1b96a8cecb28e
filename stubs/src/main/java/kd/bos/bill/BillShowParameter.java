/*
 * Stand-in for the host platform: the show parameter of a bill form; hasRight marks the rights as
 * already checked (the stand-in checks none, so it is not kept).
 */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    private static final long serialVersionUID = 1L;

    public void setHasRight(boolean hasRight) {
    }
}
