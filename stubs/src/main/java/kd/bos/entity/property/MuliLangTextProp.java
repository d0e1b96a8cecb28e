/*
 * Stand-in for the host platform: a multi-language text field (its value is a LocaleString).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class MuliLangTextProp extends DynamicLocaleProperty {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp(String name) {
        super(name);
    }
}
