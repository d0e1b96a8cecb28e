/*
 * Stand-in for the host platform: a base-data reference property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
