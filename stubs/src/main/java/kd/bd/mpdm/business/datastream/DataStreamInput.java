/*
 * Stand-in for the sibling module: a data set as the input of a data-stream job.
 */
package kd.bd.mpdm.business.datastream;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;

public class DataStreamInput extends DataSetInput {

    public DataStreamInput(DataSet dataSet) {
        super(dataSet);
    }
}
