/*
 * Stand-in for the host platform: the status a record's form opens in.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW
}
