/*
 * Stand-in for the host platform: the type of an entity key, one per key. A sub type made by
 * EntityMetadataCache.getSubDataEntityType shares the properties and names the fields to load.
 * findProperty finds header fields, then fields of the entries and sub-entries.
 */
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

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

    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        return property != null ? property : inEntries(this, name);
    }

    private static IDataEntityProperty inEntries(DynamicObjectType type, String name) {
        for (IDataEntityProperty entry : type.getProperties()) {
            if (entry instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
                IDataEntityProperty property = rowType.getProperty(name);
                property = property != null ? property : inEntries(rowType, name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    /** Stand-in: the select list of a sub type, null for the whole type. */
    public Set<String> getLoadFields() {
        return loadFields;
    }
}
