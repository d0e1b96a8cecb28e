/*
 * Stand-in for the sibling module: one row of a Gantt page (kept in GanttBigObjectCache under the
 * page id as "dataList"): the row's record and entity, its parent row's record, whether it is a
 * task row of the lowest level and whether it is selected.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

public class GanttRowDataModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String objId;
    private String parentObjId;
    private String entityFlag;
    private Boolean isSealf = Boolean.FALSE;
    private Boolean isSelect = Boolean.FALSE;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getParentObjId() {
        return parentObjId;
    }

    public void setParentObjId(String parentObjId) {
        this.parentObjId = parentObjId;
    }

    public String getEntityFlag() {
        return entityFlag;
    }

    public void setEntityFlag(String entityFlag) {
        this.entityFlag = entityFlag;
    }

    public Boolean getIsSealf() {
        return isSealf;
    }

    public void setIsSealf(Boolean isSealf) {
        this.isSealf = isSealf;
    }

    public Boolean getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(Boolean isSelect) {
        this.isSelect = isSelect;
    }
}
