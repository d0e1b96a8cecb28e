/*
 * Stand-in for the host platform: runtime metadata read by id (a form's or an entity's).
 */
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String id;
    private final String key;

    protected AbstractMetadata(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
