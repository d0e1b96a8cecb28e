/*
 * Stand-in for the sibling module: the state of one Gantt build, shared by all rows of that build:
 * the bill form, the view scheme, the root rows of the resource tree and a map where services keep
 * their own data for the build (and one for their own data sources), and whether the build is a
 * refresh of a page already shown.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;

public class GanttBuildContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private GanttViewSchemModel schemModel = new GanttViewSchemModel();
    private List<ResourceComponent> resourceComp = new ArrayList<>();
    private Map<String, Object> customDataMap = new HashMap<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public GanttViewSchemModel getSchemModel() {
        return schemModel;
    }

    public void setSchemModel(GanttViewSchemModel schemModel) {
        this.schemModel = schemModel;
    }

    public List<ResourceComponent> getResourceComp() {
        return resourceComp;
    }

    public void setResourceComp(List<ResourceComponent> resourceComp) {
        this.resourceComp = resourceComp;
    }

    public Map<String, Object> getCustomDataMap() {
        return customDataMap;
    }

    public void setCustomDataMap(Map<String, Object> customDataMap) {
        this.customDataMap = customDataMap;
    }

    private boolean ganttRefresh;
    private Map<String, Object> customGanttSourceMap = new HashMap<>();

    public boolean isGanttRefresh() {
        return ganttRefresh;
    }

    public void setGanttRefresh(boolean ganttRefresh) {
        this.ganttRefresh = ganttRefresh;
    }

    public Map<String, Object> getCustomGanttSourceMap() {
        return customGanttSourceMap;
    }

    /** The view scheme the build uses (the same object as getSchemModel). */
    public GanttViewSchemModel getmGanttViewSchemModel() {
        return schemModel;
    }
}
