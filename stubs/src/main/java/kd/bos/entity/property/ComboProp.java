/*
 * Stand-in for the host platform: a combo (drop-down) field; its value is the item's text.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public ComboProp(String name) {
        super(name);
    }
}
