/*
 * The select list of every field of an entity for a whole-record load: the header fields, then
 * each entry's fields as "entry.field" (sub-entries as "entry.subentry.field"), comma separated.
 */
package kd.pmc.pmts.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Walks the entity's runtime type recursively and joins the collected names; nothing is cached
 * between calls, so each call reads metadata from EntityMetadataCache again.
 */
public class FiledSetUtil {

    /**
     * 实体所有字段（含分录）的查询字段串，excludeFields中的字段除外（为空时不排除）
     */
    public static String queryAllFileds(String entityNumber, Set<String> excludeFields) {
        List<String> fields = new ArrayList<>();
        // The walk starts at the root type with an empty prefix. For example, a header field
        // billno and an entry named entry holding qty give "billno,entry.qty".
        addFields(EntityMetadataCache.getDataEntityType(entityNumber), "", fields, excludeFields);
        return String.join(",", fields);
    }

    private static void addFields(DynamicObjectType type, String prefix, List<String> fields, Set<String> excludeFields) {
        for (IDataEntityProperty property : type.getProperties()) {
            // Exclusion matches the bare property name at any depth. Excluding a name also drops a
            // field with that name inside entries, and excluding an entry's name drops all its
            // fields.
            if (excludeFields != null && excludeFields.contains(property.getName())) {
                continue;
            }
            // Multi-basedata properties are collections too, but they are selected as one field
            // and not walked as an entry.
            if (property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)) {
                addFields(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(),
                        prefix + property.getName() + ".", fields, excludeFields);
            } else {
                fields.add(prefix + property.getName());
            }
        }
    }
}
