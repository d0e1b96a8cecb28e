/*
 * Stand-in for the host platform: the view of an open form over a FormModel. It records what the
 * code asks of it (refreshed controls, tip notifications, enable state per field and row) and
 * keeps one control per key, so a run can read them back.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class FormView implements IFormView {
    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control of the key, made on first use as a grid (which is also a plain control). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, EntryGrid::new);
    }

    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + rowIndex, value);
        }
    }

    /** Stand-in: the tip notifications shown, in order. */
    public List<String> getTips() {
        return tips;
    }

    /** Stand-in: the keys of the refreshed controls, "" for the whole view. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    /** Stand-in: the enable state set for a field on a row, null when never set. */
    public Boolean getEnable(String key, int rowIndex) {
        return enables.get(key + "#" + rowIndex);
    }
}
