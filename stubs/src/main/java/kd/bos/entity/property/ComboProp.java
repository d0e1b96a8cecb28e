/*
 * Stand-in for the host platform: a combo (drop-down) field; its value is the item's text. Its
 * items are the ones the app schema gives.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public ComboProp(String name) {
        super(name);
    }

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    /** The items of the combo (the app schema gives them). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
