/*
 * Stand-in for the host platform: the view of a form, as far as the project uses it;
 * kd.bos.standin.FormView implements it.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void updateView();

    void updateView(String key);

    void showTipNotification(String message);

    void setEnable(Boolean value, int rowIndex, String... keys);
}
