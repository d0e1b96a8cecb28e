/*
 * Stand-in for the host platform: the question an operation stops to ask the user, as text.
 */
package kd.bos.entity.operate.result;

public class InteractionContext {
    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
