/*
 * Stand-in for the host platform: the outcome of a push for one source record; the fail message is
 * empty when it made its target.
 */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private String failMessage = "";

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
