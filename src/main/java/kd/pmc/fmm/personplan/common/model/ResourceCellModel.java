/*
 * One cell of a node of the resource/task list: the text shown (val) in the header column at
 * colIndex.
 */
package kd.pmc.fmm.personplan.common.model;

import java.io.Serializable;

public class ResourceCellModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String val;
    private int colIndex;

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }
}
