/*
 * Stand-in for the host platform: the status a bill form is shown in.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    VIEW
}
