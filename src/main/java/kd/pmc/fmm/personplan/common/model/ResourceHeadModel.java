/*
 * One column of the resource/task list's header: its caption, the name the cells are matched by
 * and its width in pixels.
 */
package kd.pmc.fmm.personplan.common.model;

import java.io.Serializable;

public class ResourceHeadModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String colCaption;
    private String colName;
    private int colWidth;

    public String getColCaption() {
        return colCaption;
    }

    public void setColCaption(String colCaption) {
        this.colCaption = colCaption;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }
}
