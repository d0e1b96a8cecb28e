/*
 * Recalculates the planned start and end dates of project tasks and keeps the links between tasks
 * consistent. A changed task's dates are derived from its project calendar or its predecessors.
 * The project's tasks, subsection rows and predecessor links are then loaded into a map of
 * TaskNode objects keyed by task id. TaskForwardCalculator pushes the dates forward through that
 * graph, and updateBizTime writes the results back, optionally reshaping resource demand rows.
 * Separate entry points check for predecessor cycles and mirror a task's predecessor entries as
 * successor entries on the tasks it depends on.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.fmm.business.pojo.PeriodOp;
import kd.pmc.fmm.business.pojo.ResourceGroupOp;
import kd.pmc.pmts.business.task.cal.TaskCycleChecker;
import kd.pmc.pmts.business.task.cal.TaskForwardCalculator;
import kd.pmc.pmts.common.model.ProjectCalInfo;
import kd.pmc.pmts.common.model.TaskNode;
import kd.pmc.pmts.common.model.TaskPostEntry;
import kd.pmc.pmts.common.util.DateCalUtils;

/**
 * 项目任务计算类
 */
public class SimpleTaskCaculateHelper {
	
	//一天的毫秒数
	public static BigDecimal ONEDAYMS = new BigDecimal(1000*60*60*24);

	//一小时的毫秒数
	public static BigDecimal ONEHOURMS = new BigDecimal(1000*60*60);

	/**
	 * Handles only the first task of the array: it can take new dates from its predecessor
	 * entries, and then delayed date recalculation is started for it through PmtsTaskValueHelper.
	 */
	public static void caculateTask(DynamicObject[] dyos,String pageId){
		// A null or empty array returns at once.
		if(!ArrayUtils.isNotEmpty(dyos))return;
		//校验是否存在循环引用
		boolean hascircle = checkCircle(dyos);
		if(hascircle)return;
		DynamicObject object = dyos[0];
		//重新计算任务时间 按前置关系 可能会有延期
		DynamicObjectCollection prePositiontaskentry = object.getDynamicObjectCollection("prepositiontaskentry");
		//计算任务 项目之间的延期时间
		Map<String, Date> dateMap = PmtsTaskDelayHelper.calDateByPreTask(prePositiontaskentry, object.getBigDecimal("plantime"),null);
		if(!dateMap.isEmpty()) {
			object.set("planstartdate", dateMap.get("planstartdate"));
			object.set("planenddate", dateMap.get("planenddate"));
			PmtsTaskDelayHelper.setSubTaskData(object, dateMap);
			SaveServiceHelper.update(object);
		}
		//启动计算任务时间
		PmtsTaskValueHelper.startCalTaskDateDalayed(object,pageId);
	}

	/**
	 * Resets a task to start on the project's first day. The end is derived from its planned days
	 * and the project calendar, and both dates must lie inside that calendar's range. The task is
	 * then saved and the forward scheduling of its successors is started.
	 */
	public static void updateDateByDayOne(DynamicObject taskDyn){
		DynamicObject project = taskDyn.getDynamicObject("projectnum");
		// The project's expected start is the default, used only when no day-one date is found.
		Date planstartdate = project.getDate("expstartdate");
		//判断第一天对应的时间
		Date dayOne = PmtsTaskValueHelper.queryDayOneDate(project.getLong("id"),0L);
		if(dayOne != null) {
			//以简单任务中设置的第一天为准，优先使用
			planstartdate = dayOne;
		}
		DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project","pjcale, createorg",new QFilter[]{new QFilter("id", "=", taskDyn.getLong("projectnum.id"))});
		long calendarId = projectDyn.getLong("pjcale");
		// The end date is computed by DateCalUtils from the start, the planned days and the
		// project calendar of the creating org, so non-working time in that calendar can stretch
		// the span.
		Date planenddate = DateCalUtils.calEndTimeByCalendar(planstartdate, taskDyn.getBigDecimal("plantime"), null, calendarId,projectDyn.getLong("createorg"));
		taskDyn.set("planstartdate",planstartdate);
		taskDyn.set("planenddate",planenddate);
		DynamicObject calendarObj = QueryServiceHelper.queryOne("mpdm_calendar", "startdate, enddate", new QFilter[]{new QFilter("id", "=", calendarId)});
		if (calendarObj != null) {
			Date startDate = calendarObj.getDate("startdate");
			Date endDate = calendarObj.getDate("enddate");
			// The range check runs only when the calendar exists and has both bounds; a calendar
			// without a start or end date lets any dates through.
			if ((startDate != null) && (endDate != null)) {
				// The bounds are inclusive: a start equal to the calendar's start date or end date
				// is accepted.
				if (startDate.compareTo(planstartdate) > 0 || endDate.compareTo(planstartdate) < 0) {
					throw new KDBizException(ResManager.loadKDString("计划开始时间超出日历范围。", "SimpleTaskCaculateHelper_1", "mmc-fmm-business"));
				}
				if (startDate.compareTo(planenddate) > 0 || endDate.compareTo(planenddate) < 0) {
					throw new KDBizException(ResManager.loadKDString("计划完成日期超出日历范围。","SimpleTaskCaculateHelper_2", "mmc-fmm-business"));
				}
			}
		}
		Map<String, Date> subDateMap = new HashMap<>();
		subDateMap.put("planstartdate",planstartdate);
		subDateMap.put("planenddate",planenddate);
		// The subsection rows are re-dated from the same start and end, using the same calendar
		// and org as the task itself.
		PmtsTaskDelayHelper.setSubTaskData(taskDyn, subDateMap, calendarId,projectDyn.getLong("createorg"));
		// Saving before caculateNewTask means its database queries read this task's stored values
		// rather than the previous ones; the first node's own dates are still taken from taskDyn.
		SaveServiceHelper.update(taskDyn);
		caculateNewTask(taskDyn);
	}

	/**
	 * 根据正向排程算法 计算开始时间 结束时间
	 */
	public static void caculateNewTask(DynamicObject dyo){
		// A null task does nothing.
		if(Objects.nonNull(dyo)){
			//查询项目日历
			DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project","pjcale,calendargroup,createorg",new QFilter[]{new QFilter("id", "=", dyo.getLong("projectnum.id"))});
			long calendarId = projectDyn.getLong("pjcale");
			ProjectCalInfo projectCalInfo = new ProjectCalInfo();
			projectCalInfo.setCalendarId(calendarId);
			// The calendar group string goes into ProjectCalInfo as the delay calendar type, next
			// to the calendar id and creating org used for date arithmetic.
			projectCalInfo.setDelayCalendarType(projectDyn.getString("calendargroup"));
			projectCalInfo.setCreateOrgId(projectDyn.getLong("createorg"));
			List<QFilter> defaultFilters = getDefaultFilters(dyo.getLong("projectnum.id"));
			Map<Long,TaskNode> nodeMap = new HashMap<>();
			// The project-level node is stored under key 0. Query rows whose predecessor id reads
			// as 0 therefore attach to it and start the graph.
			TaskNode topnode = new TaskNode(dyo.getString("projectnum.number"));
			topnode.setCalendarId(calendarId);
			nodeMap.put(0L,topnode);
			// The query flattens the predecessor entries, so a task with several predecessors
			// comes back once per predecessor. Each repeat puts an equal node under the same id.
			DynamicObjectCollection objectCollection = QueryServiceHelper.query("pmts_task","taskcalendar,prepositiontaskentry.taskrelation as relative,prepositiontaskentry.predelayed as delaytime,prepositiontaskentry.prepositiontask.id as parentid" +
					",id,prepositiontaskentry.prepositiontask.name as parentname,number,plantime,needtime,wbs.id as wbsid,planstartdate as  starttime,planenddate as endtime",defaultFilters.toArray(new QFilter[defaultFilters.size()]));
			objectCollection.stream().forEach(row -> {
				TaskNode node = new TaskNode(row.getString("number"));
				node.setNodeid(row.getLong("id"));
				node.setStarttime(row.getDate("starttime"));
				node.setEndtime(row.getDate("endtime"));
				// Planned days are turned into milliseconds: 1.5 days × 86,400,000 = 129,600,000.
				// Fractions of a millisecond are dropped by longValue.
				node.setPlantime(row.getBigDecimal("plantime").multiply(ONEDAYMS).longValue());
				node.setPlanDay(row.getBigDecimal("plantime"));
				long taskCalendar = row.getLong("taskcalendar");
				// A task without its own calendar (id 0) uses the project calendar.
				node.setCalendarId(taskCalendar == 0 ? calendarId:taskCalendar);
				nodeMap.put(row.getLong("id"),node);
			});
			// 子任务数
			defaultFilters.add(new QFilter("subsectionentry.id", "is not null", null));
			DynamicObjectCollection subCollection = QueryServiceHelper.query("pmts_task",
					"id,subsectionentry.id as subid, subsectionentry.seq as seq, subsectionentry.subplanstartdate as  starttime, " +
							"subsectionentry.subplantime as plantime,subsectionentry.subsubplanenddate as endtime",
					defaultFilters.toArray(new QFilter[defaultFilters.size()]),
					"subsectionentry.subplanstartdate");
			// Subsection rows are grouped by owning task id, and each becomes a node named by its
			// seq. The query's order by subplanstartdate sets the order within each list.
			Map<Long, List<TaskNode>> subMap = subCollection.stream().collect(Collectors.groupingBy(v -> v.getLong("id"), Collectors.mapping(v ->{
				TaskNode subNode = new TaskNode(v.getString("seq"));
				subNode.setNodeid(v.getLong("subid"));
				subNode.setStarttime(v.getDate("starttime"));
				subNode.setEndtime(v.getDate("endtime"));
				subNode.setPlantime(v.getBigDecimal("plantime").multiply(ONEDAYMS).longValue());
				subNode.setPlanDay(v.getBigDecimal("plantime"));
				return subNode;
			}, Collectors.toList())));
			// Subsections whose task did not appear in the first query are ignored.
			subMap.entrySet().forEach(x -> {
				if(nodeMap.containsKey(x.getKey())){
					nodeMap.get(x.getKey()).setSubTaskList(x.getValue());
				}
			});
			// Each flattened row becomes an edge from its predecessor (grouping key) to the task
			// node, carrying the delay in milliseconds and the relation type. For example, a delay
			// of 2 days gives 172,800,000. A missing delay or relation leaves the entry's
			// defaults.
			Map<Long, List<TaskPostEntry>> collect = objectCollection.stream().collect(Collectors.groupingBy(v -> v.getLong("parentid"),Collectors.mapping(v -> {
				TaskPostEntry postEntry = new TaskPostEntry(nodeMap.get(v.getLong("id")));
				if(Objects.nonNull(v.get("delaytime"))){
					postEntry.setDelaytime(v.getBigDecimal("delaytime").multiply(ONEDAYMS).longValue());
					postEntry.setDelay(v.getBigDecimal("delaytime"));
				}
				if(Objects.nonNull(v.get("relative"))){
					postEntry.setRelative(v.getString("relative"));
				}
				return postEntry;
			},Collectors.toList())));
			// The grouping keys are distinct, so each predecessor node's entry list is appended to
			// by one stream element only.
			collect.entrySet().parallelStream().forEach(v ->{
				if(nodeMap.containsKey(v.getKey())){
					nodeMap.get(v.getKey()).getTaskPostEntries().addAll(v.getValue());
				}
			});
			//nodemap构造完成
			TaskNode firstnode = nodeMap.get(dyo.getLong("id"));
			firstnode.setStarttime(dyo.getDate("planstartdate"));
			firstnode.setEndtime(dyo.getDate("planenddate"));
			firstnode.setPlantime(dyo.getBigDecimal("plantime").multiply(ONEDAYMS).longValue());
			firstnode.setPlanDay(dyo.getBigDecimal("plantime"));
			TaskForwardCalculator forwardCalculator = new TaskForwardCalculator();
			// Only the nodes returned by the forward calculation are written back.
			Set<TaskNode> nodes = forwardCalculator.forwardCalNonRecursive(firstnode,nodeMap, projectCalInfo);
			//计算结束 需要将得到的结果更新到平台上
			updateBizTime(nodes);
		}
	}

	/**
	 * Writes calculated node dates back to the stored tasks and their subsection rows. When the
	 * app parameter asks for it, it also recomputes resource demand periods, then saves every
	 * loaded task.
	 */
	public static void updateBizTime(Set<TaskNode> nodes){
		Object[] ids = nodes.stream().map(n -> n.getNodeid()).toArray();
		// Nodes whose start or end is still 0 are left out, so their tasks are loaded and saved
		// without date changes. For duplicate ids, the first node wins.
		Map<Long, TaskNode> nodeMap = nodes.stream().filter(x -> (x.getStarttime() != 0 && x.getEndtime() != 0)).collect(Collectors.toMap(n -> n.getNodeid(), n -> n, (v1, v2) -> v1));
		DynamicObject[] bizdatas = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("pmts_task"));
		//判断计划是否同步资源时间
		String app = "pmpd";
		// The parameter is read from the "pmpd" app at the root org. Only a Boolean true value
		// turns on the resource recalculation below.
		DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{new QFilter("number", "=", app)});
		Object isResourceChange = SystemParamServiceHelper.loadAppParameterFromCache(
				new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()),
				"resourcedatechangebyplan");
		for (DynamicObject bizdata : bizdatas) {
			if(nodeMap.containsKey(bizdata.getLong("id"))){
				TaskNode node = nodeMap.get(bizdata.getLong("id"));
				bizdata.set("planstartdate",new Date(node.getStarttime()));
				bizdata.set("planenddate",new Date(node.getEndtime()));
				List<TaskNode> subTaskList = node.getSubTaskList();
				if(CollectionUtils.isNotEmpty(subTaskList)){
					DynamicObjectCollection subColl = bizdata.getDynamicObjectCollection("subsectionentry");
					for (DynamicObject dynamicObject : subColl) {
						// Subsection rows are matched to subsection nodes by row id. Rows without
						// a calculated node keep their dates.
						TaskNode subNode = subTaskList.stream().filter(x -> x.getNodeid().longValue() == dynamicObject.getLong("id")).findFirst().orElse(null);
						if(subNode != null) {
							dynamicObject.set("subplanstartdate", new Date(subNode.getStarttime()));
							dynamicObject.set("subsubplanenddate", new Date(subNode.getEndtime()));
						}
					}
				}
				if(isResourceChange instanceof Boolean && (Boolean)isResourceChange){
					calByTimeChange(new Date(node.getStarttime()),new Date(node.getEndtime()),bizdata);
				}
			}
		}
		if(bizdatas.length > 0){
			SaveServiceHelper.save(bizdatas);
		}
	}

	/**
	 * 根据时间重新计算资源
	 */
	public  static void calByTimeChange(Date planstartdate, Date planenddate, DynamicObject task) {
		//人员资源
		DynamicObjectCollection hmEntrys = task.getDynamicObjectCollection("hmresourcesentity");
		// Maps each resource key to the indexes of its rows. Rows that build equal keys share one
		// list.
		Map<ResourceGroupOp,List<Integer>>  hmReourceMap =  new HashMap<>(16);
		for (int i = 0;i < hmEntrys.size();i++) {
			DynamicObject hmEntry = hmEntrys.get(i);
			String hstype = hmEntry.getString("hstype");
			DynamicObject resource = null;
			// Type "A" takes the resource from hsusersys and "C" from manresourcegroup. Any other
			// type gives a null resource, which still forms its own key.
			if(StringUtils.equalsIgnoreCase(hstype, "A")) {
				resource = hmEntry.getDynamicObject("hsusersys");
			}else if (StringUtils.equalsIgnoreCase(hstype, "C")) {
				resource = hmEntry.getDynamicObject("manresourcegroup");
			}
			DynamicObject rule = hmEntry.getDynamicObject("hmrule");
			ResourceGroupOp resouGroupResource = new ResourceGroupOp(Objects.isNull(resource) ? null: resource.getPkValue(), rule,
					planstartdate, planenddate);
			List<Integer> integers = hmReourceMap.get(resouGroupResource);
			if(Objects.isNull(integers)) {
				integers = new ArrayList<>(16);
				hmReourceMap.put(resouGroupResource, integers);
			}
			integers.add(i);
		}
		for (Map.Entry<ResourceGroupOp, List<Integer>> entry : hmReourceMap.entrySet()) {
			ResourceGroupOp key = entry.getKey();
			List<Integer> value = entry.getValue();
			// A key without periods leaves its rows unchanged.
			List<PeriodOp> periods = key.getPeriod();
			if(Objects.isNull(periods)) {
				continue;
			}
			// The i-th period reuses the i-th row of the group. Extra periods get new rows copied
			// from the group's first row. For example, rows [2, 5] and 3 periods give period 0 →
			// row 2, period 1 → row 5, and period 2 → a new copy of row 2. Rows beyond the period
			// count keep their old dates.
			for (int i = 0; i < periods.size(); i++) {
				PeriodOp periodOp = periods.get(i);
				Date beginDate = periodOp.getBeginDate();
				Date endDate = periodOp.getEndDate();
				DynamicObject needChangeRow = null;
				if(value.size() > i) {
					Integer integer = value.get(i);
					needChangeRow = hmEntrys.get(integer);
				}else {
					needChangeRow = hmEntrys.addNew();
					Integer integer = value.get(0);
					DynamicObject needCopyRow = hmEntrys.get(integer);
					DataEntityPropertyCollection properties = needCopyRow.getDynamicObjectType().getProperties();
					for (IDataEntityProperty property : properties) {
						String name = property.getName();
						// id and seq are not copied, so the new row keeps its own identity and
						// position.
						if(!StringUtils.equalsIgnoreCase(name, "id")
								&&!StringUtils.equalsIgnoreCase(name, "seq")){
							needChangeRow.set(name, needCopyRow.get(name));
						}
					}
				}
				// Human rows use demandbegdate/demandendate, while equipment rows below use
				// demandbegindate/demandenddate.
				needChangeRow.set("demandbegdate", beginDate);
				needChangeRow.set("demandendate", endDate);
			}
		}
		// Equipment rows follow the same grouping and spreading as the human rows, keyed on
		// equipmentnum and eqrule.
		DynamicObjectCollection eqEntrys = task.getDynamicObjectCollection("equipmententry");
		Map<ResourceGroupOp,List<Integer>>  eqReourceMap =  new HashMap<>(16);
		for (int i = 0;i < eqEntrys.size();i++) {
			DynamicObject eqEntry = eqEntrys.get(i);
			DynamicObject resource = eqEntry.getDynamicObject("equipmentnum");
			DynamicObject rule = eqEntry.getDynamicObject("eqrule");
			ResourceGroupOp resouGroupResource = new ResourceGroupOp(Objects.isNull(resource) ? null: resource.getPkValue(), rule,
					planstartdate, planenddate);
			List<Integer> integers = eqReourceMap.get(resouGroupResource);
			if(Objects.isNull(integers)) {
				integers = new ArrayList<>(16);
				eqReourceMap.put(resouGroupResource, integers);
			}
			integers.add(i);
		}
		for (Map.Entry<ResourceGroupOp, List<Integer>> entry : eqReourceMap.entrySet()) {
			ResourceGroupOp key = entry.getKey();
			List<Integer> value = entry.getValue();
			List<PeriodOp> periods = key.getPeriod();
			if(Objects.isNull(periods)) {
				continue;
			}
			for (int i = 0; i < periods.size(); i++) {
				PeriodOp periodOp = periods.get(i);
				Date beginDate = periodOp.getBeginDate();
				Date endDate = periodOp.getEndDate();
				DynamicObject needChangeRow = null;
				if(value.size() > i) {
					Integer integer = value.get(i);
					needChangeRow = eqEntrys.get(integer);
				}else {
					needChangeRow = eqEntrys.addNew();
					Integer integer = value.get(0);
					DynamicObject needCopyRow = eqEntrys.get(integer);
					DataEntityPropertyCollection properties = needCopyRow.getDynamicObjectType().getProperties();
					for (IDataEntityProperty property : properties) {
						String name = property.getName();
						if(!StringUtils.equalsIgnoreCase(name, "id")
								&&!StringUtils.equalsIgnoreCase(name, "seq")){
							needChangeRow.set(name, needCopyRow.get(name));
						}
					}
				}
				needChangeRow.set("demandbegindate", beginDate);
				needChangeRow.set("demandenddate", endDate);
			}
		}
	}

	//校验前置任务关系是否存在循环引用
	public static void checkCycle(DynamicObject dyn){
		if(dyn != null){
			List<QFilter> defaultFilters = getDefaultFilters(dyn.getLong("projectnum.id"));
			Map<Long,TaskNode> nodeMap = new HashMap<>();
			TaskNode topnode = new TaskNode(dyn.getString("projectnum.number"));
			nodeMap.put(0L,topnode);
			DynamicObjectCollection objectCollection = QueryServiceHelper.query("pmts_task","projectnum.name as project,prepositiontaskentry.prepositiontask.id as parentid" +
					",id,prepositiontaskentry.prepositiontask.name as parentname,number,plantime,needtime,wbs.id as wbsid",defaultFilters.toArray(new QFilter[defaultFilters.size()]));
			objectCollection.stream().forEach(row -> {
				TaskNode node = new TaskNode(row.getString("number"));
				node.setNodeid(row.getLong("id"));
				nodeMap.put(row.getLong("id"),node);
			});
			// Each predecessor id maps to the ids of the tasks that list it as a predecessor.
			Map<Long, List<Long>> collect = objectCollection.stream().collect(Collectors.groupingBy(v -> v.getLong("parentid"),Collectors.mapping(v -> v.getLong("id"),Collectors.toList())));
			//准备完毕
			collect.entrySet().parallelStream().forEach( v ->  {
				if(nodeMap.containsKey(v.getKey())){
					TaskNode curnode = nodeMap.get(v.getKey());
					// Every node whose id is in the list is added as a child of the predecessor
					// node.
					List<TaskNode> nodes = nodeMap.entrySet().stream().filter(n ->  v.getValue().contains(n.getKey())).map(n -> n.getValue()).collect(Collectors.toList());
					for (TaskNode node : nodes) {
						curnode.addChild(node);
					}
				}
			});
			TaskCycleChecker cycleChecker = new TaskCycleChecker();
			//当前任务
			long taskId = dyn.getLong("id");
			// A task not returned by the query, such as an unsaved one, is not checked.
			if(nodeMap.containsKey(taskId)){
				List<TaskNode> cycle = cycleChecker.detectCycle(nodeMap.get(taskId));
				if(CollectionUtils.isNotEmpty(cycle)){
					throw new KDBizException(ResManager.loadKDString("存在循环引用，引用路径为：%s。","SimpleTaskCaculateHelper_0", "mmc-fmm-business",
							cycle.stream().map(TaskNode::toString).reduce((a,b) -> a +" -> "+b).get()));
				}
			}
		}
	}

	/**
	 * Restricts queries to one project's tasks whose version is empty or 0. The list is mutable so
	 * callers can append filters.
	 */
	private static List<QFilter> getDefaultFilters(Long projectid) {
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(new QFilter("projectnum","=",projectid));
		filters.add(new QFilter("version", "is null", null).or("version", "=", 0));
		return filters;
	}

	/**
	 * 简单任务更新 关联任务
	 * @param newTaskDyn
	 * @param oldTaskDyn
	 */
	public static void updateReleationTask(DynamicObject newTaskDyn, DynamicObject oldTaskDyn) {
		DynamicObjectCollection afterEntry = newTaskDyn.getDynamicObjectCollection("prepositiontaskentry");
		// With no old task, every current predecessor counts as added.
		DynamicObjectCollection boforeEntry = oldTaskDyn == null ? new DynamicObjectCollection() : oldTaskDyn.getDynamicObjectCollection("prepositiontaskentry");

		List<DynamicObject> deleteList = new ArrayList<>();
		List<DynamicObject> addList = new ArrayList<>();
		List<DynamicObject> updateList = new ArrayList<>();

		for (DynamicObject beforeObject : boforeEntry) {
			DynamicObject beforepositiontask = beforeObject.getDynamicObject("prepositiontask");
			if(beforepositiontask != null) {
				boolean isIdEquals = false;
				for (DynamicObject afterObject : afterEntry) {
					DynamicObject afterpositiontask = afterObject.getDynamicObject("prepositiontask");
                    if(afterpositiontask == null) {
                        continue;
                    }
					// Ids are compared as strings. Entries without a predecessor task are skipped
					// on both sides.
					isIdEquals = org.apache.commons.lang.StringUtils.equals(beforepositiontask.getString("id"),afterpositiontask.getString("id"));
					if(!isIdEquals) {
						continue;
					}

					boolean isPostionEquals = org.apache.commons.lang.StringUtils.equals(beforeObject.getString("taskrelation"), afterObject.getString("taskrelation"));
					boolean isDelayedEquals = Objects.equals(beforeObject.get("predelayed"), afterObject.get("predelayed"));
					// A predecessor present in both versions is marked for update only when its
					// relation type or delay differs.
					if(!isPostionEquals || !isDelayedEquals) {
						updateList.add(afterpositiontask);
					}
					break;
				}
				// If the loop ends without a match, the flag is false, so the predecessor was
				// removed.
				if(!isIdEquals) {
					deleteList.add(beforepositiontask);
				}
			}
		}

		for (DynamicObject afterObject : afterEntry) {
			DynamicObject afterpositiontask = afterObject.getDynamicObject("prepositiontask");
			if(afterpositiontask != null) {
				boolean isIdEquals = false;
				for (DynamicObject beforeObject : boforeEntry) {
					DynamicObject beforepositiontask = beforeObject.getDynamicObject("prepositiontask");
                    if(beforepositiontask != null) {
                        isIdEquals = org.apache.commons.lang.StringUtils.equals(beforepositiontask.getString("id"),
                            afterpositiontask.getString("id"));
                        if(isIdEquals) {
                            break;
                        }
                    }
				}
				// A predecessor with no match in the old entries is new.
				if(!isIdEquals) {
					addList.add(afterpositiontask);
				}
			}
		}

		//如果关联任务被删除， 则去掉该关联任务下的后置任务关系
		if(CollectionUtils.isNotEmpty(deleteList)) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pmts_task",
					"postpositiontask, taskrelationtwo, postdelayed",
					new QFilter[] { new QFilter("id", "in", deleteList.stream().map(x -> x.getLong("id")).collect(Collectors.toList())) });
			for (DynamicObject dynamicObject : dynamicObjects) {
				DynamicObjectCollection postColl = dynamicObject.getDynamicObjectCollection("postpositiontaskentry");
				// Drops every successor row on the removed predecessor that points back at this
				// task.
				postColl.removeIf(x -> x.getLong("postpositiontask.id") == newTaskDyn.getLong("id"));
			}
			SaveServiceHelper.save(dynamicObjects);
		}

		//如果关联任务被新增， 则增加该关联任务下的后置任务关系
		if(CollectionUtils.isNotEmpty(addList)) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pmts_task",
					"postpositiontask, taskrelationtwo, postdelayed",
					new QFilter[] { new QFilter("id", "in", addList.stream().map(x -> x.getLong("id")).collect(Collectors.toList())) });
			for (DynamicObject dynamicObject : dynamicObjects) {
				DynamicObjectCollection postColl = dynamicObject.getDynamicObjectCollection("postpositiontaskentry");
				// The relation and delay for the new successor row come from the first current
				// entry naming that predecessor.
				DynamicObject preEntry = afterEntry.stream().filter(x -> x.getLong("prepositiontask.id") == dynamicObject.getLong("id")).findFirst().orElse(null);
				if(preEntry != null) {
					DynamicObject addDyn = postColl.addNew();
					addDyn.set("postpositiontask", newTaskDyn);
					addDyn.set("taskrelationtwo", preEntry.get("taskrelation"));
					addDyn.set("postdelayed", preEntry.get("predelayed"));
				}
			}
			SaveServiceHelper.save(dynamicObjects);
		}

		//如果关联任务前后置关系发生变化， 则修改该关联任务的后置任务关系
		if(CollectionUtils.isNotEmpty(updateList)) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pmts_task",
					"postpositiontask, taskrelationtwo, postdelayed",
					new QFilter[] { new QFilter("id", "in", updateList.stream().map(x -> x.getLong("id")).collect(Collectors.toList())) });
			for (DynamicObject dynamicObject : dynamicObjects) {
				DynamicObjectCollection postColl = dynamicObject.getDynamicObjectCollection("postpositiontaskentry");
				for (DynamicObject object : postColl) {
					// Only successor rows that point back at this task are rewritten, with the
					// relation and delay of its current entry.
					if(object.getLong("postpositiontask.id") == newTaskDyn.getLong("id")) {
						DynamicObject preEntry = afterEntry.stream().filter(x -> x.getLong("prepositiontask.id") == dynamicObject.getLong("id")).findFirst().orElse(null);
						object.set("taskrelationtwo", preEntry.get("taskrelation"));
						object.set("postdelayed", preEntry.get("predelayed"));
					}
				}
			}
			SaveServiceHelper.update(dynamicObjects);
		}
	}

	/**
	 * 校验是否存在循环引用
	 */
	public static boolean checkCircle(DynamicObject[] dyos){
		for (DynamicObject dyo : dyos) {
			try {
				checkCycle(dyo);
			} catch (KDBizException e) {
				return true;
			}
		}
		return false;
	}
	private static boolean doCheck(Set<Long> topids, DataSet totalset ){
		return false;
	}
}
