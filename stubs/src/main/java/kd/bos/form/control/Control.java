/*
 * Stand-in for the host platform: a control of a form view, by key (and row, for a cell of an
 * entry; -1 on the header).
 */
package kd.bos.form.control;

public class Control {
    private final String key;
    private final int row;

    public Control(String key, int row) {
        this.key = key;
        this.row = row;
    }

    public Control(String key) {
        this(key, -1);
    }

    public String getKey() {
        return key;
    }

    public int getRow() {
        return row;
    }
}
