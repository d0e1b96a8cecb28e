/*
 * Stand-in for the host platform: the view of a list page over the records of an entity; as a
 * form view it is a PlainView (with its page id and page cache). Its filter panel is the control
 * filtercontainerap; it counts the times it is refreshed.
 */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;

public class ListView extends PlainView implements IListView {
    private final IListModel listModel;

    public ListView(String entityId) {
        super(new PlainModel(entityId));
        this.listModel = () -> entityId;
    }

    public IListModel getListModel() {
        return listModel;
    }

    private final FilterContainer filterContainer = new FilterContainer("filtercontainerap");
    private int refreshed;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return "filtercontainerap".equals(key) ? (T) filterContainer : super.getControl(key);
    }

    public String getEntityTypeId() {
        return listModel.getEntityId();
    }

    @Override
    public void refresh() {
        refreshed++;
    }

    /** Stand-in: the times the list was refreshed. */
    public int getRefreshed() {
        return refreshed;
    }
}
