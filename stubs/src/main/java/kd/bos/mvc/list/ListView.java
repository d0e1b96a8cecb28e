/*
 * Stand-in for the host platform: the view of a list page over the records of an entity; as a
 * form view it is a PlainView (with its page id and page cache).
 */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;

public class ListView extends PlainView {
    private final IListModel listModel;

    public ListView(String entityId) {
        super(new PlainModel(entityId));
        this.listModel = () -> entityId;
    }

    public IListModel getListModel() {
        return listModel;
    }
}
