/*
 * Stand-in for the sibling module: receives the rows a data-stream function emits.
 */
package kd.bd.mpdm.business.datastream;

public interface RowCollector {
    void collect(Object[] values);
}
