// Host platform stand-in: a bill's editing status.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT, VIEW
}
