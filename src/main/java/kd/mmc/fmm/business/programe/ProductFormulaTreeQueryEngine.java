/*
 * Expands a product formula tree from fmm_programe data on a data-stream tree engine.
 * beforeExecuteQuery turns the custom parameters into fields and filters that every level shares.
 * The first level is queried by the root material; each later level queries formulas whose
 * material is an entry material of the parent level. Each level is cut down to matching process
 * entries, optionally recomputed by output ratio and given a version time difference, then reduced
 * to one preferred formula per material. Unless only materials are asked for, afterExecuteQuery
 * combines process data per batch and joins it back onto the tree rows.
 */
package kd.mmc.fmm.business.programe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.business.datastream.CommonCoGroupFunction;
import kd.bd.mpdm.business.datastream.CommonGroupCombineReduceFunction;
import kd.bd.mpdm.business.datastream.CommonGroupReduceFunction;
import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.DataStreamInput;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bd.mpdm.business.tree.DataStreamTreeQueryEngine;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.function.GenericFirstLevelDataInitFunction;
import kd.bd.mpdm.business.tree.function.GenericLevelDataJoinFunction;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.programe.function.AddVersionTimeCoGroupFunction;
import kd.mmc.fmm.business.programe.function.FirstLevelDataInitFunction;
import kd.mmc.fmm.business.programe.function.LevelDataJoinFunction;
import kd.mmc.fmm.business.programe.function.OutputRatioReduceFunction;
import kd.mmc.fmm.business.programe.function.PreferredDataReduceFunction;
import kd.mmc.fmm.business.programe.function.ProcessCombineReduceFunction;
import kd.mmc.fmm.business.programe.function.ProcessDataJoinFunction;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.ProgrameVersionUtils;

public class ProductFormulaTreeQueryEngine extends DataStreamTreeQueryEngine {

    /**
     * 版本
     */
    private Long versionId;

    //辅助属性
    private Long auxAttrId;

    /**
     * 物料ID
     */
    private Long materialId;

    /**
     * 产线
     */
    private Long productLineId;

    /**
     * 展开时间
     */
    private Date expandTime;

    /**
     * 是否比例展开
     */
    private boolean outputByRatio;

    /**
     * 是否启用版本
     */
    private boolean enableVersion;

    /**
     * 公共筛选条件
     */
    private QFilter[] commonFilters;

    /**
     * 是否执行第一层数据查询
     */
    private boolean firstLevel = true;

    /**
     * 版本数据
     */
    private DataSet versionDataSet = null;

    @Override
    public String entityNumber() {
        return "fmm_programe";
    }

    /**
     * Optional ids default to null so queryFirstLevelData adds no filter for them, and the expand
     * time defaults to now. The shared filters keep enabled records with status "C" that the org
     * may use, and whose process entry and material entry validity windows both include the expand
     * time, with both bounds inclusive.
     */
    @Override
    protected void beforeExecuteQuery() {
        super.beforeExecuteQuery();
        Map<String, Object> customParams = this.treeQueryContext.getCustomParams();
        Long orgId = ConvertUtils.toLong(customParams.get("orgId"));
        materialId = ConvertUtils.toLong(customParams.get("materialId"));
        versionId = ConvertUtils.toLong(customParams.get("versionId"), null);
        auxAttrId = ConvertUtils.toLong(customParams.get("auxAttrId"), null);
        productLineId = ConvertUtils.toLong(customParams.get("productLineId"), null);
        expandTime = ConvertUtils.toDate(customParams.get("expandTime"), new Date());
        outputByRatio = this.isOutputByRatio(orgId);
        enableVersion = ProgrameVersionUtils.isProgrameVsersion(orgId);
        commonFilters = new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                BaseDataServiceHelper.getBaseDataFilter(entityNumber(), orgId),
                new QFilter("entryentity.validate", "<=", expandTime),
                new QFilter("entryentity.invalidate", ">=", expandTime),
                new QFilter("groupentity.entryvaliddate", "<=", expandTime),
                new QFilter("groupentity.entryinvaliddate", ">=", expandTime)
        };
    }

    @Override
    protected DataSet queryFirstLevelData() {
        // initFilters returns a new list each time, so the filters added here never change
        // commonFilters or the filters of later levels.
        List<QFilter> filters = this.initFilters();
        filters.add(new QFilter("material", "=", materialId));
        if (auxAttrId != null){
        	filters.add(new QFilter("auxpro", "=", auxAttrId));
        }
        if (versionId != null) {
            filters.add(new QFilter("version", "=", versionId));
        }
        if (productLineId != null) {
            filters.add(new QFilter("proroute", "=", productLineId));
        }
        return algo.createDataSet(new Input[]{
                new OrmInput(this.getClass().getSimpleName(), this.entityNumber(), this.getSelectFields(), filters.toArray(new QFilter[0]))
        });
    }

    /**
     * Because the select mixes fields from the process entry and the material entry, this keeps
     * only the rows whose material entry's proentryid names that row's process entry id.
     */
    @Override
    protected DataSet filterDataSet(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        final int processEntryIdIndex = rowMeta.getFieldIndex("processentryid");
        final int refProcessEntryIdIndex = rowMeta.getFieldIndex("proentryid");
        return dataSet.filter(new FilterFunction() {

            private static final long serialVersionUID = -1483814469959807111L;

            @Override
            public boolean test(Row row) {
                return StringUtils.equals(row.getString(processEntryIdIndex), row.getString(refProcessEntryIdIndex));
            }
        });
    }

    /**
     * The version step builds its row layout from the stream as it stands, so it runs after the
     * ratio step. The reducer reads the row meta only after both steps. auditdate and proentryid
     * are always dropped by the reducer, and versiontimediff is dropped only when versions are
     * enabled, since only then is it added.
     */
    @Override
    protected DataStream transformDataStream(ExecutionEnvironment executionEnvironment, DataStream dataStream) {
        Set<String> removeFields = new HashSet<>(16);
        removeFields.add("auditdate");
        removeFields.add("proentryid");
        if (outputByRatio) {
            dataStream = resetNumeratorByRatio(dataStream);
        }
        if (enableVersion) {
            dataStream = addVersionTimeDiff(executionEnvironment, dataStream);
            removeFields.add("versiontimediff");
        }
        CommonGroupReduceFunction groupReduceFunction = new PreferredDataReduceFunction(
                dataStream.getRowMeta(), firstLevel, versionId, productLineId, enableVersion, removeFields);
        // firstLevel is given to the reducer as true only on the first call and is false for every
        // later level.
        if (firstLevel) {
            firstLevel = false;
        }
        // Grouping by material leaves the reducer to choose among the formulas of each material.
        return dataStream.reduceGroup(new String[]{"material"}, groupReduceFunction);
    }

    @Override
    protected void onAddFields(List<Field> fields) {
        super.onAddFields(fields);
        // batch is the key afterExecuteQuery later groups process data by.
        fields.add(new Field("batch", DataType.IntegerType));
        fields.add(new Field("unitqty", DataType.BigDecimalType));
        fields.add(new Field("standardqty", DataType.BigDecimalType));
    }

    @Override
    protected GenericFirstLevelDataInitFunction getFirstLevelDataInitFunction(RowMeta rowMeta) {
        return new FirstLevelDataInitFunction(0, 1, rowMeta, treeQueryContext);
    }

    @Override
    protected DataSet queryCurrentLevelData(DataSet parentLevelData) {
        // Only parent rows that pass the predicate give entrymaterial values, and those values
        // become "material in" queries that reuse the shared filters.
        Input[] inputs = DataSetUtils.getInputs(parentLevelData, "entrymaterial", this::isExpanded, values -> {
            List<QFilter> filters = this.initFilters();
            filters.add(new QFilter("material", "in", values));
            return new OrmInput(this.getClass().getSimpleName(), this.entityNumber(), this.getSelectFields(), filters.toArray(new QFilter[0]));
        });
        // When no parent row qualifies there are no inputs, and null is returned instead of an
        // empty data set.
        return inputs.length == 0 ? null : algo.createDataSet(inputs);
    }

    private boolean isExpanded(Row row) {
        String productType = row.getString("prodtype");
        String materialAttr = row.getString("entrymaterialattr");
        //物料属性为10040或产品类型为A、B的分录不再向下展开
        return !"10040".equals(materialAttr) && !"A".equals(productType) && !"B".equals(productType);
    }

    @Override
    protected GenericLevelDataJoinFunction getLevelDataJoinFunction(TreeQueryContext treeQueryContext, int currentLevel, RowMeta rowMeta) {
        return new LevelDataJoinFunction(treeQueryContext, currentLevel, rowMeta);
    }

    @Override
    protected List<Tuple<String, String>> getOnFieldList() {
        List<Tuple<String, String>> onFieldList = new ArrayList<>(10);
        // Joins each child formula's material to its parent row's entrymaterial.
        onFieldList.add(new Tuple<>("material", "entrymaterial"));
        return onFieldList;
    }

    @Override
    protected DataSet afterExecuteQuery(DataSet result) {
        // The level join gives children to every parent row of a material, so rows below an entry
        // that is not expanded (a material also listed as a normal entry) are dropped by path.
        Set<String> notExpandedPaths = new HashSet<>(16);
        for (Row row : result.copy()) {
            if (!this.isExpanded(row)) {
                notExpandedPaths.add(row.getString(LONG_NUMBER) + "_");
            }
        }
        result = result.filter(row -> notExpandedPaths.stream().noneMatch(row.getString(LONG_NUMBER)::startsWith));
        // In non-ratio mode the select has no ratio fields, so constant 0.0 columns are added to
        // keep the result layout the same in both modes.
        if (!outputByRatio) {
            //创建不按比例展开的字段
            result = result.addFields(new String[]{"0.0", "0.0"}, new String[]{"outputratio", "entryoutputratio"});
        }
        Boolean onlyQueryMaterail = ConvertUtils.toBoolean(this.treeQueryContext.getCustomParams().get("onlyQueryMaterial"));
        if (onlyQueryMaterail) {
            return result;
        }
        String jobTitle = this.treeQueryContext.getContextId() + "_" + this.entityNumber() + "_afterquery";
        DataStreamInput dataStreamInput = new DataStreamInput(result);
        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentFactory.getExecutionEnvironment(dataStreamInput, jobTitle);
        DataStream levelDataStream = executionEnvironment.fromInputs(new Input[]{dataStreamInput});
        RowMeta levelDataRowMeta = levelDataStream.getRowMeta();
        //合并处理数据
        CommonGroupCombineReduceFunction combineReduceFunction = new ProcessCombineReduceFunction(levelDataRowMeta);
        // The stream is copied because it is used twice: once combined per batch and once as the
        // left side of the join. The inner join on processentryid drops tree rows that have no
        // combined process row.
        DataStream processDataStream = levelDataStream.copy().combineReduceGroup(new String[]{"batch"}, combineReduceFunction);
        RowMeta processRowMeta = processDataStream.getRowMeta();
        levelDataStream = levelDataStream.join(processDataStream, JoinType.INNER, true).
                on("processentryid", "processentryid").with(new ProcessDataJoinFunction(processRowMeta, levelDataRowMeta, treeQueryContext));
        String resultId = executionEnvironment.output(levelDataStream);
        // Commits the job with a one-hour limit and then reads the output back by the id that
        // output returned.
        executionEnvironment.commit(1, TimeUnit.HOURS);
        return executionEnvironment.readDataSet(resultId);
    }

    @Override
    protected void release() {
        // The cached version data set is closed only here, which is why every level works on a
        // copy of it.
        if (versionDataSet != null) {
            this.versionDataSet.close();
        }
    }

    /**
     * 按产出比例重新计算分子
     */
    private DataStream resetNumeratorByRatio(DataStream dataStream) {
        // Groups rows by formula id, so the ratio is applied within each formula's rows.
        return dataStream.reduceGroup(new String[]{"id"}, new OutputRatioReduceFunction(dataStream.getRowMeta()));
    }

    /**
     * 初始化过滤条件
     */
    private List<QFilter> initFilters() {
        List<QFilter> filters = new ArrayList<>(10);
        Collections.addAll(filters, this.commonFilters);
        return filters;
    }

    /**
     * 查询版本数据
     */
    private DataSet queryVersionData() {
        // The ref prefixes keep these columns from clashing with formula fields in the coGroup.
        // Only versions of type "C" whose effective window includes the expand time are read.
        String selectFields = "id refversionid, material refmaterialid, effectdate versioneffectivetime";
        QFilter[] filters = new QFilter[]{
                new QFilter("type", "=", "C"),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("effectdate", "<=", expandTime),
                new QFilter("invaliddate", ">=", expandTime)
        };
        return algo.createDataSet(new Input[]{
                new OrmInput(this.getClass().getSimpleName(), "bd_programeversion", selectFields, filters)
        });
    }

    private boolean isOutputByRatio(Long orgId) {
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("fmm_proparamsconfig", "israte",
                new QFilter[]{new QFilter("createorg", "=", orgId)});
        // If the org has no config record, ratio mode is off.
        return object != null && object.getBoolean("israte");
    }

    /**
     * 增加版本和生效日期之间的时间差
     */
    private DataStream addVersionTimeDiff(ExecutionEnvironment executionEnvironment, DataStream dataStream) {
        // The version data is queried once, on the first level that needs it, and reused for the
        // levels after it.
        if (versionDataSet == null) {
            this.versionDataSet = this.queryVersionData();
        }
        DataStream versionDataStream = executionEnvironment.fromInputs(new Input[]{new DataSetInput(this.versionDataSet.copy())});
        RowMeta leftRowMeta = dataStream.getRowMeta();
        RowMeta rightRowMeta = versionDataStream.getRowMeta();
        // The result layout is the formula row layout plus one Long column, versiontimediff. It is
        // matched on version to refversionid and material to refmaterialid.
        RowMeta resultRowMeta = DataSetUtils.newRowMeta(leftRowMeta, new Field[]{new Field("versiontimediff", DataType.LongType)});
        CommonCoGroupFunction coGroupFunction = new AddVersionTimeCoGroupFunction(expandTime, leftRowMeta, rightRowMeta, resultRowMeta);
        List<Tuple<String, String>> onFieldList = new ArrayList<>(10);
        onFieldList.add(new Tuple<>("version", "refversionid"));
        onFieldList.add(new Tuple<>("material", "refmaterialid"));
        return dataStream.coGroup(versionDataStream, onFieldList, coGroupFunction);
    }

    /**
     * 查询字段
     */
    private String getSelectFields() {
        // Entry fields are given flat aliases so later steps can read them by name, for example
        // groupentity.entrymaterial as entrymaterial and entryentity.id as processentryid.
        String selectFields = "id, bom, number, auxpro, version, proroute, material, auditdate, groupentity.id materialentryid, groupentity.prodtype prodtype, groupentity.entryunit entryunit, groupentity.entryqtytype entryqtytype, groupentity.fixscrap fixscrap, groupentity.scraprate scraprate, groupentity.entryauxproperty entryauxproperty, groupentity.entryvaliddate entryvaliddate, groupentity.entryinvaliddate entryinvaliddate, groupentity.proentryid proentryid, groupentity.entrymaterial entrymaterial, groupentity.entryprono entryprono, groupentity.groupstatgedesc groupstatgedesc, groupentity.prodstage prodstage, groupentity.qtynumerator qtynumerator, groupentity.qtydenominator qtydenominator, groupentity.entryisreplace entryisreplace, groupentity.entryisjumplevel entryisjumplevel, groupentity.entrymaterialattr entrymaterialattr, entryentity.id processentryid";
        if (outputByRatio) {
            selectFields += ", prorate outputratio, groupentity.assignentryprorate entryoutputratio";
        }
        return selectFields;
    }
}
