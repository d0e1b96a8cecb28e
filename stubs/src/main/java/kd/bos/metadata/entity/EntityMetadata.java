/*
 * Stand-in for the host platform: the runtime metadata of an entity, named by its key.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    public EntityMetadata(String id, String key) {
        super(id, key);
    }
}
