/*
 * Stand-in for the host platform: a control of a form's layout, its key, id and parent's id.
 */
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;
    private final String id;
    private final String parentId;

    public ControlAp(String key, String id, String parentId) {
        this.key = key;
        this.id = id;
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }
}
