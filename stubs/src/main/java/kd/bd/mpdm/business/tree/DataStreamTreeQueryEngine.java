/*
 * Stand-in for the sibling module: expands a tree level by level on a local data-stream job in
 * memory. execute queries the first level, filters and transforms it, widens it to the tree layout
 * (the transformed fields, then the fields of onAddFields: node id, pid, level, path and the
 * subclass's) and fills it with the first-level function. Each next level is queried from the one
 * before, filtered, transformed and inner-joined to it on getOnFieldList (child field, parent field)
 * through the level join function, until a level has no rows. The levels, in order, make the result
 * that afterExecuteQuery gets; release runs at the end.
 */
package kd.bd.mpdm.business.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.DataStreamInput;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bd.mpdm.business.tree.function.GenericFirstLevelDataInitFunction;
import kd.bd.mpdm.business.tree.function.GenericLevelDataJoinFunction;
import kd.bd.mpdm.business.tree.support.TreeQueryErrors;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;

public abstract class DataStreamTreeQueryEngine {
    public static final String NODE_ID = "nodeid";
    public static final String PID = "pid";
    public static final String LEVEL = "level";
    public static final String LONG_NUMBER = "longnumber";
    /** Deeper trees are taken for a cycle the subclass did not catch. */
    private static final int MAX_LEVEL = 100;

    protected TreeQueryContext treeQueryContext;
    protected Algo algo;

    public abstract String entityNumber();

    protected abstract DataSet queryFirstLevelData();

    /** The next level's rows from the previous level's, or null when there is none. */
    protected abstract DataSet queryCurrentLevelData(DataSet parentLevelData);

    /** Pairs (child level field, parent level field) a child row joins its parent rows on. */
    protected abstract List<Tuple<String, String>> getOnFieldList();

    public DataSet execute(TreeQueryContext treeQueryContext) {
        this.treeQueryContext = treeQueryContext;
        this.algo = Algo.create(this.getClass().getName());
        try {
            beforeExecuteQuery();
            List<Field> fields = new ArrayList<>();
            onAddFields(fields);
            Field[] addedFields = fields.toArray(new Field[0]);
            DataStreamInput input = new DataStreamInput(filterDataSet(queryFirstLevelData()));
            ExecutionEnvironment environment = ExecutionEnvironmentFactory.getExecutionEnvironment(input,
                treeQueryContext.getContextId() + "_" + entityNumber());
            DataStream stream = transformDataStream(environment, environment.fromInputs(new Input[] {input}));
            RowMeta rowMeta = DataSetUtils.newRowMeta(stream.getRowMeta(), addedFields);
            DataSet levelData = read(environment, stream.map(getFirstLevelDataInitFunction(rowMeta)));
            List<Input> levels = new ArrayList<>();
            levels.add(new DataSetInput(levelData.copy()));
            for (int level = 2; !levelData.isEmpty(); level++) {
                if (level > MAX_LEVEL) {
                    throw new KDBizException(TreeQueryErrors.cyclicVerificationException(), entityNumber());
                }
                DataSet childData = queryCurrentLevelData(levelData.copy());
                if (childData == null) {
                    break;
                }
                DataStreamInput childInput = new DataStreamInput(filterDataSet(childData));
                DataStream childStream = transformDataStream(environment, environment.fromInputs(new Input[] {childInput}));
                RowMeta childRowMeta = DataSetUtils.newRowMeta(childStream.getRowMeta(), addedFields);
                DataStream.JoinedDataStream join = childStream.join(
                    environment.fromInputs(new Input[] {new DataSetInput(levelData)}), JoinType.INNER, false);
                for (Tuple<String, String> on : getOnFieldList()) {
                    join.on(on.item1, on.item2);
                }
                levelData = read(environment, join.with(getLevelDataJoinFunction(treeQueryContext, level, childRowMeta)));
                levels.add(new DataSetInput(levelData.copy()));
            }
            return afterExecuteQuery(algo.createDataSet(levels.toArray(new Input[0])));
        } finally {
            release();
        }
    }

    private static DataSet read(ExecutionEnvironment environment, DataStream stream) {
        String id = environment.output(stream);
        environment.commit(1, TimeUnit.HOURS);
        return environment.readDataSet(id);
    }

    protected void beforeExecuteQuery() {
    }

    protected DataSet filterDataSet(DataSet dataSet) {
        return dataSet;
    }

    protected DataStream transformDataStream(ExecutionEnvironment executionEnvironment, DataStream dataStream) {
        return dataStream;
    }

    /** The tree columns every row gets: node id, parent node id, level (1 at the root) and path. */
    protected void onAddFields(List<Field> fields) {
        fields.add(new Field(NODE_ID, DataType.LongType));
        fields.add(new Field(PID, DataType.LongType));
        fields.add(new Field(LEVEL, DataType.IntegerType));
        fields.add(new Field(LONG_NUMBER, DataType.StringType));
    }

    protected GenericFirstLevelDataInitFunction getFirstLevelDataInitFunction(RowMeta rowMeta) {
        return new GenericFirstLevelDataInitFunction(0, 1, rowMeta, treeQueryContext);
    }

    protected GenericLevelDataJoinFunction getLevelDataJoinFunction(TreeQueryContext treeQueryContext, int currentLevel,
        RowMeta rowMeta) {
        return new GenericLevelDataJoinFunction(treeQueryContext, currentLevel, rowMeta);
    }

    protected DataSet afterExecuteQuery(DataSet result) {
        return result;
    }

    protected void release() {
    }
}
