/*
 * Copies field values between two records of one entity: copyDynamicObj copies the properties of
 * the type (entries only when asked), copyCollection replaces or extends the rows of one entry. The
 * excluded names are left as they are on the target; copied rows get new ids when saved.
 */
package kd.pmc.pmts.business.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CopyHelper {

    /**
     * 复制对象的字段值（主键及排除字段除外），copyCollection为真时分录一并复制
     */
    public static void copyDynamicObj(DynamicObjectType type, DynamicObject source, DynamicObject target,
            boolean copyCollection, Set<String> excludeProps) {
        String pkName = type.getPrimaryKey().getName();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (name.equals(pkName) || (excludeProps != null && excludeProps.contains(name))) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                if (copyCollection) {
                    copyCollection(property, source, target, true, excludeProps);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    /**
     * 复制分录行（行主键除外），clear为真时先清空目标分录
     */
    public static void copyCollection(IDataEntityProperty collectionProp, DynamicObject source, DynamicObject target,
            boolean clear, Set<String> excludeProps) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(collectionProp.getName());
        if (clear) {
            targetRows.clear();
        }
        DynamicObjectType rowType = ((DynamicCollectionProperty) collectionProp).getDynamicCollectionItemPropertyType();
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(collectionProp.getName())) {
            copyDynamicObj(rowType, sourceRow, targetRows.addNew(), true, excludeProps);
        }
    }
}
