/*
 * Stand-in for the host platform: the filter panel of a list; the host puts the values chosen in it
 * by field.
 */
package kd.bos.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final HashMap<String, Object> selectedValues = new HashMap<>();

    public FilterContainer(String key) {
        super(key);
    }

    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
