/*
 * Stand-in for the host platform: a selected row of a list: the record's pk, its row key in the
 * list and what the list shows of it.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private boolean selected;
    private int rowKey;
    private String billStatus;
    private String name;
    private String number;
    private long mainOrgId;
    private boolean pkLongType;
    private boolean entryPkLongType;
    private boolean subEntryPkLongType;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, Boolean selected) {
        this.primaryKeyValue = primaryKeyValue;
        this.selected = Boolean.TRUE.equals(selected);
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public void setPkLongType(boolean pkLongType) {
        this.pkLongType = pkLongType;
    }

    public void setEntryPkLongType(boolean entryPkLongType) {
        this.entryPkLongType = entryPkLongType;
    }

    public void setSubEntryPkLongType(boolean subEntryPkLongType) {
        this.subEntryPkLongType = subEntryPkLongType;
    }
}
