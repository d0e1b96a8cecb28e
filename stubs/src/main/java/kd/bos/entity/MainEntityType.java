/*
 * Stand-in for the host platform: the type of an entity key, one per key. A sub type made by
 * EntityMetadataCache.getSubDataEntityType shares the properties and names the fields to load.
 */
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private final Set<String> loadFields;

    public MainEntityType(String name) {
        super(name);
        this.loadFields = null;
    }

    public MainEntityType(MainEntityType whole, Set<String> loadFields) {
        super(whole.getName(), whole.getProperties());
        this.loadFields = loadFields;
    }

    /** Stand-in: the select list of a sub type, null for the whole type. */
    public Set<String> getLoadFields() {
        return loadFields;
    }
}
