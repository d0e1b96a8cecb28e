/*
 * Stand-in for the host platform: the view of a form (kd.bos.standin.PlainView implements it).
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    <T extends Control> T getFlexControl(String key, int rowIndex);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    String getPageId();

    IPageCache getPageCache();

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    void invokeOperation(String operationKey);

    IFormView getView(String pageId);

    void sendFormAction(IFormView view);

    <T> T getService(Class<T> type);

    void showMessage(String message);
}
