/*
 * Stand-in for the host platform: a custom (script) control of a form. The data the code sends to
 * it is kept, so a run can read back what the control got last.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** Stand-in: the data last sent to the control, or null. */
    public Object getData() {
        return data;
    }
}
