/*
 * Stand-in for the host platform: a decimal (quantity) field; a new record holds 0.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public DecimalProp(String name) {
        super(name);
    }
}
