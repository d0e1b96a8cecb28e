/*
 * Stand-in for the host platform: the runtime metadata of a form, its layout's controls in schema
 * order. Each control gets an id from its place in the layout and its parent's id; binding the
 * entity's metadata keeps it with the form (the stand-in's controls need nothing from it).
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public FormMetadata(String id, List<String[]> controls) {
        super(id, id);
        Map<String, String> ids = new HashMap<>();
        for (int i = 0; i < controls.size(); i++) {
            ids.put(controls.get(i)[0], id + "-" + (i + 1));
        }
        for (String[] control : controls) {
            String parentId = ids.get(control[1]);
            items.add(new ControlAp<Object>(control[0], ids.get(control[0]), parentId == null ? "" : parentId));
        }
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
