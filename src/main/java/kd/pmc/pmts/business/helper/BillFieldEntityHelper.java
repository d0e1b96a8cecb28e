/*
 * Finds fields of an entity by key, on the header or in its entries and sub-entries, so that
 * messages can name a field by its display name.
 */
package kd.pmc.pmts.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Callers use this helper to look up fields by key on the header and at any depth of entries; only
 * the first field found for each key is returned.
 */
public class BillFieldEntityHelper {

    /**
     * 按字段标识查找实体（含分录、子分录）上的字段：字段标识 -> 字段
     */
    public static Map<String, IDataEntityProperty> findPropertys(MainEntityType entityType, String... propNames) {
        // A key that is found nowhere is left out of the map, so callers must check for absence. A
        // key passed twice ends up in the map once.
        Map<String, IDataEntityProperty> found = new HashMap<>(propNames.length);
        for (String propName : propNames) {
            IDataEntityProperty property = findProperty(entityType, propName);
            if (property != null) {
                found.put(propName, property);
            }
        }
        return found;
    }

    /**
     * Searches depth first. The type's own properties are checked before any entry. Entries are
     * then tried in declaration order, recursing into each entry's row type, so a sub-entry field
     * is found through its entry.
     */
    private static IDataEntityProperty findProperty(DynamicObjectType type, String propName) {
        IDataEntityProperty property = type.findProperty(propName);
        if (property != null) {
            return property;
        }
        // If two entries hold the same key, the field of the entry declared first is returned.
        for (IDataEntityProperty entry : type.getProperties()) {
            if (entry instanceof DynamicCollectionProperty) {
                property = findProperty(((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType(), propName);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
