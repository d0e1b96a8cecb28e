/*
 * Stand-in for the host platform: a property that holds a plain value.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
