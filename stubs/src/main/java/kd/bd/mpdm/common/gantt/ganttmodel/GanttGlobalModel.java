/*
 * Stand-in for the sibling module: the model a Gantt custom control is given: its page data (the
 * rows), what the control is to do after loading (todo), the view scheme, the user's show
 * settings and whether the chart keeps its scroll position.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GanttGlobalModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> pageData = new HashMap<>();
    private Map<String, Object> todo = new HashMap<>();
    private GanttViewSchemModel viewSchem;
    private GanttPageShowModel showSet;
    private boolean stayInPlace;

    public Map<String, Object> getPageData() {
        return pageData;
    }

    public void setPageData(Map<String, Object> pageData) {
        this.pageData = pageData;
    }

    public Map<String, Object> getTodo() {
        return todo;
    }

    public void setTodo(Map<String, Object> todo) {
        this.todo = todo;
    }

    public GanttViewSchemModel getViewSchem() {
        return viewSchem;
    }

    public void setViewSchem(GanttViewSchemModel viewSchem) {
        this.viewSchem = viewSchem;
    }

    public GanttPageShowModel getShowSet() {
        return showSet;
    }

    public void setShowSet(GanttPageShowModel showSet) {
        this.showSet = showSet;
    }

    public boolean isStayInPlace() {
        return stayInPlace;
    }

    public void setStayInPlace(boolean stayInPlace) {
        this.stayInPlace = stayInPlace;
    }
}
