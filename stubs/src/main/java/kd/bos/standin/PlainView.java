/*
 * Stand-in for the host platform: the view of a form over a PlainModel. It records what the code
 * asks of it so a run can read it back: visible and enable states (of a field, or of a field in
 * one entry row), the views updated and the notifications shown. Its controls are made from the
 * field's kind (base data, flex, other field, an entry's grid; a key that names no field is a
 * container) and kept, so a control keeps its must-input state and a grid its selected rows.
 * Each view is a page with its own id and page cache, found by that id; its entity id is its
 * data entity's. It also records the messages shown, the forms shown with their parameters, the
 * confirmations asked, the operations invoked on it and the form operations executed with it; its
 * plug-ins are the ones the host registers on its plug-in proxy. The host may place a control no
 * field makes (a custom control).
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;

public class PlainView implements IFormView {
    private final PlainModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> updated = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();

    public PlainView(PlainModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T extends Control> T getControl(String key) {
        return getFlexControl(key, -1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getFlexControl(String key, int rowIndex) {
        return (T) controls.computeIfAbsent(cell(key, rowIndex), k -> {
            IDataEntityProperty property = model.findProperty(key);
            if (property instanceof FlexProp) {
                return new FlexEdit(key, rowIndex);
            }
            if (property instanceof BasedataProp) {
                return new BasedataEdit(key, rowIndex);
            }
            if (property instanceof EntryProp) {
                return new EntryGrid(key);
            }
            return property != null ? new FieldEdit(key, rowIndex) : new Control(key, rowIndex);
        });
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enable.put(cell(key, rowIndex), enable);
        }
    }

    @Override
    public void updateView() {
        updated.add("");
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updated.add(cell(key, rowIndex));
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /** Stand-in: the visible state last set for the key, null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Stand-in: the enable state last set for the key (rowIndex -1: the header field), or null. */
    public Boolean getEnable(String key, int rowIndex) {
        return enable.get(cell(key, rowIndex));
    }

    /** Stand-in: the must-input state last set on the key's control (rowIndex -1: header), or null. */
    public Boolean getMustInput(String key, int rowIndex) {
        Control control = controls.get(cell(key, rowIndex));
        return control instanceof FieldEdit ? ((FieldEdit) control).getMustInput() : null;
    }

    /** Stand-in: the views updated, in order ("" the whole view, "key#row" a cell). */
    public List<String> getUpdated() {
        return updated;
    }

    public List<String> getErrorNotifications() {
        return errors;
    }

    public List<String> getTipNotifications() {
        return tips;
    }

    private static String cell(String key, int rowIndex) {
        return rowIndex < 0 ? key : key + "#" + rowIndex;
    }

    private static final AtomicLong PAGES = new AtomicLong();
    private final PageCache pageCache = new PageCache("page" + PAGES.incrementAndGet());

    @Override
    public String getPageId() {
        return pageCache.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    private final List<String> messages = new ArrayList<>();
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    {
        VIEWS.put(getPageId(), this);
    }

    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final List<String> successes = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> invoked = new ArrayList<>();
    private final List<IFormView> actionsSent = new ArrayList<>();
    private final List<FormOperate> executed = new ArrayList<>();

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** The parameter this view was opened with (the host fills it). */
    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntity().getDataEntityType().getName();
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    /** Stand-in: the host places a control of the form under its key (for instance a custom control). */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public void invokeOperation(String operationKey) {
        invoked.add(operationKey);
    }

    /** The view of an open page, by its page id (null when there is none). */
    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        actionsSent.add(view);
    }

    /** The view's services; the stand-in has one, the proxy of its plug-ins. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == FormViewPluginProxy.class ? (T) pluginProxy : null;
    }

    public List<String> getSuccessNotifications() {
        return successes;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    /** Stand-in: the parameters of the forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Stand-in: the operations invoked on the view (refresh ...), in order. */
    public List<String> getInvokedOperations() {
        return invoked;
    }

    /** Stand-in: the views whose actions were sent through this one. */
    public List<IFormView> getActionsSent() {
        return actionsSent;
    }

    /** Stand-in: the form operations executed with this view, in order. */
    public List<FormOperate> getExecuted() {
        return executed;
    }
}
