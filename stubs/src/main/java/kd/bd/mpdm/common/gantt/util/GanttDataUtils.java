/*
 * Stand-in for the sibling module: the data of a Gantt page. The page keeps its data model types
 * (a List<String>, "dataModelTypeList") and the Gantt control of each type (a Map<String, String>,
 * "modelTypeToCtrlMap") in GanttBigObjectCache under its page id; a page that has none reads null.
 * copyProperties copies each readable bean property of the source onto the writable property of
 * the same name and type of the target.
 */
package kd.bd.mpdm.common.gantt.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public class GanttDataUtils {

    @SuppressWarnings("unchecked")
    public static List<String> getDataModelTypeList(String pageId) {
        return (List<String>) GanttBigObjectCache.get(pageId, "dataModelTypeList");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getModelTypeToCtrlMap(String pageId) {
        return (Map<String, String>) GanttBigObjectCache.get(pageId, "modelTypeToCtrlMap");
    }

    public static void copyProperties(Object target, Object source) {
        if (target == null || source == null) {
            return;
        }
        try {
            for (PropertyDescriptor from : Introspector.getBeanInfo(source.getClass(), Object.class).getPropertyDescriptors()) {
                for (PropertyDescriptor to : Introspector.getBeanInfo(target.getClass(), Object.class).getPropertyDescriptors()) {
                    if (from.getReadMethod() != null && to.getWriteMethod() != null && to.getName().equals(from.getName())
                        && to.getPropertyType().equals(from.getPropertyType())) {
                        to.getWriteMethod().invoke(target, from.getReadMethod().invoke(source));
                    }
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
