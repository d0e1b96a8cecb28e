/*
 * Stand-in for the host platform: the edit control of a base-data field.
 */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {

    public BasedataEdit(String key, int row) {
        super(key, row);
    }
}
