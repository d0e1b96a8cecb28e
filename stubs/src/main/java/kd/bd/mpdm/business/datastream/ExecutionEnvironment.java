/*
 * Stand-in for the sibling module: a local data-stream job. Streams are worked out in memory as
 * their operations are called; output keeps a stream's rows under an id, commit ends the job and
 * readDataSet gives the kept rows as a data set.
 */
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.standin.RowDataSet;

public class ExecutionEnvironment {
    private final String jobTitle;
    private final Map<String, DataStream> outputs = new LinkedHashMap<>();
    private boolean committed;

    public ExecutionEnvironment(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /** A stream of the rows of every input in turn, laid out as the first input. */
    public DataStream fromInputs(Input[] inputs) {
        RowDataSet dataSet = (RowDataSet) Algo.create(jobTitle).createDataSet(inputs);
        return new DataStream(dataSet.getRowMeta(), dataSet.getRows());
    }

    public String output(DataStream dataStream) {
        String id = jobTitle + "_" + outputs.size();
        outputs.put(id, dataStream);
        return id;
    }

    public void commit(long timeout, TimeUnit unit) {
        committed = true;
    }

    public DataSet readDataSet(String id) {
        if (!committed) {
            throw new IllegalStateException("The job " + jobTitle + " is not committed");
        }
        DataStream dataStream = outputs.get(id);
        return new RowDataSet(dataStream.getRowMeta(), new ArrayList<>(dataStream.rows()));
    }
}
