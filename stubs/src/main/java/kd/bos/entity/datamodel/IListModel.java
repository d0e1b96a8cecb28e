/*
 * Stand-in for the host platform: the model of a list page (the entity it lists).
 */
package kd.bos.entity.datamodel;

public interface IListModel {

    String getEntityId();
}
