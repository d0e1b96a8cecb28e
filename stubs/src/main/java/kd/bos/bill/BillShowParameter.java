/*
 * Stand-in for the host platform: the show parameter of a bill form (the record's pk and status
 * are those of BaseShowParameter).
 */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    private static final long serialVersionUID = 1L;
}
