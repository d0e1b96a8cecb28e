/*
 * Runs ProcessCombineReduceFunction inside a real execution environment. A stream of tree rows,
 * each naming a process entry by processentryid, is grouped by batch. The function replaces those
 * rows with the entry's resource rows, read from the saved formula and carrying probaseqty and
 * each resource's basicqty. The result must be registered with output and run with commit before
 * readDataSet can read it by the returned id.
 */
package kd.mmc.fmm.business.programe.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RowDataSet;
import testsupport.StoreTest;

class ProcessCombineReduceFunctionTest extends StoreTest {

    @Test
    void eachProcessEntryOfTheTreeGivesItsResourceRowsOnce() {
        DynamicObject formula = record("fmm_programe", "number", "F1");
        DynamicObject process = row(formula, "entryentity", "probaseqty", new BigDecimal(3));
        row(process, "activeentity", "resouce", save("bd_resource", "number", "R1"), "basicqty", new BigDecimal(2));
        row(process, "activeentity", "resouce", save("bd_resource", "number", "R2"), "basicqty", new BigDecimal(5));
        // A second process entry is saved but not referenced by the tree, so its quantity of 10
        // must not appear.
        row(formula, "entryentity", "probaseqty", BigDecimal.TEN);
        save(formula);
        Object processId = process.getPkValue();
        RowMeta rowMeta = rowMeta("processentryid", "batch");
        ExecutionEnvironment environment = ExecutionEnvironmentFactory.getExecutionEnvironment(null, "t");
        // The same process entry appears twice in batch 0, yet each of its two resources comes out
        // only once.
        DataStream tree = environment.fromInputs(new Input[] {new DataSetInput(new RowDataSet(rowMeta,
            new ArrayList<>(Arrays.asList(new Object[] {processId, 0}, new Object[] {processId, 0}))))});

        String id = environment.output(tree.combineReduceGroup(new String[] {"batch"}, new ProcessCombineReduceFunction(rowMeta)));
        environment.commit(1, TimeUnit.HOURS);
        List<String> rows = new ArrayList<>();
        for (Row row : environment.readDataSet(id)) {
            rows.add(row.get("processentryid") + "/" + row.get("probaseqty") + "/" + row.get("basicqty"));
        }

        assertEquals(Arrays.asList(processId + "/3/2", processId + "/3/5"), rows);
    }
}
