/*
 * Stand-in for the host platform: a source of rows for Algo.createDataSet and the data streams.
 */
package kd.bos.algo;

public interface Input {

    /** Stand-in: the rows of the source, read when a data set or stream is made from it. */
    DataSet read();
}
