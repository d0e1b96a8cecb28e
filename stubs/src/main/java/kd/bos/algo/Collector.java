/*
 * Stand-in for the host platform: receives the result rows of a reduce.
 */
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
