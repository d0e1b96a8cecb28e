/*
 * One node of the resource/task list sent to the list's custom control: a root, a group
 * (resource category or project) or a leaf (resource or task). The JSON names of its properties
 * (id, cellKey, nameHeader, isExpand, level, path, roleId, objId, objType, name, headerShow,
 * draggable, child, cellList) are what the control reads. A new node has an empty child list, so
 * children can be added to it at once.
 */
package kd.pmc.fmm.personplan.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResourceInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String cellKey;
    private String nameHeader;
    private boolean isExpand;
    private int level;
    private List<Integer> path;
    private String roleId;
    private String objId;
    private String objType;
    private String name;
    private boolean headerShow;
    private boolean draggable;
    private List<ResourceInfoModel> child = new ArrayList<>();
    private List<ResourceCellModel> cellList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCellKey() {
        return cellKey;
    }

    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public String getNameHeader() {
        return nameHeader;
    }

    public void setNameHeader(String nameHeader) {
        this.nameHeader = nameHeader;
    }

    public boolean getIsExpand() {
        return isExpand;
    }

    public void setIsExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<Integer> getPath() {
        return path;
    }

    public void setPath(List<Integer> path) {
        this.path = path;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHeaderShow() {
        return headerShow;
    }

    public void setHeaderShow(boolean headerShow) {
        this.headerShow = headerShow;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public List<ResourceInfoModel> getChild() {
        return child;
    }

    public void setChild(List<ResourceInfoModel> child) {
        this.child = child;
    }

    public List<ResourceCellModel> getCellList() {
        return cellList;
    }

    public void setCellList(List<ResourceCellModel> cellList) {
        this.cellList = cellList;
    }
}
