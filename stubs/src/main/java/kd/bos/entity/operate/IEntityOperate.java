/*
 * Stand-in for the host platform: an operation on the records of an entity.
 */
package kd.bos.entity.operate;

public interface IEntityOperate {

    void setRemoteInvoke(boolean remoteInvoke);
}
