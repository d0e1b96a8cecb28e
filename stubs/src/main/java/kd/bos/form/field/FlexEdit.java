/*
 * Stand-in for the host platform: the edit control of a flex (auxiliary-property) field.
 */
package kd.bos.form.field;

public class FlexEdit extends FieldEdit {

    public FlexEdit(String key, int row) {
        super(key, row);
    }
}
