/*
 * Stand-in for the sibling module: gives a local in-memory execution environment for a job.
 */
package kd.bd.mpdm.business.datastream;

public class ExecutionEnvironmentFactory {

    public static ExecutionEnvironment getExecutionEnvironment(DataStreamInput input, String jobTitle) {
        return new ExecutionEnvironment(jobTitle);
    }
}
