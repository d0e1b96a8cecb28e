/*
 * Stand-in for the host platform: a text field; never set, it reads "".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public TextProp(String name) {
        super(name);
    }
}
