/*
 * Stand-in for the host platform: the view of a list page (kd.bos.mvc.list.ListView implements it).
 */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    void refresh();
}
