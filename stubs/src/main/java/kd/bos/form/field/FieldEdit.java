/*
 * Stand-in for the host platform: the edit control of a field; it keeps its must-input state.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private Boolean mustInput;

    public FieldEdit(String key, int row) {
        super(key, row);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Stand-in: the must-input state last set, null when never set. */
    public Boolean getMustInput() {
        return mustInput;
    }
}
