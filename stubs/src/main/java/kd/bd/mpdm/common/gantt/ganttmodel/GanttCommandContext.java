/*
 * Stand-in for the sibling module: what a Gantt command hands its handler, the page's view and
 * the command's arguments (a JSON text).
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class GanttCommandContext {
    private final IFormView view;
    private final String eArgs;

    public GanttCommandContext(IFormView view, String eArgs) {
        this.view = view;
        this.eArgs = eArgs;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public String geteArgs() {
        return eArgs;
    }
}
