/*
 * Backs the pre-task Gantt and resource/task list pages. It turns the page's filter fields into
 * cached QFilters and a widened date window, rebuilds every Gantt model from its cached build
 * context, and pushes a resource or project/task tree to a custom list control. Gantt drag, resize
 * and delete actions are written back into pmts_task_pre bills: a publish-type A entry is edited
 * in place, any other entry gets a new linked entry, and a demand period must not overlap another
 * period of the same resource. Which source entries the current user sees is decided by
 * getTaskPreBarShowSourceEntryId. cacheInfo must run before ganttUtilsRefresh so the rebuild reads
 * fresh filters.
 */
package kd.pmc.pmts.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelStandardBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.builder.GanttModelBuilder;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmc.fmm.personplan.common.model.ResourceCellModel;
import kd.pmc.fmm.personplan.common.model.ResourceDetailModel;
import kd.pmc.fmm.personplan.common.model.ResourceHeadModel;
import kd.pmc.fmm.personplan.common.model.ResourceInfoModel;
import kd.pmc.pmts.business.extend.TaskPreGanttExtend;

import org.apache.commons.lang3.StringUtils;

/**
 * Mixes static helpers with instance methods. The only instance state is isResourceViewFalg, which
 * buildDataMap can set to true and nothing here sets back to false, so an instance keeps that
 * value for the rest of its life.
 */
public class TaskPreHelper {
	private static  Log logger = LogFactory.getLog(TaskPreHelper.class);
	
	/**
	 * True when the page shows viewswitch A. buildDataMap assigns it before calling createHeader,
	 * which reads it to choose the header key and columns; the two then build a resource-category
	 * tree instead of a project/task tree.
	 */
	boolean isResourceViewFalg = false;

	/**
	 * The order matters. cacheInfo first writes the current filters and date window into the page
	 * cache, then the models are rebuilt from that cache, and only then is any TaskPreGanttExtend
	 * plugin given the refreshed view.
	 */
	public  static void ganttRefresh(IFormView view) {

		// 缓存页面数据
		cacheInfo(view);
		// 甘特图刷新
		ganttUtilsRefresh(view);

		// Plugins registered under this extension key run after the standard refresh. The lambda
		// returns null, so callReplace yields nothing that is used here.
		PluginProxy<TaskPreGanttExtend> pluginProxy = PluginProxy.create(TaskPreGanttExtend.class,
				"FMM_PRETASK_GANTTUPDATA_EXT");
		pluginProxy.callReplace(plugin -> {
			plugin.afterGanttRefresh(view);
			return null;
		});
	}

	/**
	 * For each data model type on the page it takes the cached GanttBuildContext, marks it as a
	 * refresh, clears its custom data and source maps, and overlays the user's current page-show
	 * settings on its scheme. It then packages a new GanttGlobalModel and sends it to the control
	 * mapped to that model type. It returns without doing anything when either the model type list
	 * or the control map is missing.
	 */
	public static void ganttUtilsRefresh(IFormView view) {
		List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(view.getPageId());

		Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(view.getPageId());
		if (null == modelTypeToCtrlMap || null == dataModelTypeList) {
			return;
		}
		for (String dataModelType : dataModelTypeList) {
			// A build context is expected in the page cache for every listed model type. This
			// method never creates one; it only mutates the cached one.
			GanttBuildContext ganttBuildContext = (GanttBuildContext) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(),
					dataModelType, "ganttBuildContext");
			ganttBuildContext.setGanttRefresh(true);
			ganttBuildContext.getCustomDataMap().clear();
			ganttBuildContext.getCustomGanttSourceMap().clear();

			GanttViewSchemModel s = ganttBuildContext.getSchemModel();
			// The view must be a ListView, because the page-show settings come from the list's
			// user configuration. copyProperties then copies them onto the cached scheme object,
			// which is set back on the context.
			GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) view);
			GanttDataUtils.copyProperties(s, pageShowSet);

			ganttBuildContext.setSchemModel(s);

			AbstractGanttModelBuild build = new GanttModelStandardBuild();
			GanttModelBuilder builder = new GanttModelBuilder(build);
			GanttGlobalModel model = builder.packaging(ganttBuildContext);

			Map<String, Object> pageDataMap = model.getPageData();
			Map<String, Object> toDoMap = model.getTodo();
			GanttUtils.dealSelectAndExpand("pageData", ganttBuildContext, pageDataMap, view, dataModelType);
			GanttUtils.dealSelectAndExpand("todo", ganttBuildContext, toDoMap, view, dataModelType);
			// Records how many Gantt charts share the page; it is the same count for every model
			// type in this loop.
			ganttBuildContext.getmGanttViewSchemModel().setGanttNums(dataModelTypeList.size());

			GanttUtils.setShowSet(model, view);

			String entityId = view.getEntityId();
			Set<String> set = new HashSet<>(16);
			set.add("pmts_task_pre_gantt");
			set.add("pmts_task_pre_task_gantt");
			if(set.contains(entityId)){
				pageDataMap = (Map<String, Object>) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(),dataModelType,"pmts_task_pre_task_pc_dataMap");
			}

			model.setPageData(pageDataMap);
			model.setTodo(toDoMap);
			model.setStayInPlace(true);
			// 需要重新设置
			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType,
					"model", model);
			// The model and its view scheme are written back per model type, so later commands on
			// this page read the refreshed state rather than the previous build.
			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType,
					"viewSchem", model.getViewSchem());

			// The control key comes from the page's model-type-to-control map. The refreshed model
			// is pushed to that control directly.
			String ganttCtl = modelTypeToCtrlMap.get(dataModelType);
			CustomControl custCtl = view.getControl(ganttCtl);
			custCtl.setData(model);
		}

	}

	/**
	 * Reads the filter fields from the view model and caches them as QFilters. When viewswitch is
	 * B, it limits entries to the source entries the current user may see and adds an optional
	 * filter from the chosen resources. Otherwise it filters by the chosen tasks and by projects
	 * derived from them and from mulproject. The date bounds are widened and cached as millisecond
	 * strings.
	 */
	public static void cacheInfo(IFormView view) {
		TaskPreHelper taskPreHelper = new TaskPreHelper();
		// Each filter stays null unless its branch finds ids, and a null filter is cached as it
		// is.
		QFilter cacheQfilter = null, sourceQFilter = null, taskQFilter = null, projectQFilter = null;
		String viewswitch = (String) view.getModel().getValue("viewswitch");
		Date begindate = (Date) view.getModel().getValue("begindate");
		Date enddate = (Date) view.getModel().getValue("enddate");
		Set<Long> resourceIdSet = new HashSet<>(16);
		if (StringUtils.equals("B", viewswitch)) {
			// 序时簿中当前可显示的源分录
			Set<Long> sourceEntryIdSet = taskPreHelper.getTaskPreBarShowSourceEntryId(new ArrayList<QFilter>(10));
			cacheQfilter = new QFilter("sourceentryentity.id", "in", sourceEntryIdSet);
			// Rows of the multi-select whose base data or primary key is empty are skipped. Only
			// real ids end up in resourceIdSet, which is also cached on its own below.
			DynamicObjectCollection resourceDyns = (DynamicObjectCollection) view.getModel().getValue("mulresource");
			if (!CollectionUtils.isEmpty(resourceDyns)) {
				for (DynamicObject resourceDyn : resourceDyns) {
					DynamicObject sourceBaseDyn = resourceDyn.getDynamicObject("fbasedataid");
					if (null == sourceBaseDyn || null == sourceBaseDyn.getPkValue()) {
						continue;
					}
					Long sourceDymId = sourceBaseDyn.getLong("id");
					resourceIdSet.add(sourceDymId);
				}
			}
			// The collected resource ids become an in-filter on sourceentryentity.id, and that
			// filter exists only when at least one id was found.
			if (!CollectionUtils.isEmpty(resourceIdSet)) {
				sourceQFilter = new QFilter("sourceentryentity.id", "in", resourceIdSet);
			}

		} else {
			Set<Long> taskIdSet = new HashSet<>(16);
			// The chosen task ids become an in-filter on the bill id. With no task chosen,
			// taskQFilter stays null.
			DynamicObjectCollection taskDyns = (DynamicObjectCollection) view.getModel()
					.getValue("multask");
			if (!CollectionUtils.isEmpty(taskDyns)) {
				for (DynamicObject taskDyn : taskDyns) {
					DynamicObject taskBaseDyn = taskDyn.getDynamicObject("fbasedataid");
					if (null == taskBaseDyn || null == taskBaseDyn.getPkValue()) {
						continue;
					}
					Long taskDymId = taskBaseDyn.getLong("id");
					taskIdSet.add(taskDymId);
				}
			}
			if (!CollectionUtils.isEmpty(taskIdSet)) {
				taskQFilter = new QFilter("id", "in", taskIdSet);
			}

			// The chosen projects are collected the same way. They are used below only to narrow
			// or replace the projects of the chosen tasks.
			Set<Long> mulprojectIdSet = new HashSet<>(16);
			DynamicObjectCollection mulprojectDyns = (DynamicObjectCollection) view.getModel()
					.getValue("mulproject");
			if (!CollectionUtils.isEmpty(mulprojectDyns)) {
				for (DynamicObject projectDyn : mulprojectDyns) {
					DynamicObject projectBaseDyn = projectDyn.getDynamicObject("fbasedataid");
					if (null == projectBaseDyn || null == projectBaseDyn.getPkValue()) {
						continue;
					}
					Long projectId = projectBaseDyn.getLong("id");
					mulprojectIdSet.add(projectId);
				}
			}
			//通过taskIdSet查到的工程与mulprojectIdSet取交集过滤
			Set<Long> projectIdSet = new HashSet<>(16);
			// Each chosen task's projectnum is read from pmts_task_pre, giving the projects that
			// the task selection implies.
			QFilter qfilter = new QFilter("id", "in", taskIdSet);
			String selectProperties = "projectnum", entityNumber = "pmts_task_pre";
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					"cacheInfo_query" + entityNumber, entityNumber, selectProperties, qfilter.toArray(), null)) {
				for (Row row : dataSet) {
					projectIdSet.add(row.getLong("projectnum"));
				}
			}
			// Example: tasks imply projects {1,2} and mulproject holds {2,3}, so the filter is on
			// {2}. With only tasks it is {1,2}, with only projects {2,3}, and with neither the
			// filter stays null. Disjoint sets produce a filter on an empty set.
			if (!CollectionUtils.isEmpty(projectIdSet) && !CollectionUtils.isEmpty(mulprojectIdSet)) {
				projectIdSet.retainAll(mulprojectIdSet);
				projectQFilter = new QFilter("id", "in", projectIdSet);
			} else if (!CollectionUtils.isEmpty(projectIdSet)) {
				projectQFilter = new QFilter("id", "in", projectIdSet);
			} else if (!CollectionUtils.isEmpty(mulprojectIdSet)) {
				projectQFilter = new QFilter("id", "in", mulprojectIdSet);
			}

		}
		// The project filter is cached once per page under pmpd_project_filter, not once per data
		// model type like the entry filters below.
		GanttCacheUtils.cacheBigObject(view.getPageCache().getPageId(),
				"pmpd_project_filter", projectQFilter);

		// 缓存开始日期减1天、结束日期加3天
		String begindateStr = "";
		// A begin day D is cached as D minus 1 and an end day E as E plus 3, with the time of day
		// kept. A missing date is cached as an empty string.
		Calendar calendar = Calendar.getInstance();
		if (null != begindate) {
			calendar.setTime(begindate);
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			begindate = calendar.getTime();
			begindateStr = Long.toString(begindate.getTime());
		}
		String enddateStr = "";
		if (null != enddate) {
			calendar.setTime(enddate);
			calendar.add(Calendar.DAY_OF_YEAR, 3);
			enddate = calendar.getTime();
			enddateStr = Long.toString(enddate.getTime());
		}
		GanttCacheUtils.cache(view.getPageCache(), "pmts_task_pre_begindate", begindateStr);
		GanttCacheUtils.cache(view.getPageCache(), "pmts_task_pre_enddate", enddateStr);

		// With no model type list, the method returns after caching the project filter and dates,
		// so the per-model entry filters keep their old values.
		List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(view.getPageCache().getPageId());

		if (null == dataModelTypeList) {
			return;
		}
		// Every data model type gets the same four values: the visibility filter, the task filter,
		// the resource filter and the raw resource id set.
		for (String dataModelType : dataModelTypeList) {
			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType,
					"pmts_task_pre", cacheQfilter);

			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType,
					"pmts_task_pre_filter", taskQFilter);

			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType,
					"mpdm_resource_filter", sourceQFilter);
			// 保存资源筛选条件的对象集合
			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType,
					"mpdm_resource_id", resourceIdSet);
		}
	}
	
	
	
	/**
	 * True when the entry's demand period meets the window [starttime, endtime] at least at one
	 * end. Example: for window 10..20, a demand of 5..10 passes, while 5..9 and 21..25 fail. It
	 * returns false when either demand date is missing, and also when starttime or endtime is
	 * null.
	 */
	public static boolean isSourceEntryDateRight(DynamicObject entry,Date starttime,Date endtime) {
		boolean result = true;
		Date resourcedemandbegindate = entry.getDate("resourcedemandbegindate");
		Date resourcedemandenddate = entry.getDate("resourcedemandenddate");
		if(null == resourcedemandbegindate || null == resourcedemandenddate) {
			result = false;
			return result;
		}
		Date beginDate = new Date(resourcedemandbegindate.getTime());
		Date endDate = new Date(resourcedemandenddate.getTime());
		// A period counts as before the window only when both its ends fall before starttime, and
		// as after the window only when both ends fall after endtime. Touching bounds therefore
		// still count as inside.
		boolean isBeforeStartTime = (null==starttime || (beginDate.before(starttime) && endDate.before(starttime)))?true:false,
				isAfterEndTime = (null==endtime || (beginDate.after(endtime) && endDate.after(endtime)))?true:false;
		if(isBeforeStartTime || isAfterEndTime) {
			result = false;
		}
		return result;
	}

	
	/*
	 * 向自定义控件推送列表数据
	 */
	public void sendPersonListData(IFormView formView,String personCtl){
		// Builds the init payload with buildDataMap, converts it to a fastjson JSONObject and
		// hands it to the custom control named personCtl. The paramMap passed in is empty and
		// buildDataMap does not read it.
		CustomControl personListCtl = formView.getControl(personCtl);
		Map<String, Object> paramMap = new HashMap<>(16);
		JSONObject result = (JSONObject)JSONObject.toJSON(buildDataMap(paramMap,formView));
		personListCtl.setData(result);
	}
	

	/**
	 * Both planned dates must be set. When both bounds are given, a task is kept if its planned
	 * period overlaps [begindate, enddate], meaning start <= enddate and end >= begindate.
	 * Example: window 10..20 keeps 18..25 but drops 21..25. If either bound is null, only the
	 * not-null checks apply.
	 */
	public QFilter getTaskDateQFilter(Date begindate, Date enddate) {
		QFilter qFilter = new QFilter("planstartdate", "is not null", null);
		qFilter.and("planenddate", "is not null", null);
		if (null != begindate && null != enddate) {
			qFilter.and("planstartdate", "<=", enddate);
			qFilter.and("planenddate", ">=", begindate);
		}
		return qFilter;
	}

	/**
	 * Assembles the list control's init payload from a header, a node tree, per-resource detail
	 * rows and config. With viewswitch A the tree is resource category, then key resources.
	 * Otherwise it is project, then approved key-demand tasks whose planned period meets the
	 * view's date window. The filterVlue string in the page cache narrows both kinds of rows by
	 * number or name.
	 */
	private Map<String, Object> buildDataMap(Map<String, Object> paramMap, IFormView formView) {
		String filterVlue = formView.getPageCache().get("filterVlue");
		String viewswitch = (String)(formView.getModel().getValue("viewswitch"));
		// The flag has to be set before createHeader runs, because the header key that child nodes
		// look up depends on it.
		if (StringUtils.equals(viewswitch, "A")) {
			isResourceViewFalg = true;
		}

		Map<String, List<ResourceHeadModel>> header = createHeader(formView);
		Map<Long, List<ResourceDetailModel>> personDetailMap = createPersonDetail(formView);
		// Every node id is this per-call random prefix plus an object id, for example the prefix
		// plus "A" or "B" for the root and the prefix plus a category or project id for a group.
		// Ids are therefore unique only within one payload.
		String requestId = UUID.randomUUID().getMostSignificantBits() + "&";
		Date begindate = null, enddate = null;
		// The 1 = 1 filter matches everything and gives the later and() calls a base to extend.
		QFilter qFilter = new QFilter("1", "=", 1);
		Map<String, DynamicObject> resourceTypeMap = new HashMap<>(16);
		Map<String, List<Map<String, Object>>> resourceInfoMap = new HashMap<>(16);
		List<Map<String, Object>> taskList = new ArrayList<>(10);
		Map<Object,Map<String, Object>> projectMapping = new HashMap<>(16);
		
		if (isResourceViewFalg) {
			resourceTypeMap = queryResourceType(qFilter);
			resourceInfoMap = pakageToBeSelectedResource(qFilter,filterVlue);
		} else {
			begindate = (Date) formView.getModel().getValue("begindate");
			enddate = (Date) formView.getModel().getValue("enddate");
			QFilter taskDateQFilter = getTaskDateQFilter(begindate, enddate);
			qFilter.and(taskDateQFilter);
			// Only tasks marked as having key resource demand are listed. queryTaskList adds the
			// approved-status condition on top.
			qFilter.and("keyresourcedemand", "=", true);
			taskList = queryTaskList(qFilter,filterVlue);//任务列表

		
			String selectProperties = "id,number,name,expstartdate,expfinshdate";
			// These project ids come only from tasks that passed the filters. A task whose project
			// has no pmpd_project row is dropped later, when the tree is built.
			Set<Object>projectIds = taskList.stream().map(t->t.get("projectnum")).collect(Collectors.toSet());
			//查询不到工程信息的任务在后面丢弃
			try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + "_queryProjectNum", "pmpd_project", selectProperties, new QFilter[]{new QFilter("id","in",projectIds)}, null)) {
				for (Row row : ds) {
					Map<String, Object> map = new HashMap<>(8);
					String name = row.getString("name");
					map.put("name",name);
					String number = row.getString("number");
					map.put("number",number);
					map.put("id",row.getLong("id"));
					// The project's expected start and finish are stored under planstartdate and
					// planenddate, so the project row's date cell is formatted the same way as a
					// task row's.
					map.put("planstartdate",row.getDate("expstartdate"));
					map.put("planenddate",row.getDate("expfinshdate"));
					projectMapping.put(row.getLong("id"), map);
				}
			}
			
		}
		// A non-blank fold value in the page cache collapses every category or project node. The
		// root is always expanded.
		boolean isFold = getIsFold(formView);
		
		// Only the first category node (personFirst) or first project node (classFirst) gets
		// headerShow true, so the column header appears once.
		boolean personFirst = true;
		boolean classFirst = true;

		Map<String, String> typeMsgMap = new HashMap<>(2);
		typeMsgMap.put("A", ResManager.loadKDString("资源","TaskPreHelper_0" ,"mmc-fmm-business", new Object[0]));
		typeMsgMap.put("B", ResManager.loadKDString("任务", "TaskPreHelper_1", "mmc-fmm-business", new Object[0]));
		Map<String, String> typeEntityMap = new HashMap<>(2);
		typeEntityMap.put("A", "mpdm_resource");
		typeEntityMap.put("B", "pmts_task_pre");
		// The list always holds a single type, so typeIndex is always 0 and every path starts with
		// 0.
		List<String> typeList;
		if (isResourceViewFalg) {
			typeList = Collections.singletonList("A");
		} else {
			typeList = Collections.singletonList("B");
		}
		
		List<ResourceInfoModel> resultList = new ArrayList<>(typeList.size());
		for (int typeIndex = 0; typeIndex < typeList.size(); typeIndex ++) {
			String typeStr = typeList.get(typeIndex);
			ResourceInfoModel resourceInfoModel = new ResourceInfoModel();
			resourceInfoModel.setId(requestId.concat(typeStr));
			resourceInfoModel.setCellKey(typeEntityMap.get(typeStr));
			resourceInfoModel.setNameHeader(typeMsgMap.get(typeStr));
			resourceInfoModel.setIsExpand(true);
			resourceInfoModel.setLevel(0);
			List<Integer> headPath = new ArrayList<>();
			headPath.add(typeIndex);
			resourceInfoModel.setPath(headPath);
			
			if (isResourceViewFalg) {
				// Categories are visited in descending order of their number. One with no matching
				// mpdm_resourcecategory record is skipped, but i still advances, so paths [0, i]
				// can have gaps.
				List<String> keys = resourceInfoMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
				for (int i = 0; i < keys.size(); i++) {
					String s = keys.get(i);
					DynamicObject resourceTypeDyn = resourceTypeMap.get(s);
					if (null == resourceTypeDyn) {
						continue;
					}
					Long resourceTypeId = resourceTypeDyn.getLong("id");
					List<Map<String, Object>> list = resourceInfoMap.get(s);
					ResourceInfoModel resourceChildInfoModel = new ResourceInfoModel();
					String resourceTypeIdStr = Long.toString(resourceTypeId);
					resourceChildInfoModel.setId(requestId.concat(resourceTypeIdStr));
					resourceChildInfoModel.setRoleId(resourceTypeIdStr);
					resourceChildInfoModel.setObjId(resourceTypeIdStr);
					resourceChildInfoModel.setObjType("mpdm_resourcecategory");
					// The category's localized name is shown, while its id serves as roleId and
					// objId for the node and its resource children.
					resourceChildInfoModel.setName(resourceTypeDyn.getLocaleString("name").toString());
					resourceChildInfoModel.setCellKey(typeEntityMap.get(typeStr));
					resourceChildInfoModel.setIsExpand(!isFold);
					resourceChildInfoModel.setNameHeader(typeMsgMap.get(typeStr));
					List<Integer> path = new ArrayList<>();
					path.add(typeIndex);
					path.add(i);
					resourceChildInfoModel.setPath(path);
					resourceChildInfoModel.setLevel(0);
					resourceChildInfoModel.setHeaderShow(personFirst);
					personFirst = false;
					List<ResourceInfoModel> childs = new ArrayList<>(list.size());
					
					// Example: the third resource in category index 1 gets path [0, 1, 2].
					// setPersonChild turns that into level 1.
					int  j = 0;
					for (Map<String, Object> resourceMap : list) {
						List<Integer> childPath = new ArrayList<>();
						childPath.add(typeIndex);
						childPath.add(i);
						childPath.add(j++);
						ResourceInfoModel personChild = setPersonChild(requestId, header, resourceMap, childPath, resourceTypeIdStr, "mpdm_resource", formView);
						personChild.setDraggable(true);
						childs.add(personChild);
					}
					resourceChildInfoModel.setChild(childs);
					resourceInfoModel.getChild().add(resourceChildInfoModel);
				}
			} else {
				//任务视图模式，按照工程聚类
				HashMap<Object, List<Map<String, Object>>> treeMap = new HashMap<>(16);
				// Tasks are grouped by projectnum in a HashMap, so project nodes come out in hash
				// order and not sorted.
				for (Map<String, Object> task : taskList) {
					Object projectnum = task.get("projectnum");
					List<Map<String, Object>> maps = treeMap.get(projectnum);
					if(Objects.isNull(maps)) {
						maps = new ArrayList<>();
						treeMap.put(projectnum, maps);
					}
					maps.add(task);
				}
				// pathRow advances only for projects that are kept, so project paths [0, pathRow]
				// have no gaps, unlike the resource view.
				int pathRow = 0;
				for (Map.Entry<Object, List<Map<String, Object>>> entry : treeMap.entrySet()) {
					Object projectId = entry.getKey();
					List<Map<String, Object>> tasks = entry.getValue();
					Map<String, Object> projectInfo = projectMapping.get(projectId);
					// Tasks of a project with no pmpd_project row are dropped together with that
					// project.
					if(Objects.isNull(projectInfo)) {
						continue;//工程信息为空的丢弃
					}
					ResourceInfoModel resourceChildInfoModel = new ResourceInfoModel();
					String resourceTypeIdStr = projectId.toString();
					resourceChildInfoModel.setId(requestId.concat(resourceTypeIdStr));
					resourceChildInfoModel.setRoleId(resourceTypeIdStr);
					resourceChildInfoModel.setObjId(resourceTypeIdStr);
					resourceChildInfoModel.setObjType("pmpd_project");
					// The node's name is the project number. Its description cell, filled below,
					// shows the project name.
					resourceChildInfoModel.setName(String.valueOf(projectInfo.get("number")));
					resourceChildInfoModel.setCellKey("pmts_task_pre");
					resourceChildInfoModel.setIsExpand(!isFold);
					//工程顶级节点两列显示内容为“项目描述”、“项目开始结束时间”，其中时间取自工程的“预计开始时间”、“预计结束时间”，格式为yyyy/MM/dd~yyyy/MM/dd
					resourceChildInfoModel.setNameHeader(ResManager.loadKDString("项目", "TaskPreHelper_19", "mmc-fmm-business", new Object[0]));
					List<Integer> path = new ArrayList<>();
					path.add(0);
					path.add(pathRow);
					resourceChildInfoModel.setPath(path);
					resourceChildInfoModel.setLevel(0);
					resourceChildInfoModel.setHeaderShow(classFirst);
					List<ResourceCellModel> cellModelList = new ArrayList<>(10);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					// createHeader stores the task-view columns under pmts_task_pre.
					// computeIfAbsent would otherwise insert an empty list and leave the project
					// row with no cells.
					List<ResourceHeadModel> personHeadModels = header.computeIfAbsent("pmts_task_pre", val -> new ArrayList<>());
					// The cells follow the header columns: isshowinfo shows the project name, and
					// isshowdateinfo shows "yyyy/MM/dd~yyyy/MM/dd" of the expected period, or ""
					// when either date is missing.
					for (int i = 0; i < personHeadModels.size(); i ++) {
						ResourceCellModel resourceCellModel = new ResourceCellModel();
						ResourceHeadModel headModel = personHeadModels.get(i);
						if ("isshowinfo".equals(headModel.getColName())) {
							resourceCellModel.setVal((String)projectInfo.get("name"));
						} else if ("isshowdateinfo".equals(headModel.getColName())) {
							String value = "";
							Date startTime = (Date)projectInfo.get("planstartdate");
							Date endTime = (Date)projectInfo.get("planenddate");
							if (null != startTime && null != endTime) {
								value = sdf.format(startTime) + "~" + sdf.format(endTime);
							}
							resourceCellModel.setVal(value);
						}
						cellModelList.add(resourceCellModel);
					}
					resourceChildInfoModel.setCellList(cellModelList);
					classFirst = false;
					List<ResourceInfoModel> childs = new ArrayList<>(tasks.size());
					
					int  j = 0;
					for (Map<String, Object> taskMap : tasks) {
						List<Integer> childPath = new ArrayList<>();
						childPath.add(0);
						childPath.add(pathRow);
						childPath.add(j++);
						// Each task becomes a leaf under its project with path [0, pathRow, j].
						// All of them share the project id as roleId.
						ResourceInfoModel personChild = setTaskChild(requestId, header, taskMap, childPath, resourceTypeIdStr, "pmts_task_pre", formView);
						personChild.setDraggable(true);//任务排序可拖动
						childs.add(personChild);
					}
					resourceChildInfoModel.setChild(childs);
					resourceInfoModel.getChild().add(resourceChildInfoModel);
					pathRow++;
					
				}
				
			}
			resultList.add(resourceInfoModel);
		}
		// The payload shape is {success, methodName "init", message, data: {list: {header, info},
		// detailsMap, config: {placehold, filterStatus}}}.
		Map<String, Object> retrunData = new HashMap<>(2);
		Map<String, Object> data = new HashMap<>(2);
		Map<String, Object> list = new HashMap<>(2);
		list.put("header", header);
		list.put("info", resultList);
		data.put("list", list);
		data.put("detailsMap", personDetailMap);
		Map<String, Object> config = new HashMap<>(2);
		config.put("placehold", ResManager.loadKDString("搜索姓名、员工工号", "TaskPreHelper_3", "mmc-fmm-business", new Object[0]));
		config.put("filterStatus", true);
		data.put("config", config);
		retrunData.put("success", true);
		retrunData.put("methodName", "init");
		retrunData.put("message", ResManager.loadKDString("初始化", "TaskPreHelper_4", "mmc-fmm-business", new Object[0]));
		retrunData.put("data", data);
		return retrunData;
	}

	/**
	 * Turns one task map from queryTaskList into a leaf node. The task id is the objId and the
	 * suffix of the node id, the task number is the name, and one cell is built per header column
	 * under headFlag, with colIndex set to that column's position.
	 */
	private ResourceInfoModel setTaskChild(String requestId, Map<String, List<ResourceHeadModel>> header,
			Map<String, Object> taskMap, List<Integer> childPath, String resourceTypeIdStr,
			String headFlag, IFormView formView) {
		ResourceInfoModel childModel = new ResourceInfoModel();
		// The map's id must be a Long, which queryTaskList ensures by storing row.getLong.
		String objId = Long.toString((Long)taskMap.get("id"));
		childModel.setObjId(objId);
		childModel.setObjType("task");
		childModel.setId(requestId.concat(objId));
		childModel.setName((String)taskMap.get("number"));
		childModel.setIsExpand(false);
		childModel.setDraggable(true);
		childModel.setRoleId(resourceTypeIdStr);
		List<ResourceHeadModel> personHeadModels = header.computeIfAbsent(headFlag, val -> new ArrayList<>());
		List<ResourceCellModel> cellModelList = new ArrayList<>(10);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		for (int colIndex = 0; colIndex < personHeadModels.size(); colIndex ++) {
			ResourceHeadModel headModel = personHeadModels.get(colIndex);
			ResourceCellModel resourceCellModel = new ResourceCellModel();
			resourceCellModel.setColIndex(colIndex);
			if ("isshowinfo".equals(headModel.getColName())) {
				resourceCellModel.setVal((String)taskMap.get("name"));
			} else if ("isshowdateinfo".equals(headModel.getColName())) {
				String value = "";
				Date startTime = (Date)taskMap.get("planstartdate");
				Date endTime = (Date)taskMap.get("planenddate");
				if (null != startTime && null != endTime) {
					value = sdf.format(startTime) + "~" + sdf.format(endTime);
				}
				resourceCellModel.setVal(value);
			}
			cellModelList.add(resourceCellModel);
		}
		childModel.setCellList(cellModelList);
		// The level is the path length minus 2. A leaf path such as [0, 3, 1] gives level 1, and
		// paths of two entries or fewer give 0.
		childModel.setLevel(childPath.size() > 2 ? childPath.size() - 2 : 0);
		childModel.setPath(childPath);
		return childModel;
	}

	/*
	 * 任务列表
	 */
	private List<Map<String, Object>> queryTaskList(QFilter qFilter,String filterVlue) {
		// Reads approved (status C) pmts_task_pre rows that match qFilter and maps each to a plain
		// map with id, number, name, planned dates and projectnum.
		List<Map<String, Object>> result = new ArrayList<>(10);
		String entityNumber = "pmts_task_pre";
		List<QFilter> qFilterList = new ArrayList<>(10);
		qFilterList.add(new QFilter("status", "=", "C")); //状态=审核通过
		if (null != qFilter) {
			qFilterList.add(qFilter);
		}
		String selectProperties = "id,number,name,planstartdate,planenddate,projectnum";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				getClass().getName() + "_queryTaskList" + entityNumber, entityNumber, selectProperties, qFilterList.toArray(new QFilter[qFilterList.size()]), null)) {
			for (Row row : dataSet) {
				Map<String, Object> map = new HashMap<>(8);
				String name = row.getString("name");
				map.put("name",name);
				String number = row.getString("number");
				map.put("number",number);
				map.put("id",row.getLong("id"));
				map.put("planstartdate",row.getDate("planstartdate"));
				map.put("planenddate",row.getDate("planenddate"));	
				Long projectnum = row.getLong("projectnum");
				// Tasks without a project, meaning null or 0, are dropped before the text filter
				// is applied.
				if(Objects.isNull(projectnum)||projectnum==0) {
					//项目为空的丢弃
					continue;
				}
				map.put("projectnum",projectnum);	
				
				//按编码或名称过滤
				boolean addFlag = true;
				// With a non-empty filterVlue, a task stays only if its number or name contains
				// the text, matched case-sensitively. Example: "P01" keeps number "P010" but not
				// "p010".
				if(StringUtils.isNotEmpty(filterVlue)) {
					addFlag = false;
					if(number.contains(filterVlue) || name.contains(filterVlue)) {
						addFlag = true;
					}
				}
				if(addFlag) {
					result.add(map);
				}
			}
		}
		return result;
	}

	/**
	 * Groups every source entry of every pmts_task_pre bill by its mpdm resource id. Each detail
	 * row carries the source entry id, the resource name as label, and "start~end" of the demand
	 * period, or "" when a date is missing. formView is not read.
	 */
	private Map<Long, List<ResourceDetailModel>> createPersonDetail(IFormView formView) {
		Map<Long, List<ResourceDetailModel>> detailMap = new HashMap<>(8);
		QFilter qFilter = new QFilter("1", "=", 1);
		String entityNumber = "pmts_task_pre";
		String selectProperties = "sourceentryentity.id,sourceentryentity.mpdmresourceid,sourceentryentity.resourcedemandbegindate,sourceentryentity.resourcedemandenddate,sourceentryentity.mpdmresourceid.name";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties, qFilter.toArray(), null)) {
			for (Row row : dataSet) {
				// Entries with the same resource id collect into one list, so the control can show
				// all demand periods of a resource together.
				List<ResourceDetailModel> resourceDetailModels = detailMap.computeIfAbsent(row.getLong("sourceentryentity.mpdmresourceid"), val->new ArrayList<>());
				ResourceDetailModel resourceDetailModel = new ResourceDetailModel();
				resourceDetailModel.setId(Long.toString(row.getLong("sourceentryentity.id")));
				String value = "";
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				Date startTime = row.getDate("sourceentryentity.resourcedemandbegindate");
				Date endTime = row.getDate("sourceentryentity.resourcedemandenddate");
				if (null != startTime && null != endTime) {
					value = sdf.format(startTime) + "~" + sdf.format(endTime);
				}
				resourceDetailModel.setLabel(row.getString("sourceentryentity.mpdmresourceid.name"));
				resourceDetailModel.setValue(value);
				resourceDetailModels.add(resourceDetailModel);
			}
		}
		return detailMap;
	}

	/**
	 * The description column (isshowinfo, width 200) is always present. The task view adds a
	 * start/end column (isshowdateinfo) and stores the list under pmts_task_pre instead of
	 * mpdm_resource. The node builders look cells up by these column names.
	 */
	private Map<String, List<ResourceHeadModel>> createHeader(IFormView formView) {
		Map<String, List<ResourceHeadModel>> header = new HashMap<>(16);
		String key = "mpdm_resource";
		List<ResourceHeadModel> list = new ArrayList<>(10);
		ResourceHeadModel resourceHeadModel = new ResourceHeadModel();
		resourceHeadModel.setColCaption(ResManager.loadKDString("描述", "TaskPreHelper_5", "mmc-fmm-business", new Object[0]));
		resourceHeadModel.setColName("isshowinfo");
		resourceHeadModel.setColWidth(200);
		list.add(resourceHeadModel);
		
		// Depends on isResourceViewFalg, which buildDataMap sets just before calling this method.
		if (!isResourceViewFalg) {
			key = "pmts_task_pre";
			ResourceHeadModel resourceHeadModel1 = new ResourceHeadModel();
			resourceHeadModel1.setColCaption(ResManager.loadKDString("起止时间", "TaskPreHelper_6", "mmc-fmm-business", new Object[0]));
			resourceHeadModel1.setColName("isshowdateinfo");
			resourceHeadModel1.setColWidth(200);
			list.add(resourceHeadModel1);
		}
		header.put(key, list);
		return header;
	}

	/**
	 * Loads resource categories from the cache and keys them by number, so buildDataMap can match
	 * the group.number keys from pakageToBeSelectedResource. If two categories share a number, the
	 * one iterated last wins.
	 */
	private Map<String, DynamicObject> queryResourceType(QFilter qFilter) {
		Map<String, DynamicObject> result = new HashMap<>(16);
		String entityNumber = "mpdm_resourcecategory";
		String selectProperties = "id,number,name";
		List<QFilter> qFilterList = new ArrayList<>(10);
		qFilterList.add(qFilter);
		Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(entityNumber, selectProperties,
				qFilterList.toArray(new QFilter[qFilterList.size()]));
		// A null or empty cache result leaves the map empty, and every category group is then
		// skipped in buildDataMap.
		if (cache != null && cache.size() > 0) {
			for (Entry<Object, DynamicObject> entry : cache.entrySet()) {
				DynamicObject dyn = entry.getValue();
				result.put(dyn.getString("number"), dyn);
			}
		}
		return result;
	}

	/**
	 * Builds one resource leaf. The objId is the mpdm_resource id, objType is the group number,
	 * name is the resource number, and only the isshowinfo cell is filled, with the resource name.
	 */
	private ResourceInfoModel setPersonChild(String requestId, Map<String, List<ResourceHeadModel>> header, 
			Map<String, Object> resourceMap, List<Integer> childPath, String roleIdStr, String headFlag, IFormView formView) {
		ResourceInfoModel childModel = new ResourceInfoModel();
		String objId = Long.toString((Long)resourceMap.get("resourceId"));
		childModel.setObjId(objId);
		// The objType is the resource's group number, for example manperson, personresource or
		// equipment, rather than a fixed entity name.
		childModel.setObjType((String)resourceMap.get("groupNumber"));
		childModel.setId(requestId.concat(objId));
		childModel.setName((String)resourceMap.get("resourceNumber"));
		childModel.setIsExpand(false);
		childModel.setDraggable(true);
		childModel.setRoleId(roleIdStr);
		List<ResourceHeadModel> personHeadModels = header.computeIfAbsent(headFlag, val -> new ArrayList<>());
		
		List<ResourceCellModel> cellModelList = new ArrayList<>(10);
		for (int colIndex = 0; colIndex < personHeadModels.size(); colIndex ++) {
			ResourceHeadModel headModel = personHeadModels.get(colIndex);
			ResourceCellModel resourceCellModel = new ResourceCellModel();
			resourceCellModel.setColIndex(colIndex);
			if ("isshowinfo".equals(headModel.getColName())) {
				resourceCellModel.setVal((String)resourceMap.get("resourceName"));
			}
			cellModelList.add(resourceCellModel);
		}
		childModel.setCellList(cellModelList);
		childModel.setLevel(childPath.size() > 2 ? childPath.size() - 2 : 0);
		childModel.setPath(childPath);
		return childModel;
	}

	/**
	 * The tree is folded whenever the page cache holds any non-blank value under fold. The actual
	 * value is not examined.
	 */
	private boolean getIsFold(IFormView formView) {
		boolean isFold = false;
		String foldStr = formView.getPageCache().get("fold");
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(foldStr)) {
			isFold = true;
		}
		return isFold;
	}

	/**
	 * Lists key resources (keyresource = true), grouped by group number. With a non-empty
	 * filterVlue, a resource is kept only if its number or name contains it, matched
	 * case-sensitively. Each map carries ids for the person, equipment and personresource
	 * references, although only a few of them are read here.
	 */
	private Map<String, List<Map<String, Object>>> pakageToBeSelectedResource(QFilter qFilter,String filterVlue) {
		Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
		String entityNumber = "mpdm_resource";
		String selectProperties = "id,group.number,resourcenumber,resourcename,person,equipment,personresource";
		List<QFilter> qFilterList = new ArrayList<>(10);
		if (null != qFilter) {
			qFilterList.add(qFilter);
		}
		// The key-resource condition is always added, even when qFilter is null.
		qFilterList.add(new QFilter("keyresource", "=", true));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties, 
				qFilterList.toArray(new QFilter[qFilterList.size()]), null)) {
			for (Row row : dataSet) {
				String groupNumber = row.getString("group.number");
				Long resourceId = row.getLong("id");
				String resourceNumber = row.getString("resourcenumber");
				String resourceName = row.getString("resourcename");
				Long personId = row.getLong("person");
				Long equipmentId = row.getLong("equipment");
				Long personResourceId = row.getLong("personresource");
				//按编码或名称过滤
				boolean addFlag = true;
				if(StringUtils.isNotEmpty(filterVlue)) {
					addFlag = false;
					if(resourceNumber.contains(filterVlue) || resourceName.contains(filterVlue)) {
						addFlag = true;
					}
				}
				if(addFlag) {
					// Groups are created lazily, so a group whose resources all fail the text
					// filter never appears.
					List<Map<String, Object>> manpersonMapList = result.computeIfAbsent(groupNumber, k -> new ArrayList<>(10));
					Map<String, Object> manpersonMap = new HashMap<>(16);
					manpersonMap.put("resourceId",resourceId);
					manpersonMap.put("resourceNumber",resourceNumber);
					manpersonMap.put("resourceName",resourceName);
					manpersonMap.put("personId",personId);
					manpersonMap.put("equipmentId",equipmentId);
					manpersonMap.put("personResourceId",personResourceId);
					manpersonMap.put("groupNumber",groupNumber);
					manpersonMapList.add(manpersonMap);
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Reserves size new long ids from the ORM for the path entityName[.entryName[.subEntryName]].
	 * subEntryName is ignored when entryName is empty. Example: ("pmts_task_pre",
	 * "sourceentryentity", null) reserves ids for "pmts_task_pre.sourceentryentity".
	 */
	public List<Long> genPkValues(int size, String entityName, String entryName, String subEntryName) {
		List<Long> result = new ArrayList<>(10);
		ORM orm = ORM.create();
		StringBuilder s = new StringBuilder(entityName);
		if (kd.bos.util.StringUtils.isNotEmpty(entryName)) {
			s.append(".").append(entryName);
			if (kd.bos.util.StringUtils.isNotEmpty(subEntryName)) {
				s.append(".").append(subEntryName);
			}
		}
		// The ids come back as a primitive array and are boxed into the list in the same order.
		long[] genLongIds = orm.genLongIds(s.toString(), size);
		for (long genLongId : genLongIds) {
			result.add(genLongId);
		}
		return result;
	}
	
	/**
	*@Description 新增资源分录
	*@param taskBill 任务序时簿单据
	*@param resourceDyn mpdm_resource资源
	*@param opUserId 操作人ID
	*@param demand 需求数
	*@param begdate 开始时间
	*@param enddate 结束时间
	*@param opType 操作类型
	*@param taskSourceEntryDyn 源分录
	**/
	public String addSourceEntryInfo(DynamicObject taskBill, DynamicObject resourceDyn, Long opUserId, int demand,
			Date begdate, Date enddate, String opType, DynamicObject taskSourceEntryDyn) {
		// Returns "" on success or a localized parameter-error message. A demand of 0 is accepted
		// and a negative one rejected. Bad input is logged with the ids it had and nothing is
		// saved.
		String addInfo = "";
		if (null == taskBill || null == resourceDyn || null == opUserId || demand < 0 || null == begdate
				|| null == enddate) {
			addInfo = ResManager.loadKDString("参数错误", "TaskPreHelper_9", "mmc-fmm-business", new Object[0]);
			logger.info(
					"kd.pmc.pmts.business.helper.TaskPreHelper.addSourceEntryInfo taskBill:" + (null == taskBill ? "null" : taskBill.getPkValue())
					+",resourceDyn:" + (null == resourceDyn ? "null" : resourceDyn.getPkValue())
					+",opUserId:" + opUserId+",demand:" + demand
					+",begdate:"+ begdate+",enddate:"+enddate);
			return addInfo;
		}
		// The new entry records the id of the entry it derives from. The value comes from the
		// source entry's sourceentryid and is 0 when no source entry is given.
		Long srcEntryId = 0L;
		if(null != taskSourceEntryDyn) {
			srcEntryId = taskSourceEntryDyn.getLong("sourceentryid");
		}
		// The resource's group number chooses where the entry goes: manperson adds an
		// hmresourcesentity row with hstype A, personresource one with hstype C, and equipment an
		// equipmententry row. Any other group adds nothing, but the bill is still saved.
		String objType = resourceDyn.getDynamicObject("group").getString("number");
		Date optime = new Date();
		switch (objType) {
		case "manperson":
		case "personresource":{
			String hstype = "";
			if (StringUtils.equals(objType, "manperson")) {
				hstype = "A";
			} else {
				hstype = "C";
			}
			DynamicObjectCollection hmresourcesentity = taskBill.getDynamicObjectCollection("hmresourcesentity");
			DynamicObject hmresourceEntry = hmresourcesentity.addNew();
			hmresourceEntry.set("hstype", hstype);
			hmresourceEntry.set("hsusersys", resourceDyn.getDynamicObject("person"));
			hmresourceEntry.set("manresourcegroup", resourceDyn.getDynamicObject("personresource"));
			hmresourceEntry.set("demandperson", demand);
			hmresourceEntry.set("hsmain", true);
			hmresourceEntry.set("demandbegdate", begdate);
			hmresourceEntry.set("demandendate", enddate);
			hmresourceEntry.set("optype", opType);
			hmresourceEntry.set("optime", optime);
			// New rows always get publish type A. dealUpdateAjust and deleteData read a source
			// entry's publishtype2 of A to mean "edit the linked row in place".
			hmresourceEntry.set("publishtype", "A");
			hmresourceEntry.set("opuser", opUserId);
			hmresourceEntry.set("pssrcentryid", srcEntryId);
			break;
		}
		case "equipment": {
			DynamicObjectCollection equipmententrys = taskBill.getDynamicObjectCollection("equipmententry");
			DynamicObject equipmententry = equipmententrys.addNew();
			equipmententry.set("equipmentnum", resourceDyn.getDynamicObject("equipment"));
			equipmententry.set("demandqty", demand);
			equipmententry.set("demandbegindate", begdate);
			equipmententry.set("demandenddate", enddate);
			equipmententry.set("optype1", opType);
			equipmententry.set("optime1", optime);
			equipmententry.set("publishtype1", "A");
			equipmententry.set("opuser1", opUserId);
			equipmententry.set("eqsrcentryid", srcEntryId);
			break;
		}
		default:
			break;
		}
		// The bill is saved right away. updateData and deleteData then run the sysbillresource
		// operation on the same bill, which is the second save their comments refer to.
		SaveServiceHelper.save(new DynamicObject[] {taskBill});
		return addInfo;
	}
	
	/**
	*@Description 修改资源分录
	*@param taskBill 任务序时簿单据
	*@param sourceEntryDyn 分录信息
	*@param opUserId 操作人ID
	*@param demand 需求数
	*@param begdate 开始时间
	*@param enddate 结束时间
	*@param opType 操作类型
	**/
	public String updateSourceEntryInfo(DynamicObject taskBill, DynamicObject sourceEntryDyn, Long opUserId, int demand,
			Date begdate, Date enddate, String opType) {
		// Finds the row whose id equals the source entry's tasksourceentryid and rewrites its
		// demand period, quantity and operation time. Resource types A and C search
		// hmresourcesentity and D searches equipmententry. Any other type, or no matching row,
		// changes nothing, yet the bill is still saved and "" is returned.
		String addInfo = "";
		if (null == taskBill || null == sourceEntryDyn || null == opUserId || demand < 0 || null == begdate
				|| null == enddate) {
			addInfo = ResManager.loadKDString("参数错误", "TaskPreHelper_9", "mmc-fmm-business", new Object[0]);
			logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.updateSourceEntryInfo taskBill:"
					+ (null == taskBill ? "null" : taskBill.getPkValue()) + ",sourceEntryDyn:" + (null == sourceEntryDyn ? "null" : sourceEntryDyn.getPkValue())
					+ ",opUserId:" + opUserId + ",demand:" + demand + ",begdate:" + begdate + ",enddate:" + enddate);
			return addInfo;
		}
		// tasksourceentryid links a source entry to the hmresourcesentity or equipmententry row it
		// mirrors, which is why it is compared with the row id below.
		Long taskEntryId = sourceEntryDyn.getLong("tasksourceentryid");
		String taskEntryType = sourceEntryDyn.getString("resourcetype");
		Date now = new Date();
		// A null opType keeps the row's existing operation type. dealUpdateAjust passes null, and
		// deleteData passes C to mark the row as deleted.
		if (StringUtils.equals(taskEntryType, "A") || StringUtils.equals(taskEntryType, "C")) {
			DynamicObjectCollection hmresources = taskBill.getDynamicObjectCollection("hmresourcesentity");
			for (DynamicObject hmresource : hmresources) {
				if (!taskEntryId.equals(hmresource.getLong("id"))) {
					continue;
				}
				hmresource.set("demandbegdate", begdate);
				hmresource.set("demandendate", enddate);
				hmresource.set("optime", now);
				hmresource.set("demandperson", demand);
				if(null != opType) {
					//如果是新增转换过来的保持原操作类型
					hmresource.set("optype", opType);			
				}
				break;
			}
		} else if (StringUtils.equals(taskEntryType, "D")) {
			DynamicObjectCollection hmresources = taskBill.getDynamicObjectCollection("equipmententry");
			for (DynamicObject hmresource : hmresources) {
				if (!taskEntryId.equals(hmresource.getLong("id"))) {
					continue;
				}
				hmresource.set("demandbegindate", begdate);
				hmresource.set("demandenddate", enddate);
				hmresource.set("optime1", now);
				hmresource.set("demandqty", demand);
				if(null != opType) {
					//如果是新增转换过来的保持原操作类型
					hmresource.set("optype1", opType);			
				}
				break;
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { taskBill });
		return addInfo;
	}
	
	
	/**
	 * A Timestamp becomes a plain Date with the same millisecond value, a Date is returned as it
	 * is, and anything else, null included, yields null.
	 */
	public Date convertTimeStampToDate(Object o) {
		Date date = null;
		if(o instanceof Timestamp) {								
			Timestamp timestamp = (Timestamp)o;
			date = new Date(timestamp.getTime());
		}else if(o instanceof Date) {
			date = (Date)o;
		}
		return date;
	}
	
	
	/**
	 * Applies a Gantt drag or resize. It parses the item from the command args, loads the bill
	 * that owns the source entry, applies the new period through dealUpdateAjust, and runs
	 * sysbillresource with warnings and validation skipped. It returns "" on success or a message,
	 * and a message stops the second save.
	 */
	public String updateData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
		String result = "";
		String args = ctx.geteArgs();
		JSONObject jsonobj = JSON.parseObject(args);
		GanttTaskModel taskModel = JSON.parseObject(jsonobj.getString("item"),GanttTaskModel.class);
		String taskSubEntryId = taskModel.getTaskSubEntryId();
		// taskEntryId is parsed before the view branch, so it must be numeric in both branches
		// even though view A uses taskSubEntryId.
		Long taskEntryId = Long.parseLong(taskModel.getTaskEntryId());
		Long startDate = taskModel.getStartDate();
		Long endDate = taskModel.getEndDate();
		// The item must carry both start and end, because they are unboxed into Date objects here.
		Date startTime = new Date(startDate), endTime = new Date(endDate);
		String viewswitch = (String) ctx.getView().getModel().getValue("viewswitch");
		if (StringUtils.equals("A", viewswitch)) {
			if (StringUtils.isEmpty(taskSubEntryId)) {
				result = ResManager.loadKDString("任务视图不能更新任务。", "TaskPreHelper_12", "mmc-fmm-business", new Object[0]);
				return result;
			}
			Long taskSourceEntryId = Long.parseLong(taskSubEntryId);
			QFilter qFilter = new QFilter("sourceentryentity.id", "=", taskSourceEntryId);
			DynamicObject taskPreBill = BusinessDataServiceHelper.loadSingle("pmts_task_pre",
					qFilter.toArray());
			if (null == taskPreBill) {
				result = "data error.";
				return result;
			}
			// 操作人
			Long opUserId = 0L;
			// If the request's user id is not numeric, the operator stays 0 and the update goes
			// ahead with that value.
			try {
				opUserId = Long.parseLong(RequestContext.get().getUserId());
			} catch (NumberFormatException e) {
			}
			// A non-blank message ends the method before the bill is run through sysbillresource,
			// so the in-memory changes are not saved a second time.
			String opInfo = dealUpdateAjust(opUserId, taskPreBill, taskSourceEntryId, startTime, endTime);
			if (StringUtils.isNotBlank(opInfo)) {
				return opInfo;
			}
			List<DynamicObject> list = new ArrayList<>(10);
			list.add(taskPreBill);
			OperateOption saveOption = getOperateOption();
			// 第2次保存TaskPreBill对象
			OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre",
					list.toArray(new DynamicObject[0]), saveOption);
			
		} else {
			QFilter qFilter = new QFilter("sourceentryentity.id", "=", taskEntryId);
			DynamicObject taskPreBill = BusinessDataServiceHelper.loadSingle("pmts_task_pre",
					qFilter.toArray());
			if (null == taskPreBill) {
				result = "data error.";
				return result;
			}
			// 操作人
			Long opUserId = 0L;
			try {
				opUserId = Long.parseLong(RequestContext.get().getUserId());
			} catch (NumberFormatException e) {
			}
			String opInfo = dealUpdateAjust(opUserId, taskPreBill, taskEntryId, startTime, endTime);
			if (StringUtils.isNotBlank(opInfo)) {
				return opInfo;
			}
			List<DynamicObject> list = new ArrayList<>(10);
			list.add(taskPreBill);
			OperateOption saveOption = getOperateOption();
			// 第2次保存TaskPreBill对象
			OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre",
					list.toArray(new DynamicObject[0]), saveOption);
			// After the save, the visible source entries are recomputed over all bills and
			// recached for every model type, so the next refresh uses the new visibility.
			Set<Long> sourceEntryIdSet = getTaskPreBarShowSourceEntryId(new ArrayList<QFilter>(10));
			QFilter cacheQfilter = new QFilter("sourceentryentity.id", "in", sourceEntryIdSet);
			List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(ctx.getPageCache().getPageId());
			for(String s : dataModelTypeList) {
				GanttCacheUtils.cacheBigObjectWithDataModel(ctx.getPageCache(), s,
						"pmts_task_pre", cacheQfilter);	
			}
		}
		return result;
	}

	/**
	 * Finds the source entry with the given id and rejects it with a message if its resource was
	 * never synced. It then checks that the new period does not overlap another period of the same
	 * resource. For publish type A the linked row is updated in place with its operation type
	 * kept. Otherwise a new row with operation type B is added and linked back to the source
	 * entry.
	 */
	private String dealUpdateAjust(Long opUserId, DynamicObject taskPreBill, Long taskSourceEntryId, Date startTime,
			Date endTime) {
		String opInfo = "";
		String publishtype2 = "";
		DynamicObject sourceEntryDyn = null, resourceDyn = null;
		int demand = 0;
		DynamicObjectCollection sourceentryentitys = taskPreBill
				.getDynamicObjectCollection("sourceentryentity");
		for (DynamicObject sourceentryentity : sourceentryentitys) {
			long entryId = sourceentryentity.getLong("id");
			if (!taskSourceEntryId.equals(entryId)) {
				continue;
			}
			publishtype2 = sourceentryentity.getString("publishtype2");
			sourceEntryDyn = sourceentryentity;
			resourceDyn = sourceEntryDyn.getDynamicObject("mpdmresourceid");
			demand = sourceEntryDyn.getInt("resourcedemandqty");
			break;
		}
		// When no source entry matches, both checks pass. The publish type then stays "", so
		// addSourceEntryInfo is called with a null resource and returns its parameter-error
		// message.
		opInfo = checkSourceEntryMpdmSourceSynInfo(resourceDyn, sourceEntryDyn);
		if (StringUtils.isEmpty(opInfo)) {
			//校验资源时间是否重合
			Set<Integer> checkTaskBillAddResourceDyn = checkTaskBillAddResourceDyn(taskPreBill, resourceDyn, sourceEntryDyn, startTime, endTime, "update");
			if(!CollectionUtils.isEmpty(checkTaskBillAddResourceDyn)) {
				// The message names the bill number and the resource number, or "" for the
				// resource when it is missing.
				String resourceNumber = null==resourceDyn?"":resourceDyn.getString("number");
				opInfo = String.format(ResManager.loadKDString("%1$s中资源%2$s时间重合资源。", "TaskPreHelper_18", "mmc-fmm-business", new Object[0]),taskPreBill.getString("number"),resourceNumber);
			}
			if(StringUtils.isEmpty(opInfo)) {
				// The quantity is the source entry's resourcedemandqty, unchanged. Only the dates
				// move.
				if (StringUtils.equals("A", publishtype2)) {
					opInfo = updateSourceEntryInfo(taskPreBill, sourceEntryDyn, opUserId, demand, startTime, endTime,
							null);
				} else {
					// 修改需求量后新增一条
					opInfo = addSourceEntryInfo(taskPreBill, resourceDyn, opUserId, demand, startTime, endTime, "B",
							sourceEntryDyn);
				}
			}
		}
		return opInfo;
	}
	
	/**
	 * Maps a source entry's resource type to a localized label: A is person, C is manpower
	 * resource group, D is equipment. Any other value gets the combined label.
	 */
	public String getSSourceEntryTypeNameByResourceType(String resourcetype) {
		String result = ResManager.loadKDString("人员/人力资源组/设备", "TaskPreHelper_13", "mmc-fmm-business", new Object[0]);
		switch (resourcetype) {
		case "A":
			result = ResManager.loadKDString("人员", "TaskPreHelper_14", "mmc-fmm-business", new Object[0]);
			break;
		case "C":
			result = ResManager.loadKDString("人力资源组", "TaskPreHelper_15", "mmc-fmm-business", new Object[0]);
			break;
		case "D":
			result = ResManager.loadKDString("设备", "TaskPreHelper_16", "mmc-fmm-business", new Object[0]);
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Returns a "sync the resource first" message only when the source entry exists but has no
	 * mpdm resource. Otherwise it returns "".
	 */
	private String checkSourceEntryMpdmSourceSynInfo(DynamicObject resourceDyn,DynamicObject sourceEntryDyn) {
		String info = "";
		if(null == resourceDyn && null != sourceEntryDyn) {
			String resourcetype = sourceEntryDyn.getString("resourcetype");
			String typeName = getSSourceEntryTypeNameByResourceType(resourcetype);
			info = String.format(ResManager.loadKDString("该%1$s未进行资源同步，请先进行资源同步。", "TaskPreHelper_17", "mmc-fmm-business", new Object[0]), typeName);
		}
		return info;
	}
	
	/**
	 * Builds the option set used by every bill operation here. It sets ignorewarn,
	 * ignoreinteraction and ignoreValidation to true, strictvalidation to false, and WF to false.
	 */
	public static OperateOption getOperateOption() {
		OperateOption saveOption = OperateOption.create();
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		saveOption.setVariableValue("strictvalidation", String.valueOf(false));
		saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
		saveOption.setVariableValue("WF", "false");
		return saveOption;
	}
	
	/**
	 * Loads the current user's bos_user record from the cache.
	 */
	public static DynamicObject getCurrentUser() {
		long currentUserId = UserServiceHelper.getCurrentUserId();
		DynamicObject userDyn = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
		return userDyn;
	}
	
	/**
	 * Returns the primary key when the field holds a reference object, the value itself when it
	 * holds a Long, and 0 otherwise, null included. The primary key must be a Long for the cast to
	 * work.
	 */
	public static Long getIdFromDynamicObject(DynamicObject sourceEntryDyn, String name) {
		Long result = 0L;
		Object o = sourceEntryDyn.get(name);
		if (o instanceof DynamicObject) {
			if (null != o) {
				result = (Long)((DynamicObject)o).getPkValue();
			}
		} else if (o instanceof Long) {
			result = (Long)o;
		}
		return result;
	}
	
	/**
	 * Builds a select list for a bill. It takes the header properties when the flag is set, adds
	 * "entry.property" for each named entry, and skips multi-language text properties and names
	 * ending in _id. The entry keys themselves are appended at the end. Example: ("pmts_task_pre",
	 * false, "sourceentryentity") gives the entry's fields followed by "sourceentryentity".
	 */
	public static List<String> getBillAllPropers(String entityKey, boolean isContainsEntityKeyFlag, String... entryEntityKey) {
		List<String> proNameList = new ArrayList<>(10);
		// A blank entity key or no entry keys returns an empty list, even when the header
		// properties were requested.
		if(StringUtils.isBlank(entityKey) || entryEntityKey.length == 0) {
			return proNameList;
		}
		DynamicObject billDyn = ORM.create().newDynamicObject(entityKey);
		if(isContainsEntityKeyFlag) {
			DataEntityPropertyCollection properties = billDyn.getDataEntityType().getProperties();
			for(IDataEntityProperty pro : properties) {
				if(pro instanceof MuliLangTextProp) {
					continue;
				}
				String propName = pro.getName();
				if(propName.endsWith("_id")) {
					continue;
				}
				proNameList.add(propName);
			}
		}
		for(String entryEntity : entryEntityKey) {
			if(StringUtils.isNotBlank(entryEntity)) {
				DynamicObjectCollection entryDynCol = billDyn.getDynamicObjectCollection(entryEntity);
				DataEntityPropertyCollection entryProperties = entryDynCol.getDynamicObjectType().getProperties();
				for(IDataEntityProperty pro : entryProperties) {
					if(pro instanceof MuliLangTextProp) {
						continue;
					}
					String propName = pro.getName();
					if(propName.endsWith("_id")) {
						continue;
					}
					proNameList.add(entryEntity + "." + propName);
				}
			}
		}
		// The entry keys are appended only when some property was found, and every given key is
		// appended, blank ones included.
		if(proNameList.size()>0 ) {
			for(String entryEntity : entryEntityKey) {
				proNameList.add(entryEntity);
			}
		}
		return proNameList;
	}
	
	/**
	 * Opens the record in view mode in a new main tab, with the permission check marked as already
	 * passed.
	 */
	public static BillShowParameter createBillShowParam(String formId, Object pkID) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.setHasRight(true);
		showParameter.setPkId(pkID);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}
	
	/**
	 * Handles a Gantt delete without removing any row. A publish-type A source entry's linked row
	 * is rewritten with operation type C, and any other source entry gets a new row with operation
	 * type C linked to it. The bill then runs sysbillresource. Messages are shown on the view as
	 * well as returned.
	 */
	public String deleteData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
		String result = "";
		String args = ctx.geteArgs();
		IFormView view = ctx.getView();
		String viewType = (String) view.getModel().getValue("viewswitch");
		JSONObject object = JSONObject.parseObject(args);
		
		String taskEntryIdStr = object.getString("taskEntryId");
		// With viewswitch A the bar's sub-entry id identifies the source entry. A bar without one
		// is a task bar, and deleting it is refused with a tip.
		if(kd.bos.dataentity.utils.StringUtils.equals(viewType, "A")) {
			taskEntryIdStr = object.getString("taskSubEntryId");
			if (StringUtils.isEmpty(taskEntryIdStr)) {
				result = ResManager.loadKDString("任务视图不能删除任务。", "TaskPreHelper_11", "mmc-fmm-business", new Object[0]);
				view.showTipNotification(result);
				return result;
			}
		}
	
		Long taskEntryId = Long.parseLong(taskEntryIdStr);
		QFilter qFilter = new QFilter("sourceentryentity.id", "=", taskEntryId);
		DynamicObject dynObj = BusinessDataServiceHelper.loadSingle("pmts_task_pre",
				qFilter.toArray());
		if (null == dynObj) {
			result = "data error.";
			view.showMessage(result);
			return result;
		}
		// 操作人
		Long opUserId = 0L;
		// Without a request context or user id, the operator stays 0.
		if (null != RequestContext.get() && !StringUtils.isEmpty(RequestContext.get().getUserId())) {
			opUserId = Long.parseLong(RequestContext.get().getUserId());
		}
		String publishtype2 = "";
		DynamicObject sourceEntryDyn = null, resourceDyn = null;
		int demand = 0;
		DynamicObjectCollection sourceentryentitys = dynObj.getDynamicObjectCollection("sourceentryentity");
		// publishtype2 is read before the id check, but the loop breaks on the match, so the value
		// that remains is the matched entry's. If nothing matches, the null check below returns
		// first.
		for (DynamicObject sourceentryentity : sourceentryentitys) {
			long entryId = sourceentryentity.getLong("id");
			publishtype2 = sourceentryentity.getString("publishtype2");
			if (!taskEntryId.equals(entryId)) {
				continue;
			}
			sourceEntryDyn = sourceentryentity;
			resourceDyn = sourceEntryDyn.getDynamicObject("mpdmresourceid");
			demand = sourceEntryDyn.getInt("resourcedemandqty");
			break;
		}
		if (null == sourceEntryDyn) {
			result = "data error.";
			view.showMessage(result);
			return result;
		}
		String opInfo = "";
		// The current demand period is passed back unchanged, so only the operation type, time and
		// user change.
		Date startTime = sourceEntryDyn.getDate("resourcedemandbegindate"), 
				 endTime = sourceEntryDyn.getDate("resourcedemandenddate");
		// Example: a draft row of the current user (A) is marked C in place, while a published row
		// (B) keeps its data and gets a new A row with optype C pointing at it.
		if (StringUtils.equals("A", publishtype2)) {
			opInfo = updateSourceEntryInfo(dynObj, sourceEntryDyn, opUserId, demand, startTime, endTime,
					"C");
		} else {
			// 修改需求量后新增一条
			opInfo = addSourceEntryInfo(dynObj, resourceDyn, opUserId, demand, startTime, endTime, "C", sourceEntryDyn);
		}
		if (StringUtils.isNotBlank(opInfo)) {
			view.showTipNotification(opInfo);
			return opInfo;
		} 
		List<DynamicObject> list = new ArrayList<>(10);
		list.add(dynObj);
		OperateOption saveOption = getOperateOption();
		// 第2次保存TaskPreBill对象
		OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre",
				list.toArray(new DynamicObject[0]), saveOption);
		
		return result;
	}
	
	
	/**
	 * Decides which source entries the current user sees. An entry with publish type A is shown
	 * only if the current user is its operator and its operation type is not C. An entry with type
	 * B is hidden when, in the same bill, the current user has an A entry whose sourceentryid
	 * points at it. Entries of any other publish type are always shown.
	 */
	public Set<Long> getTaskPreBarShowSourceEntryId(List<QFilter> filterList){
		// A null list is replaced with a 1 = 1 filter. An empty list passes no filter. Both reach
		// every bill.
		if(null == filterList) {
			filterList = new ArrayList<>(10);
			filterList.add(new QFilter("1", "=", 1));
		}
		String selectProperties = "id,"
				+ "sourceentryentity.id,"
				+ "sourceentryentity.opuser2,"
				+ "sourceentryentity.publishtype2,"
				+ "sourceentryentity.sourceentryid,"
				+ "sourceentryentity.resourcetype,"
				+ "sourceentryentity.optype2";
		Map<Long, List<Map<String, Object>>> taskPreSourceInfoMap = new HashMap<>(16);
		Map<Long,Set<Long>> sameSrcEntryIdSet = new HashMap<>(16);
		long currentUserId = UserServiceHelper.getCurrentUserId();
		Set<Long> allResourceIdSet = new HashSet<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				getClass().getName() + "getTaskPreBarShowFilter", "pmts_task_pre", selectProperties,filterList.toArray(new QFilter[0] ), null)) {
			for (Row row : ds) {
				Long sourceEntryId = row.getLong("sourceentryentity.id");
				// Rows with source entry id 0, meaning bills without source entries, are skipped.
				if(sourceEntryId.equals(0L)) {
					continue;
				}
				Long id = row.getLong("id");
				List<Map<String, Object>> list = taskPreSourceInfoMap.computeIfAbsent(id, k -> new ArrayList<>(10));
				Map<String, Object> tempMap = new HashMap<>(16);
				Long srcEntryId = row.getLong("sourceentryentity.sourceentryid");
				tempMap.put("srcEntryId", srcEntryId);
				tempMap.put("resourcetype", row.getString("sourceentryentity.resourcetype"));
				String publishType = row.getString("sourceentryentity.publishtype2");
				tempMap.put("publishtype", publishType);
				String optype = row.getString("sourceentryentity.optype2");
				tempMap.put("optype", optype);
				Long opUser = row.getLong("sourceentryentity.opuser2");
				tempMap.put("opuser", opUser);
				tempMap.put("entryid", sourceEntryId);
				allResourceIdSet.add(sourceEntryId);
				// Every A entry of the current user with a non-zero sourceentryid is recorded
				// here, C ones included. So after a delete, both the B entry and the C-marked A
				// entry are hidden. Example: B entry 11 plus the user's A entry 12 with
				// sourceentryid 11 gives {12}, or {} if 12 has optype C.
				if(StringUtils.equals("A", publishType) && opUser.equals(currentUserId) && !srcEntryId.equals(0L)) {
					Set<Long> longs = sameSrcEntryIdSet.computeIfAbsent(id, k -> new HashSet<>(16));
					longs.add(srcEntryId);
				}
				list.add(tempMap);
			}
		}
		Set<Long> removeSourceEntryIdSet = new HashSet<>(16);
		for(Entry<Long,List<Map<String, Object>>> entry: taskPreSourceInfoMap.entrySet()) {
			List<Map<String, Object>> list = entry.getValue();
			Long key = entry.getKey();
			if(CollectionUtils.isEmpty(list)) {
				continue;
			}
			for(Map<String, Object> map:list) {
				Long opUser = (Long) map.get("opuser");
				String publishtype = (String) map.get("publishtype");
				String optype = (String) map.get("optype");
				Long entryid = (Long) map.get("entryid");
				Long srcEntryId = (Long) map.get("srcEntryId");
				if(StringUtils.equals("A", publishtype)) {
					// This is the only case in which an A entry stays visible. Every other A entry
					// is removed.
					if(opUser.equals(currentUserId) && !StringUtils.equals("C", optype)) {
						
					}else {
						removeSourceEntryIdSet.add(entryid);
					}
				}else if(StringUtils.equals("B", publishtype)) {
					// The lookup is per bill, so an A entry in one bill never hides a B entry in
					// another.
					Set<Long> longs = sameSrcEntryIdSet.get(key);
					if(null != longs && longs.contains(srcEntryId)) {
						removeSourceEntryIdSet.add(entryid);
					}
				}
			}
		}
		allResourceIdSet.removeAll(removeSourceEntryIdSet);
		
		return allResourceIdSet;
	}
	
	/**
	 * Applies the same visibility rules to the in-memory source entries of one bill, without a
	 * query. It returns an empty set when either argument is null.
	 */
	public static Set<Long> getTaskPreBarShowSourceEntryId(DynamicObject dynobj, DynamicObjectCollection subsectionEntrys){
		Set<Long> allResourceIdSet = new HashSet<>(16);
		if(null == subsectionEntrys || null == dynobj) {
			return allResourceIdSet;
		}
		Map<Long, List<Map<String, Object>>> taskPreSourceInfoMap = new HashMap<>(16);
		Map<Long,Set<Long>> sameSrcEntryIdSet = new HashMap<>(16);
		long currentUserId = UserServiceHelper.getCurrentUserId();
		Long id = dynobj.getLong("id");
		for (DynamicObject row : subsectionEntrys) {
			Long sourceEntryId = row.getLong("id");
			if(sourceEntryId.equals(0L)) {
				continue;
			}
			// All entries share the one bill id as key, so the per-bill map holds a single list.
			List<Map<String, Object>> list = taskPreSourceInfoMap.computeIfAbsent(id, k -> new ArrayList<>(10));
			Map<String, Object> tempMap = new HashMap<>(16);
			Long srcEntryId = row.getLong("sourceentryid");
			tempMap.put("srcEntryId", srcEntryId);
			tempMap.put("resourcetype", row.getString("resourcetype"));
			String publishType = row.getString("publishtype2");
			tempMap.put("publishtype", publishType);
			String optype = row.getString("optype2");
			tempMap.put("optype", optype);
			// opuser2 may hold a user object or a raw id on an in-memory entry, so
			// getIdFromDynamicObject reduces it to a Long.
			Long opUser = getIdFromDynamicObject(row,"opuser2");
			tempMap.put("opuser", opUser);
			tempMap.put("entryid", sourceEntryId);
			allResourceIdSet.add(sourceEntryId);
			if(StringUtils.equals("A", publishType) && opUser.equals(currentUserId) && !srcEntryId.equals(0L)) {
				Set<Long> longs = sameSrcEntryIdSet.computeIfAbsent(id, k -> new HashSet<>(16));
				longs.add(srcEntryId);
			}
			list.add(tempMap);
		}
		Set<Long> removeSourceEntryIdSet = new HashSet<>(16);
		for(Entry<Long,List<Map<String, Object>>> entry: taskPreSourceInfoMap.entrySet()) {
			List<Map<String, Object>> list = entry.getValue();
			Long key = entry.getKey();
			if(CollectionUtils.isEmpty(list)) {
				continue;
			}
			for(Map<String, Object> map:list) {
				Long opUser = (Long) map.get("opuser");
				String publishtype = (String) map.get("publishtype");
				String optype = (String) map.get("optype");
				Long entryid = (Long) map.get("entryid");
				Long srcEntryId = (Long) map.get("srcEntryId");
				if(StringUtils.equals("A", publishtype)) {
					if(opUser.equals(currentUserId) && !StringUtils.equals("C", optype)) {
						
					}else {
						removeSourceEntryIdSet.add(entryid);
					}
				}else if(StringUtils.equals("B", publishtype)) {
					Set<Long> longs = sameSrcEntryIdSet.get(key);
					if(null != longs && longs.contains(srcEntryId)) {
						removeSourceEntryIdSet.add(entryid);
					}
				}
			}
		}
		allResourceIdSet.removeAll(removeSourceEntryIdSet);
		
		return allResourceIdSet;
	}
	
	/**
	 * Returns the visible source entries of this bill whose mpdm resource id equals
	 * mpdmresourceid. mpdmresourceid must not be null, because equals is called on it.
	 */
	public Set<Long> getTaskPreAjustShowSourceEntryId(DynamicObject dynobj, DynamicObjectCollection sourceEntrys, Long mpdmresourceid){
		Set<Long> allResourceIdSet = new HashSet<>(16);
		Set<Long> taskPreBarShowSourceEntryId = getTaskPreBarShowSourceEntryId(dynobj,sourceEntrys);
		// If no entry is visible, the loop is skipped and an empty set is returned.
		if(null == sourceEntrys || CollectionUtils.isEmpty(taskPreBarShowSourceEntryId)) {
			return allResourceIdSet;
		}
		for(DynamicObject sourceEntry : sourceEntrys) {
			Long sourceEntryId = sourceEntry.getLong("id");
			if(sourceEntryId.equals(0L)) {
				continue;
			}
			if(taskPreBarShowSourceEntryId.contains(sourceEntryId)) {
				DynamicObject mpdmresourceDyn = sourceEntry.getDynamicObject("mpdmresourceid");
				if(null == mpdmresourceDyn) {
					continue;
				}
				// Entries without an mpdm resource are skipped above, so only entries that
				// reference a resource can match.
				if(mpdmresourceid.equals(mpdmresourceDyn.getLong("id"))) {
					allResourceIdSet.add(sourceEntryId);
				}
			}
		}
		return allResourceIdSet;
	}
	
	/**
	 * Picks the form and primary key to open for a source entry: type A opens bos_user with the
	 * user id, C opens mpdm_mansourcegroup_bar_l with the resource group id, and D opens
	 * mpdm_equipment_bar_layout with the equipment id. With no row, or any other type, the result
	 * is pkID 0 and formId "". With several rows the last one wins.
	 */
	public Map<String,Object> querySourceInfoByTaskPreSourceEntryId(Long taskPreSourceEntryId){
		Map<String,Object> result = new HashMap<>(16);
		Long pkID = 0L;
		String formId = "";
		String entityNumber = "pmts_task_pre";
		String selectProperties = "sourceentryentity.resourcetype,"
				+ "sourceentryentity.userid,"
				+ "sourceentryentity.resourcemanresourcegroup,"
				+ "sourceentryentity.equipmentid";
			QFilter qFilter = new QFilter("sourceentryentity.id", "=", taskPreSourceEntryId);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties, qFilter.toArray(), null)) {
				for (Row row : dataSet) {
					String resourcetype = row.getString("sourceentryentity.resourcetype");
					// The switch runs for every returned row, so pkID and formId always come from
					// the same row.
					switch (resourcetype) {
					case "A":
						pkID = row.getLong("sourceentryentity.userid");
						formId = "bos_user";
						break;
					case "C":
						pkID = row.getLong("sourceentryentity.resourcemanresourcegroup");
						formId = "mpdm_mansourcegroup_bar_l";
						break;
					case "D":
						pkID = row.getLong("sourceentryentity.equipmentid");
						formId = "mpdm_equipment_bar_layout";
						break;
					default:
						break;
					}
				}	
			}
		result.put("pkID", pkID);
		result.put("formId", formId);
		logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.querySourceInfoByTaskPreSourceEntryId result:" + result);
		return result;
	}
	
	/**
	 * @Description 拼接资源时间重合的序号信息
	**/
	public String getErrorInfo(Map<Long, List<Set<Integer>>> groupedIntersections, Long personId, Integer seq) {
		// Takes the overlap groups chosen by getErrorSet, renders each as "[a, b]" and joins the
		// distinct renderings with "、 ". Example: groups {1,3} and {4,5} give "[1, 3]、 [4, 5]", in
		// set iteration order. It returns "" when there is nothing to report.
		String result = "";
		Set<String> errorSeqSet = new HashSet<>(16);
		List<Set<Integer>> list = getErrorSet(groupedIntersections,personId,seq);
		if(org.apache.commons.collections.CollectionUtils.isNotEmpty(list)) {
			for(Set<Integer> set : list) {
				if(null != set && set.size()>1) {
					String join = set.stream()
			                .map(Object::toString)
			                .collect(Collectors.joining(", "));
					errorSeqSet.add("["+join+"]");
				}
			}
		}
		if(org.apache.commons.collections.CollectionUtils.isNotEmpty(errorSeqSet)) {
			result = errorSeqSet.stream()
	                .map(Object::toString)
	                .collect(Collectors.joining("、 "));
		}
		return result;
	}
	
	/**
	 * @Description 校验资源时间重合问题
	**/
	public List<Set<Integer>> getErrorSet(Map<Long, List<Set<Integer>>> groupedIntersections, Long personId, Integer seq) {
		// Keeps only groups with two or more members. A null personId matches every person and a
		// null seq matches every group. It returns an empty list when the map is null.
		List<Set<Integer>> result = new ArrayList<>(10);
		if(null == groupedIntersections) {
			return result;
		}
		for(Entry<Long, List<Set<Integer>>> entry : groupedIntersections.entrySet()) {
			Long key = entry.getKey();
			// Example: with personId 7 and seq 3, only groups of person 7 that contain 3 are kept.
			if(null==personId || personId.equals(key)){
				List<Set<Integer>> value = entry.getValue();
				for(Set<Integer> set : value) {
					if(null != set && set.size()>1) {
						if(null==seq || set.contains(seq)) {
							result.add(set);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * @Description 校验资源时间重合问题
	**/
	public Map<Long, List<Set<Integer>>> findGroupedIntersectionsByPerson(Map<Integer, Map<String, Object>> dataMap) {
		// Groups each person's demand periods by overlap. Records are sorted by start, then each
		// group begins with a base record and absorbs following records while they overlap the
		// group's period so far (the base's start to the latest end), ends included. Example: 1..3,
		// 2..10, 5..6 gives one group, because 5..6 overlaps 2..10. Single records form groups of
		// one, and those are filtered out later.
		Map<Long, List<Set<Integer>>> result = new HashMap<>(16);
		if (dataMap == null || dataMap.isEmpty()) {
			return result;
		}

		// 第一步：按人员ID分组
		Map<Long, List<RecordWithId>> groupedRecords = new HashMap<>();

		for (Entry<Integer, Map<String, Object>> entry : dataMap.entrySet()) {
			int id = entry.getKey();
			Map<String, Object> record = entry.getValue();
			Long personId = (Long) record.get("personId");
			Date startTime = (Date) record.get("startTime");
			Date endTime = (Date) record.get("endTime");

			// Records missing the person or either date are left out of every group.
			if (personId == null || startTime == null || endTime == null) {
				continue;
			}
			groupedRecords.computeIfAbsent(personId, k -> new ArrayList<>()).add(new RecordWithId(id, startTime, endTime));
		}

		// 第二步：对每组人员分别计算交集
		for (Entry<Long, List<RecordWithId>> entry : groupedRecords.entrySet()) {
			Long personId = entry.getKey();
			List<RecordWithId> records = entry.getValue();
			List<Set<Integer>> list = result.computeIfAbsent(personId,k->new ArrayList<>());
			// Sorting by start lets the sweep look only forward from each base record.
			records.sort(Comparator.comparing(RecordWithId::getStart));
			int i = 0;
			while (i < records.size()) {
				Set<Integer> group = new HashSet<>();
				RecordWithId base = records.get(i);
				Date groupEnd = base.getEnd();
				group.add(base.getId());
				i++;
				while (i < records.size()) {
					RecordWithId next = records.get(i);
					// Both bounds are inclusive, so a period ending on the day another starts
					// counts as overlapping.
					if (!next.getStart().after(groupEnd) && !base.getStart().after(next.getEnd())) {
						group.add(next.getId());
						if (next.getEnd().after(groupEnd)) {
							groupEnd = next.getEnd();
						}
						i++;
					} else {
						break;
					}
				}
				if (!group.isEmpty()) {
					list.add(group);
				}
			}
		}
		return result;
	}
	
	/**
	 * Pairs a record's key in the data map, which is a row sequence number or the -9999 candidate
	 * key, with its period, so overlap groups can report keys.
	 */
	static class RecordWithId {
		private final int id;
		private final Date startTime;
		private final Date endTime;

		public RecordWithId(int id, Date start, Date end) {
			this.id = id;
			this.startTime = start;
			this.endTime = end;
		}

		public int getId() {
			return id;
		}

		public Date getStart() {
			return startTime;
		}

		public Date getEnd() {
			return endTime;
		}
	}
	
	/**
	 * @Description 校验资源时间重合问题
	**/
	public Set<Integer> checkTaskBillAddResourceDyn(DynamicObject taskPreDyn, DynamicObject resourceDyn, DynamicObject taskPreSourceEntryDyn, Date startTime, Date endTime, String optype) {
		// Returns the keys of the bill's rows whose demand periods overlap the candidate period
		// for the same person, group or equipment. It is empty when nothing clashes or when
		// resourceDyn is null. With optype "add" the candidate is inserted under key -9999. With
		// "update" the period of the row that the source entry links to is replaced. The
		// candidate's own key is removed from the result.
		Set<Integer> result = new HashSet<>(16);
		if(null == taskPreDyn) {
			return result;
		}
		Map<Long,DynamicObject> sourceEntryMap = new HashMap<>(16);
		DynamicObjectCollection sourceEntrys = taskPreDyn.getDynamicObjectCollection("sourceentryentity");//源分集
		for(DynamicObject sourceentry : sourceEntrys) {
			// Maps each source entry's linked row id (tasksourceentryid) back to the source entry,
			// so each row can be tagged with its sourceentryid below.
			Long tasksourceentryid = sourceentry.getLong("tasksourceentryid");
			sourceEntryMap.put(tasksourceentryid, sourceentry);
		}
		//personId startTime endTime entryid sourceentryid(tasksourceentryid)
		Map<Integer, Map<String, Object>> userDataMap = new HashMap<>(16);
		Map<Integer, Map<String, Object>> groupDataMap = new HashMap<>(16);
		Map<Integer, Map<String, Object>> equipDataMap = new HashMap<>(16);
		// The three maps are keyed by the row's 1-based position in its own collection, and each
		// includes only the rows the current user can see.
		collectDataMap(taskPreDyn, userDataMap, groupDataMap, equipDataMap);
		if(null != resourceDyn) {
			Map<Integer, Map<String, Object>> paramDataMap = new HashMap<>(16);
			Long sourceId = 0L;
			String objType = resourceDyn.getDynamicObject("group").getString("number");
			switch (objType) {
			case "manperson":
				paramDataMap = userDataMap;
				DynamicObject person = resourceDyn.getDynamicObject("person");
				if (null != person) {
					sourceId = person.getLong("id");
				}
				break;
			case "personresource":
				DynamicObject personresource = resourceDyn.getDynamicObject("personresource");
				if (null != personresource) {
					sourceId = personresource.getLong("id");
				}
				paramDataMap = groupDataMap;
				break;
			case "equipment":
				DynamicObject equipment = resourceDyn.getDynamicObject("equipment");
				if (null != equipment) {
					sourceId = equipment.getLong("id");
				}
				paramDataMap = equipDataMap;
				break;
			default:
				break;
			}
			// Each row's sourceentryid is copied from its source entry for the log output. The
			// overlap check itself does not read it.
			for(Entry<Integer, Map<String, Object>> entry: paramDataMap.entrySet()) {
				Map<String, Object> map = entry.getValue();
				Object entryidObj = map.get("entryid");
				if(null != entryidObj) {
					Long entryid = (Long)entryidObj;
					DynamicObject sourceEntryDyn = sourceEntryMap.get(entryid);
					if(null != sourceEntryDyn) {
						map.put("sourceentryid", sourceEntryDyn.getLong("sourceentryid"));
					}
				}
				
			}
			// taskPreSourceEntryDyn must not be null whenever resourceDyn is not null.
			Long tasksourceentryid = taskPreSourceEntryDyn.getLong("tasksourceentryid");
			logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.checkTaskBillAddResourceDyn tasksourceentryid:" + tasksourceentryid);
			Integer seq = null;
			logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.checkTaskBillAddResourceDyn paramDataMap0:" + paramDataMap);
			// Only rows of the same underlying person, group or equipment stay in the map. A
			// sourceId of 0 removes nothing, so all rows of that kind are compared.
			removeEntriesBySourceId(paramDataMap, sourceId);//删除非本资源
			logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.checkTaskBillAddResourceDyn paramDataMap1:" + paramDataMap);
			if("add".equals(optype)) {
				// -9999 cannot collide with the 1-based row keys, and it is removed from the
				// result at the end.
				seq = -9999;
				Map<String, Object> innerDataMap = new HashMap<>(16);
				innerDataMap.put("personId", sourceId);
				innerDataMap.put("startTime", startTime);
				innerDataMap.put("endTime", endTime);
				paramDataMap.put(seq, innerDataMap);
			}else if("update".equals(optype)) {
				// In update mode, seq becomes the key of the row being moved, and that row is
				// given the new period before the overlap check.
				for(Entry<Integer, Map<String, Object>> entry: paramDataMap.entrySet()) {
					Map<String, Object> map = entry.getValue();
					Object entryidObj = map.get("entryid");
					if(null != entryidObj) {
						Long entryid = (Long)entryidObj;
						if(entryid.equals(tasksourceentryid)) {
							seq = entry.getKey();
							map.put("startTime", startTime);
							map.put("endTime", endTime);
						}
					}
				}
			}
			logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.checkTaskBillAddResourceDyn paramDataMap2:" + paramDataMap);
			Map<Long, List<Set<Integer>>> groupedIntersections = findGroupedIntersectionsByPerson(paramDataMap);
			List<Set<Integer>> list = getErrorSet(groupedIntersections,sourceId,seq);
			if(!CollectionUtils.isEmpty(list)) {
				// Only the first matching group is returned. Example: candidate -9999 overlapping
				// rows 2 and 5 gives {2, 5}. If no row matched in update mode, seq stays null and
				// any overlap group of the resource counts.
				result = list.get(0);
				result.remove(seq);
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the entries whose Long personId differs from sourceId. Entries with a missing or
	 * non-Long personId stay. Nothing is removed when the map is null or sourceId is null or 0.
	 */
	public void removeEntriesBySourceId(Map<Integer, Map<String, Object>> outerMap, Long sourceId) {
        if (outerMap == null || sourceId == null || sourceId.equals(0L)) {
            return;
        }
        // The keys are collected first and removed afterwards, so the map is not changed while it
        // is being iterated.
        List<Integer> keysToRemove = new ArrayList<>();
        for (Entry<Integer, Map<String, Object>> outerEntry : outerMap.entrySet()) {
            Map<String, Object> innerMap = outerEntry.getValue();
            if (innerMap == null) {
                continue;
            }
            Object entryIdObj = innerMap.get("personId");
            if(entryIdObj instanceof Long) {
            	Long entryId = (Long)entryIdObj;
            	 if (!sourceId.equals(entryId)) {
                     keysToRemove.add(outerEntry.getKey());
                 }
            }
        }
        for (Integer key : keysToRemove) {
            outerMap.remove(key);
        }
    }
	
	/**
	 * Stores one row under key i with the referenced person, group or equipment id and name, its
	 * demand dates and its row id. An empty reference gives personId 0 and name "".
	 */
	public void packageDataMap(Map<Integer, Map<String, Object>> dataMap, int i, DynamicObject entry, String personEntity, String startTimeEntity, String endTimeEntity) {
		Map<String, Object> innerDataMap = new HashMap<>(16);
		DynamicObject personDyn = entry.getDynamicObject(personEntity);
		// The id is a primitive long boxed to Long when put in the map, which is the type
		// removeEntriesBySourceId checks for.
		long personId = null == personDyn ? 0 : personDyn.getLong("id");
		String personName = null == personDyn ? "" : personDyn.getString("name");
		innerDataMap.put("personId", personId);
		innerDataMap.put("personName", personName);
		innerDataMap.put("startTime", entry.getDate(startTimeEntity));
		innerDataMap.put("endTime", entry.getDate(endTimeEntity));
		innerDataMap.put("entryid", entry.getLong("id"));
		dataMap.put(i, innerDataMap);
	}
	
	/**
	 * Splits a bill's resource rows into person (hstype A), group (hstype C) and equipment maps
	 * keyed by row position plus 1. Rows lacking either demand date are skipped. For pmts_task_pre
	 * bills only rows linked from source entries the current user can see are included, while
	 * other bill types include every row. Nothing happens when any argument is null.
	 */
	public void collectDataMap(DynamicObject bill, Map<Integer, Map<String, Object>> userDataMap,
			Map<Integer, Map<String, Object>> groupDataMap, Map<Integer, Map<String, Object>> equipDataMap) {
		if(null == bill || null == userDataMap || null == groupDataMap || null == equipDataMap) {
			return;
		}
		TaskPreHelper taskPreHelper = new TaskPreHelper();
		Set<Long> tranceEntryIds = new HashSet<>(16);
		boolean isCheckTranceEntryContainsFlag = false;
		String name = bill.getDynamicObjectType().getName();
		// The visibility restriction applies only when the bill's entity name is pmts_task_pre.
		if(StringUtils.equals(name, "pmts_task_pre")) {
			isCheckTranceEntryContainsFlag = true;
			DynamicObjectCollection sourceEntrys = bill.getDynamicObjectCollection("sourceentryentity");
			Set<Long> taskPreBarShowSourceEntryId = getTaskPreBarShowSourceEntryId(bill,sourceEntrys);
			logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.collectDataMap taskPreBarShowSourceEntryId:" + taskPreBarShowSourceEntryId);
			// Source entry id to linked row id. Visible source entries without a link add nothing.
			Map<Long, Long> transSourceEntry = transSourceEntry(bill);
			logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.collectDataMap transSourceEntry:" + transSourceEntry);
			for(Long taskPreSourceEntryId : taskPreBarShowSourceEntryId) {
				Long sourceEntryId = transSourceEntry.get(taskPreSourceEntryId);
				if(null != sourceEntryId) {	     
					tranceEntryIds.add(sourceEntryId);
				}
			}
		}
		logger.info("kd.pmc.pmts.business.helper.TaskPreHelper.collectDataMap tranceEntryIds:" + tranceEntryIds);
		DynamicObjectCollection huentry = bill.getDynamicObjectCollection("hmresourcesentity"); // 人员数据
		for (int i = 0; i < huentry.size(); i++) {
			DynamicObject entry = huentry.get(i);
			// The row is kept when no visibility check applies or when its id is among the linked
			// visible rows.
			if(!isCheckTranceEntryContainsFlag || tranceEntryIds.contains(entry.getLong("id"))) {
				String hstype = entry.getString("hstype");
				Date demandbegdate = entry.getDate("demandbegdate");
				Date demandendate = entry.getDate("demandendate");
				
				if (Objects.isNull(demandbegdate) || Objects.isNull(demandendate)) {
					continue;
				}
				
				// Any hstype other than A or C is ignored.
				switch (hstype) {
				case "A":
					taskPreHelper.packageDataMap(userDataMap, i + 1, entry, "hsusersys", "demandbegdate", "demandendate");
					break;
				case "C":
					taskPreHelper.packageDataMap(groupDataMap, i + 1, entry, "manresourcegroup", "demandbegdate", "demandendate");
					break;
				default:
					break;
				}
			}
		}
		DynamicObjectCollection equipmententry = bill.getDynamicObjectCollection("equipmententry"); // 设备数据
		for (int i = 0; i < equipmententry.size(); i++) {
			DynamicObject entry = equipmententry.get(i);
			if(!isCheckTranceEntryContainsFlag || tranceEntryIds.contains(entry.getLong("id"))) {
				Date demandbegdate = entry.getDate("demandbegindate");
				Date demandendate = entry.getDate("demandenddate");

				if (Objects.isNull(demandbegdate) || Objects.isNull(demandendate)) {
					continue;
				}
				
				taskPreHelper.packageDataMap(equipDataMap, i + 1, entry, "equipmentnum", "demandbegindate",
						"demandenddate");
			}
		}
	}
	
	/**
	 * Maps a resource's group number to the source-entry resource type: manperson is A,
	 * personresource is C, equipment is D. A missing resource or group, or any other number, gives
	 * "".
	 */
	public String getMpdmResourceType(DynamicObject sourceDyn) {
		String result = "";
		if(null != sourceDyn) {
			DynamicObject group = sourceDyn.getDynamicObject("group");
			if(null != group) {
				String groupNumber = group.getString("number");
				switch (groupNumber) {
				case "manperson":
					result = "A";
					break;
				case "personresource":
					result = "C";
					break;
				case "equipment":
					result = "D";
					break;
				default:
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * A person resource counts as 1 usable unit. Groups and equipment take canuseqty from their
	 * referenced record, and 0 is returned when it is missing or the group is unknown.
	 */
	public int getMpdmResourceCanuseqty(DynamicObject sourceDyn) {
		int canuseqty = 0;
		if(null != sourceDyn) {
			DynamicObject group = sourceDyn.getDynamicObject("group");
			if(null != group) {
				String groupNumber = group.getString("number");
				switch (groupNumber) {
				case "manperson":
					canuseqty = 1;
					break;
				case "personresource":
				case "equipment":
					// The reference field has the same name as the group number, so one lookup
					// serves both personresource and equipment.
					DynamicObject souceDyn = sourceDyn.getDynamicObject(groupNumber);
					if(null != souceDyn) {
						canuseqty = souceDyn.getInt("canuseqty");
					}
					break;
				default:
					break;
				}
			}
		}
		return canuseqty;
	}
	
	/**
	 * Returns the record behind the resource, which is its person, resource group or equipment
	 * depending on the group number. It returns null when the group is unknown or missing.
	 */
	public DynamicObject getMpdmResourceInnerSource(DynamicObject sourceDyn) {
		DynamicObject result = null;
		if(null != sourceDyn) {
			DynamicObject group = sourceDyn.getDynamicObject("group");
			if(null != group) {
				String groupNumber = group.getString("number");
				switch (groupNumber) {
				case "manperson":
					result = sourceDyn.getDynamicObject("person");
					break;
				case "personresource":
					result = sourceDyn.getDynamicObject("personresource");
					break;
				case "equipment":
					result = sourceDyn.getDynamicObject("equipment");
					break;
				default:
					break;
				}
			}
		}
		return result;
	}
	
	//序时簿已有资源
	public Map<Long, Map<String,Object>> queryTaskPreSourceEntryResourceInfo(DynamicObject taskPreBill, Long mpdmresourceid){
		// For the current user's visible source entries of one resource, this returns id to demand
		// quantity, begin date and end date. The keys are demandperson, demandbegdate and
		// demandendate, with the quantity as a BigDecimal, which are the names and types
		// ajustCompare reads from adjusted values.
		Map<Long, Map<String,Object>> result = new HashMap<>(16);
		if(null == taskPreBill || null == mpdmresourceid) {
			return result;
		}
		TaskPreHelper taskPreHelper = new TaskPreHelper();
		DynamicObjectCollection sourceEntrys = taskPreBill.getDynamicObjectCollection("sourceentryentity");//源分集
		Set<Long> taskPreBarShowSourceEntryId = taskPreHelper.getTaskPreAjustShowSourceEntryId(taskPreBill, sourceEntrys,mpdmresourceid);
		for(DynamicObject sourceEntry : sourceEntrys) {
			Long sourceEntryId = sourceEntry.getLong("id");
			if(taskPreBarShowSourceEntryId.contains(sourceEntryId)) {
				Map<String, Object> entryValues = result.computeIfAbsent(sourceEntryId, k -> new HashMap<>(16));
				entryValues.put("demandperson", sourceEntry.getBigDecimal("resourcedemandqty"));
				entryValues.put("demandbegdate", sourceEntry.getDate("resourcedemandbegindate"));
				entryValues.put("demandendate", sourceEntry.getDate("resourcedemandenddate"));
			}
		}
		return result;
	}
	
	/**
	 * The map must hold sourceEntryMap (source entry id to new quantity and dates),
	 * taskPreShowSourceEntryIdSet (source entries shown before the edit) and sourceEntryAddList
	 * (new rows). Ids are translated to linked row ids, the original rows are read, ajustCompare
	 * yields add, delete and update sets, and those are applied. savepre then runs, and if it
	 * fails a KDBizException is thrown with the operation's errors.
	 */
	public void adjustTaskPre(DynamicObject taskBill, Long mpdmresourceid, Map<String,Object> adjustedTaskPreSourceEntryDataMap, Long opUserId){
		//参数检验
		if(null == taskBill || null == mpdmresourceid || null == opUserId || null == adjustedTaskPreSourceEntryDataMap) {
			return;
		}
		//构造原始序时簿信息
		QFilter resourceQFilter = new QFilter("id", "=", mpdmresourceid);
		DynamicObject resourceDyn = BusinessDataServiceHelper.loadSingle("mpdm_resource",
				"group,person,equipment,personresource",resourceQFilter.toArray());
		if(null == resourceDyn) {
			return;
		}
		// The translation from source entry id to linked row id is taken before any change to the
		// bill.
		Map<Long, Long> taskPreEntryIdMap = transSourceEntry(taskBill);
		//数据调整
		//1.求差集
		//2.更新taskPre源分集
		Map<Long, Map<String, Object>> sourceEntryMap = (Map<Long, Map<String, Object>>)adjustedTaskPreSourceEntryDataMap.get("sourceEntryMap");
		Map<Long, Map<String, Object>> sourceEntryTransMap = new HashMap<>(16);
		for(Entry<Long, Map<String, Object>> entry : sourceEntryMap.entrySet()) {
			// A source entry without a link maps to a null key and cannot match any original row.
			sourceEntryTransMap.put(taskPreEntryIdMap.get(entry.getKey()), entry.getValue());
		}
		Set<Long> taskPreShowSourceEntryIdSet = (Set<Long>)adjustedTaskPreSourceEntryDataMap.get("taskPreShowSourceEntryIdSet");
		Set<Long> taskPreShowSourceEntryIdTransSet = new HashSet<>(16);
		for(Long sourceEntryId : taskPreShowSourceEntryIdSet) {
			taskPreShowSourceEntryIdTransSet.add(taskPreEntryIdMap.get(sourceEntryId));
		}
		List<Map<String, Object>> sourceEntryAddList = (List<Map<String, Object>>)adjustedTaskPreSourceEntryDataMap.get("sourceEntryAddList");
		String resourceType = getMpdmResourceType(resourceDyn);
		// The entry collection and reference field depend on the resource type, for example
		// equipmententry and equipmentnum for D.
		String entryEntity = getTaskEntryFiledsEntity("entryEntity", resourceType);
		String sourceEntity = getTaskEntryFiledsEntity("resource", resourceType);
		Map<String, String> filedsMap = new HashMap<>(16);
		Set<String> filedsSet = new HashSet<>(16);
		filedsSet.add("demandbegdate");
		filedsSet.add("demandendate");
		filedsSet.add("demandperson");
		filedsSet.add("pssrcentryid");
		filedsSet.add("publishtype");
		// The logical names are kept as keys while the physical names vary by type.
		// packageTaskPreEntryInfo reads the physical field and stores it under the logical key.
		for(String s : filedsSet) {
			filedsMap.put(s, getTaskEntryFiledsEntity(s, resourceType));
		}
		Map<Long, Map<String,Object>> originalTaskPreSourceEntryResourceInfo = packageTaskPreEntryInfo(taskBill, taskPreShowSourceEntryIdTransSet,entryEntity,sourceEntity,filedsMap);
		Map<String, Object> compareMap = ajustCompare(originalTaskPreSourceEntryResourceInfo, sourceEntryTransMap, sourceEntryAddList);
		// The changes are applied in memory. The savepre call below persists them.
		updateTaskPreBillByCompareMap(taskBill, compareMap,entryEntity,resourceDyn,opUserId);
		
		//保存taskPre
		OperateOption saveOption = getOperateOption();
		OperationResult operationResult = OperationServiceHelper.executeOperate("savepre", "pmts_task_pre",
				new DynamicObject[] {taskBill}, saveOption);
		// A failed savepre throws, so a caller never sees a partly saved adjustment reported as
		// success.
		if (!operationResult.isSuccess()) {
			String operationResultErrorInfos = OrderMergeHelper.getOperationResultErrorInfos(operationResult);
			throw new KDBizException(operationResultErrorInfos);
		}
		return;
	}
	
	/**
	 * Translates a logical field name into the real field of the resource's entry collection. A
	 * and C share hmresourcesentity and differ only in the reference field. D uses equipmententry
	 * fields with the 1 suffix. Example: ("optype", "D") gives "optype1". Unknown names or types,
	 * and null arguments, give null.
	 */
	public String getTaskEntryFiledsEntity(String entity, String resourceType) {
		if(null != entity && null != resourceType) {
			Map<String, String> map = new HashMap<>(16);
			switch (resourceType) {
			case "A":
				map.put("entryEntity", "hmresourcesentity");
				map.put("hstype", "hstype");
				map.put("resource", "hsusersys");
				map.put("demandperson", "demandperson");
				map.put("demandbegdate", "demandbegdate");
				map.put("demandendate", "demandendate");
				map.put("pssrcentryid", "pssrcentryid");
				map.put("optype", "optype");
				map.put("publishtype", "publishtype");
				map.put("opuser", "opuser");
				map.put("publishuser", "publishuser");
				map.put("optime", "optime");
				map.put("publishtime", "publishtime");
				break;
			case "C":
				map.put("entryEntity", "hmresourcesentity");
				map.put("hstype", "hstype");
				map.put("resource", "manresourcegroup");
				map.put("demandperson", "demandperson");
				map.put("demandbegdate", "demandbegdate");
				map.put("demandendate", "demandendate");
				map.put("pssrcentryid", "pssrcentryid");
				map.put("optype", "optype");
				map.put("publishtype", "publishtype");
				map.put("opuser", "opuser");
				map.put("publishuser", "publishuser");
				map.put("optime", "optime");
				map.put("publishtime", "publishtime");
				break;
			case "D":
				map.put("entryEntity", "equipmententry");
				map.put("hstype", "");
				map.put("resource", "equipmentnum");
				map.put("demandperson", "demandqty");
				map.put("demandbegdate", "demandbegindate");
				map.put("demandendate", "demandenddate");
				map.put("pssrcentryid", "eqsrcentryid");
				map.put("optype", "optype1");
				map.put("publishtype", "publishtype1");
				map.put("opuser", "opuser1");
				map.put("publishuser", "publishuser1");
				map.put("optime", "optime1");
				map.put("publishtime", "publishtime1");
				break;
			default:
				break;
			}
			return map.get(entity);
		}
		return null;
	}
	
	/**
	 * A delete only marks the row with operation type C, the time and the user. The row stays in
	 * the bill.
	 */
	private void deleteEntry(DynamicObject entry, DynamicObject resourceDyn, DynamicObject user, Date now) {
		if(null != entry && null != resourceDyn && null != user) {
			String resourceType = getMpdmResourceType(resourceDyn);
			entry.set(getTaskEntryFiledsEntity("optime", resourceType), now);
			entry.set(getTaskEntryFiledsEntity("optype", resourceType), "C");
			entry.set(getTaskEntryFiledsEntity("opuser", resourceType), user);
		}
	}
	
	/**
	 * Copies the new quantity and dates and stamps the time and user. The operation type is
	 * changed only when the map carries one. A null updateMap leaves the row untouched, which is
	 * how rows without changes pass through.
	 */
	private void updateEntry(DynamicObject entry, Map<String, Object> updateMap, DynamicObject resourceDyn, DynamicObject user, Date now) {
		if(null != entry && null != updateMap && null != resourceDyn && null != user) {
			String resourceType = getMpdmResourceType(resourceDyn);
			entry.set(getTaskEntryFiledsEntity("demandperson", resourceType), updateMap.get("demandperson"));
			entry.set(getTaskEntryFiledsEntity("demandbegdate", resourceType), updateMap.get("demandbegdate"));
			entry.set(getTaskEntryFiledsEntity("demandendate", resourceType), updateMap.get("demandendate"));
			entry.set(getTaskEntryFiledsEntity("optime", resourceType), now);
			entry.set(getTaskEntryFiledsEntity("opuser", resourceType), user);
			Object optypeObj = updateMap.get("optype");
			if(null != optypeObj) {
				entry.set(getTaskEntryFiledsEntity("optype", resourceType), optypeObj);
			}
		}
	}
	
	/**
	 * Fills a freshly added row from the add map and stamps it with publish type A, the time and
	 * the user. All arguments must be non-null for anything to be written.
	 */
	private void addEntry(DynamicObject addedNew, Map<String, Object> addMap, DynamicObject resourceDyn,
			DynamicObject user, Date now) {
		if(null != addedNew && null != addMap && null != resourceDyn && null != user) {
			String resourceType = getMpdmResourceType(resourceDyn);
			// Only types A and C set hstype and the hsmain flag. Equipment rows of type D fall to
			// default and set neither.
			switch (resourceType) {
			case "A":
			case "C":
				addedNew.set(getTaskEntryFiledsEntity("hstype", resourceType), resourceType);
				addedNew.set("hsmain", true);
				break;
			case "equipment":
				break;
			default:
				break;
			}
			DynamicObject innerResourceDyn = getMpdmResourceInnerSource(resourceDyn);
			addedNew.set(getTaskEntryFiledsEntity("resource", resourceType), innerResourceDyn);
			addedNew.set(getTaskEntryFiledsEntity("demandperson", resourceType), addMap.get("demandperson"));
			addedNew.set(getTaskEntryFiledsEntity("demandbegdate", resourceType), addMap.get("demandbegdate"));
			addedNew.set(getTaskEntryFiledsEntity("demandendate", resourceType), addMap.get("demandendate"));
			addedNew.set(getTaskEntryFiledsEntity("pssrcentryid", resourceType), addMap.get("pssrcentryid"));
			addedNew.set(getTaskEntryFiledsEntity("optype", resourceType), addMap.get("optype"));
			addedNew.set(getTaskEntryFiledsEntity("optime", resourceType), now);
			addedNew.set(getTaskEntryFiledsEntity("publishtype", resourceType),"A");
			addedNew.set(getTaskEntryFiledsEntity("opuser", resourceType), user);
			addedNew.set(getTaskEntryFiledsEntity("pssrcentryid", resourceType), addMap.get("pssrcentryid"));
		}
	}
	
	/**
	 * Applies ajustCompare's result to one entry collection. Rows in the delete set are marked C,
	 * every other row is updated from its update map entry when one exists, and each add map
	 * becomes a new row. Nothing happens unless all three result parts and all other arguments are
	 * present.
	 */
	private void updateTaskPreBillByCompareMap(DynamicObject taskBill, Map<String, Object> compareMap,String entryEntity, DynamicObject resourceDyn,  Long opUserId) {
		if(null == compareMap || null == compareMap.get("add") || null == compareMap.get("delete") || null == compareMap.get("update")
				|| null == taskBill || null == resourceDyn || StringUtils.isEmpty(entryEntity) || null == opUserId) {
			return;
		}
		DynamicObjectCollection entrys = taskBill.getDynamicObjectCollection(entryEntity);
		if(null == entrys) {
			return;
		}
		Date now = new Date();
		// If the user is not found, every row helper skips its work, because each requires a
		// non-null user.
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(opUserId, "bos_user");
		List<Map<String, Object>> addList = (List<Map<String, Object>>)compareMap.get("add");
		Set<Long> deleteSet = (Set<Long>)compareMap.get("delete");
		Map<Long, Map<String, Object>> updateMap = (Map<Long, Map<String, Object>>)compareMap.get("update");
		// The loop covers every row of the collection, including rows of other resources, but
		// their ids are in neither set, so they stay unchanged.
		for(DynamicObject entry : entrys) {
			Long entryId = entry.getLong("id");
			if(deleteSet.contains(entryId)) {
				deleteEntry(entry, resourceDyn, user,now);
			}else {
				updateEntry(entry,updateMap.get(entryId),resourceDyn, user,now);
			}
		}
		// New rows are appended after the existing rows have been processed, so they are never
		// marked for delete or update in this pass.
		for(Map<String, Object> map : addList) {
			DynamicObject addedNew = entrys.addNew();
			addEntry(addedNew, map, resourceDyn,user,now);
		}
	}
	
	
	/**
	 * Compares the original rows with the adjusted values. Added rows get operation type A. A row
	 * missing from the adjusted map is deleted if its publish type is A, and if it is B a new row
	 * with optype C is added and linked through pssrcentryid. A changed row is updated in place if
	 * it is A, and if it is B a new row with optype B is added. Unchanged rows, rows without a
	 * publish type, and rows with any null value produce nothing.
	 */
	private Map<String, Object> ajustCompare(Map<Long, Map<String, Object>> originalTaskPreSourceEntryResourceInfo, Map<Long, Map<String, Object>> adjustedSourceEntryMap,List<Map<String, Object>> sourceEntryAddList){
		Map<String, Object> result = new HashMap<>(16);
		List<Map<String, Object>> addList = new ArrayList<>(10);
		Set<Long> deleteSet = new HashSet<>(16);
		Map<Long, Map<String, Object>> updateMap = new HashMap<>(16);
		// The caller's add maps are changed in place by receiving optype A.
		for(Map<String, Object> map : sourceEntryAddList) {
			map.put("optype", "A");
			addList.add(map);
		}
		if(null != originalTaskPreSourceEntryResourceInfo && null != adjustedSourceEntryMap) {
			for(Entry<Long, Map<String, Object>> originalEntry :originalTaskPreSourceEntryResourceInfo.entrySet()) {
				Long sourceEntryId = originalEntry.getKey();
				Map<String, Object> adjustedMap = adjustedSourceEntryMap.get(sourceEntryId);
				Map<String, Object> originalEntryMap = originalEntry.getValue();
				if(null == originalEntryMap) {
					continue;
				}
				Object publishtypeObj = originalEntryMap.get("publishtype");
				Object srcentryidObj = originalEntryMap.get("pssrcentryid");
				if(null == publishtypeObj) {
					continue;
				}
				// A publish-type B row is never changed directly. Its removal or change is
				// recorded as a new row that points back at the original.
				if(null == adjustedMap) { //删除,A删除B新增
					switch (publishtypeObj.toString()) {
					case "A":
						deleteSet.add(sourceEntryId);
						break;
					case "B":
						// The original row's map is reused as the new row. addEntry still writes
						// publish type A on it, whatever this map holds.
						originalEntryMap.put("optype", "C");
						originalEntryMap.put("pssrcentryid", srcentryidObj);
						addList.add(originalEntryMap);
						break;
					default:
						break;
					}
					continue;
				}
				Object demandqtyAjustObj = adjustedMap.get("demandperson"),
						demandbegindateAjustObj = adjustedMap.get("demandbegdate"),
						demandenddateAjustObj = adjustedMap.get("demandendate");
				Object demandqtyObj = originalEntryMap.get("demandperson"),
						demandbegindateObj = originalEntryMap.get("demandbegdate"),
						demandenddateObj = originalEntryMap.get("demandendate");
				if(null == demandqtyAjustObj || null == demandbegindateAjustObj || null == demandenddateAjustObj
						|| null == demandqtyObj || null == demandbegindateObj || null == demandenddateObj) {
					continue;
				}
				// The adjusted quantity must be a BigDecimal, the original quantity an Integer,
				// and the original dates Timestamps. A row counts as changed if the whole-number
				// part of the quantity differs or either date differs by even one millisecond.
				// Example: 2.7 against 2 does not count as a change.
				if(!hasSameIntegerPart((BigDecimal)demandqtyAjustObj, (Integer)demandqtyObj) || !compareTime((Date)demandbegindateAjustObj, (Timestamp)demandbegindateObj) || !compareTime((Date)demandenddateAjustObj, (Timestamp)demandenddateObj)) {
					//更新,A更新B新增
					switch (publishtypeObj.toString()) {
					case "A":
						updateMap.put(sourceEntryId, adjustedMap);
						break;
					case "B":
						adjustedMap.put("optype", "B");
						adjustedMap.put("pssrcentryid", srcentryidObj);
						addList.add(adjustedMap);
						break;
					default:
						break;
					}
				}
			}
		}
		result.put("add", addList);
		result.put("delete", deleteSet);
		result.put("update", updateMap);
		return result;
	}

	/**
	 * Compares the whole-number part of the BigDecimal, truncated toward zero, with the integer.
	 * Example: 2.9 matches 2, and -2.9 matches -2. Two nulls are equal, while one null is not.
	 */
	public static boolean hasSameIntegerPart(BigDecimal bigDecimal, Integer integer) {
		if(bigDecimal == null && integer == null) {
			return true;
		}
		if(bigDecimal == null || integer == null) {
			return false;
		}
		// toBigInteger drops the fraction without rounding, so 2.99 becomes 2.
		BigInteger bigDecimalIntegerPart = bigDecimal.toBigInteger();
		BigInteger integerAsBigInteger = BigInteger.valueOf(integer);
		return bigDecimalIntegerPart.equals(integerAsBigInteger);
	}
	
	/**
	 * Equal when both are null, or when both hold the same epoch millisecond. Exactly one null is
	 * unequal.
	 */
	public static boolean compareTime(Date date, Timestamp timestamp) {
		if(date == null && timestamp == null) {
			return true;
		}
		if(date == null || timestamp == null) {
			return false;
		}
		return date.getTime() == timestamp.getTime();
	}
	
	/**
	 * Maps each source entry id to the id of the row it links to. If the same source entry id
	 * appears twice, the later one wins.
	 */
	private Map<Long,Long> transSourceEntry(DynamicObject taskPreBill) {
		Map<Long, Long> result = new HashMap<>(16);
		if (null == taskPreBill) {
			return result;
		}
		DynamicObjectCollection sourceEntrys = taskPreBill.getDynamicObjectCollection("sourceentryentity");
		for (DynamicObject sourceentry : sourceEntrys) {
			Long sourceEntryId = sourceentry.getLong("id");
			Long tasksourceentryid = sourceentry.getLong("tasksourceentryid");
			result.put(sourceEntryId, tasksourceentryid);
		}
		return result;
	}
	
	/**
	 * For each row of the entry collection whose id is in the set, it stores the values read
	 * through filedsMap's physical names under the logical keys. The result has the same shape for
	 * every resource type. It is empty when any argument is missing.
	 */
	private Map<Long, Map<String,Object>> packageTaskPreEntryInfo(DynamicObject taskBill, Set<Long> taskPreShowSourceEntryIdTransSet, String entryEntity, String sourceEntity, Map<String, String> filedsMap){
		Map<Long, Map<String,Object>> result = new HashMap<>(16);
		if(null == taskBill || null == taskPreShowSourceEntryIdTransSet || StringUtils.isEmpty(entryEntity)
				||StringUtils.isEmpty(sourceEntity) || null == filedsMap) {
			return result;
		}
		DynamicObjectCollection sourcesEntrys = taskBill.getDynamicObjectCollection(entryEntity);
		if(null == sourcesEntrys) {
			return result;
		}
		for(DynamicObject resourcesEntry : sourcesEntrys) {
			Long entryId = resourcesEntry.getLong("id");
			if(taskPreShowSourceEntryIdTransSet.contains(entryId)) {
				Map<String,Object> entryValues = result.computeIfAbsent(entryId, k -> new HashMap<>(16));
				for(Entry<String, String> entry: filedsMap.entrySet()) {
					// The raw field value is stored as it is, so quantities and dates keep the
					// types that ajustCompare casts to.
					entryValues.put(entry.getKey(), resourcesEntry.get(entry.getValue()));
				}
			}
		}
		return result;
	}
	
	/**
	 * @Description 过滤条件中未包含日期范围时，补充默认日期范围（当前0点减1天至3个月后加3天）
	 * @param qFilters 过滤条件
	 * @param begindateEntity 开始日期字段
	 * @param enddateEntity 结束日期字段
	 **/
	public void taskPreBarInitFilterAddDateRange(List<QFilter> qFilters, String begindateEntity, String enddateEntity) {
		// Example: with today at 00:00 as T and no end-date bound given, it adds enddateEntity >=
		// T minus 1 day. With no begin-date bound given, it adds begindateEntity <= T plus 3
		// months plus 3 days. Properties are lower-cased and trimmed before matching, so the field
		// names passed in must be lower case to be found.
		if(null == qFilters) {
			return;
		}
		boolean isAddBeginDate = false,isAddEndDate = false;
		for(QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			property = property.toLowerCase().trim();
			String cp = qFilter.getCP();
			cp = cp.toLowerCase();
			// Only a <= on the begin field counts as an existing begin bound, and only a >= on the
			// end field as an existing end bound. Other operators on those fields do not stop the
			// defaults from being added.
			if(StringUtils.equals(begindateEntity, property) && StringUtils.equals("<=", cp)){
				isAddBeginDate = true;
				continue;
			}
			if(StringUtils.equals(enddateEntity, property) && StringUtils.equals(">=", cp)) {
				isAddEndDate = true;
			}
		}
		// Both defaults come from one call, so they are built from the same midnight.
		Tuple<Date, Date> monthDates = getMonthDates(3);
		if(!isAddEndDate) {
			Date begindate = monthDates.item1;
			if (null != begindate) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(begindate);
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				begindate = calendar.getTime();
			}
			qFilters.add(new QFilter(enddateEntity, ">=", begindate));
		}
		if(!isAddBeginDate) {	
			Date endDate = monthDates.item2;
			if (null != endDate) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(endDate);
				calendar.add(Calendar.DAY_OF_YEAR, 3);
				endDate = calendar.getTime();
			}
			qFilters.add(new QFilter(begindateEntity, "<=", endDate));
		}
	}

	/**
	 * Returns today's local midnight and the midnight that lies month calendar months later. A
	 * negative month gives an earlier end, and a day past the end of a shorter month is clamped by
	 * Calendar.
	 */
	public Tuple<Date, Date> getMonthDates(int month) {
		Calendar current = Calendar.getInstance();
		// 清空时分秒（确保从0点开始）
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		// 开始时间（当前时间的0点）
		Date startDate = current.getTime();
		// 计算结束时间（按月份增加后的 0 点）
		current.add(Calendar.MONTH, month);
		Date endDate = current.getTime();
		return new Tuple<Date,Date> ( startDate,  endDate);
	}
	
	/**
	 * 获取指定日期往前两个月的第一天的 0 点 0 分 0 秒 0 毫秒时间
	 * @param date 输入日期
	 * @return 上上个月第一天的 Date 对象（0 点时间）
	 */
	public static Date getFirstDayOfMonth(Date date) {
	    // 使用默认时区创建 Calendar
	    Calendar cal = Calendar.getInstance();
	    // Example: any day of month M gives the first day of month M minus 2 at 00:00:00.000,
	    // wrapping into the previous year when needed.
	    cal.setTime(date);
	    // 回退两个月到目标月份
	    cal.add(Calendar.MONTH, -2);
	    // 设置为目标月份的第一天
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    // 重置所有时间分量到 0
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    return cal.getTime();
	}
	
	/**
	 * 获取指定日期往后两个月的最后一天的 23 点 59 分 59 秒 999 毫秒时间
	 * @param date 输入日期
	 * @return 往后第二个月最后一天的 Date 对象（23:59:59.999 时间）
	 */
	public static Date getLastDayOfMonth(Date date) {
	    // Example: any day of month M gives the last millisecond of month M plus 2. Stepping back
	    // 1 ms from day 1 of month M plus 3 avoids working out how long month M plus 2 is.
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);

	    // 移动到目标月份下一个月的第一天
	    cal.add(Calendar.MONTH, 3);
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);

	    // 移动到目标月的最后一毫秒（即下个月第一天的0点前1毫秒）
	    cal.add(Calendar.MILLISECOND, -1);

	    return cal.getTime();
	}
}
