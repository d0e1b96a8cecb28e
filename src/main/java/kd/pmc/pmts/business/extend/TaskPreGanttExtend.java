/*
 * Callback that receives the form view after the predecessor Gantt chart refreshes.
 */
package kd.pmc.pmts.business.extend;

import kd.bos.form.IFormView;

public interface TaskPreGanttExtend {
    /**
     * 任务前置甘特图扩展
     * @param view 甘特图插件view
     */
    void afterGanttRefresh(IFormView view);
}
