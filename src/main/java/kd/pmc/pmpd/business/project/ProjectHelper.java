/*
 * Copies base projects (bd_project) into project records (pmpd_project) and walks the project
 * tree. syncSysProject loads the base projects for the given ids. The array form of getProject
 * splits them into inserts and updates, depending on whether a pmpd_project with the same id
 * already exists. The single-record getProject fills each target from its source, and the results
 * are saved with an issync option. getNextLevel separately gathers the ids of all descendant
 * projects by querying the parent field level by level.
 */
package kd.pmc.pmpd.business.project;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;

/**
 *
 * 项目助手类
 */
public class ProjectHelper {



	/**
	 * 同步的基础项目转换为项目
	 * 
	 * @param sysDyncObj the sys project
	 * @param pjDyncObj the existing project, or null
	 * @param syncDate the sync date
	 * @return the project by obj
	 */
	public static DynamicObject  getProject(DynamicObject sysDyncObj,DynamicObject pjDyncObj,Date syncDate) {
		
		// A new project takes the source's primary key as its id, so a base project and its
		// project share one id.
		DynamicObject project = pjDyncObj;
		Boolean isNewDync = pjDyncObj == null;
		if (isNewDync) {
			project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
			project.set("id", sysDyncObj.getPkValue());
		}
		project.set("createorg", sysDyncObj.get("createorg")); //创建组织
		project.set("useorg", sysDyncObj.get("useorg")); //使用组织
		// The creator is set to the current user only on creation; updates of existing projects
		// keep their creator.
		if (isNewDync) {
			project.set("creator", RequestContext.get().getCurrUserId()); //创建者
		}
		
		
		
		project.set("number", sysDyncObj.get("number")); //编码
		project.set("name", sysDyncObj.get("name"));     //名称
		
		//项目组
		project.set("pjtype", sysDyncObj.get("group"));
		
		//日期
		project.set("expstartdate", Objects.nonNull(sysDyncObj.get("planbegindate")) ? sysDyncObj.get("planbegindate"):  syncDate); //预计开始日期
		// Without planned dates, finish dates default to one month after syncDate, or after now if
		// syncDate is null. Calendar clamps the day, so 31 January becomes 28 or 29 February.
		// Start dates fall back to syncDate itself.
		Calendar endDate =  Calendar.getInstance();
		if (syncDate != null) {
			endDate.setTime(syncDate);
		}
		endDate.add(Calendar.MONTH, 1);
		
		project.set("expfinshdate", Objects.nonNull(sysDyncObj.get("planenddate")) ? sysDyncObj.get("planenddate"): endDate.getTime()); //预计完成日期
		project.set("planstartdate",  Objects.nonNull(sysDyncObj.get("planbegindate")) ? sysDyncObj.get("planbegindate"):  syncDate); //计划开始日期
		project.set("planfinshdate",  Objects.nonNull(sysDyncObj.get("planenddate")) ? sysDyncObj.get("planenddate"):  endDate.getTime()); //计划完成日期
		project.set("jobcodepreincre", 10); //预计工作代码增量
		
		
		//时间
		project.set("estperiod", 0); //预计期间
		project.set("planperiod", 0); //计划期间
		project.set("realperiod", 0); //实际期间
		 
		 //时间单位
		project.set("timeunit", 1394029198330301440L); //时间单位
		
		//关联基础项目
		
		
		//树形唯一
		project.set("sysproject", sysDyncObj);
		project.set("parent", sysDyncObj.get("parent"));
		project.set("isleaf", sysDyncObj.get("isleaf"));
		project.set("level", sysDyncObj.get("level"));
		project.set("longnumber", sysDyncObj.get("longnumber"));
		project.set("fullname", sysDyncObj.get("fullname"));
		
		project.set("ctrlstrategy", sysDyncObj.get("ctrlstrategy"));
		
		
		// Set only on creation, so later syncs keep an existing project's status, enable flag and
		// isbdproject. isbdproject is false only when systemtype equals pmc, ignoring case.
		if (isNewDync) {
			String sysType = sysDyncObj.getString("systemtype");
			project.set("isbdproject", !StringUtils.equalsIgnoreCase(sysType, "pmc"));
			project.set("createtime", sysDyncObj.get("createtime"));
			project.set("enable", 1);
			project.set("status", "A");
		}
		
		
		
		if (syncDate != null) {
			project.set("syncdate", syncDate);
		}
		return project;
	}
	
	
	public static Map<String, List<DynamicObject>> getProject(DynamicObject[] sysDyncObjs) {
		
		Map<String, List<DynamicObject>> mapProject = new HashMap<String, List<DynamicObject>> ();
		List<DynamicObject> insertProjects = new ArrayList<DynamicObject> ();
		List<DynamicObject> updateProjects = new ArrayList<DynamicObject> ();
		mapProject.put("insert", insertProjects);
		mapProject.put("update", updateProjects);
		
		Date syncDate = new Date();
		
		if (StringUtils.isBlank(sysDyncObjs)) {
			return mapProject;
		}
		List<Long> pjIDs = CommonUtils.getIDs(sysDyncObjs);
		DynamicObject[] pjDyncObjLoads = CommonUtils.getLoadData("pmpd_project", pjIDs);
		
		for (DynamicObject sysDyncObj : sysDyncObjs ) {
			// A source with a blank primary key is looked up as id 0.
			Long pkVal =  StringUtils.isBlank(sysDyncObj.getPkValue()) ? 0l : Long.valueOf(String.valueOf(sysDyncObj.getPkValue()));  
			DynamicObject pjDyncObj = CommonUtils.getDyncObj(pjDyncObjLoads, pkVal);
			
			 DynamicObject project = getProject(sysDyncObj, pjDyncObj, syncDate);
			 
			Long pjpkVal = 0l;
			if (StringUtils.isNotBlank(pjDyncObj) && pjDyncObj != null) {
				pjpkVal =  (Long)pjDyncObj.getPkValue();
			}
			 
			// Example: source 1001 with no loaded project gives pjpkVal 0, so a new project with
			// id 1001 goes to insert. If project 1001 was loaded, pjpkVal is 1001 and it goes to
			// update.
			if (StringUtils.isBlank(pjDyncObj) || pjpkVal <=0l) {
				project.set("id", sysDyncObj.getPkValue());
			}
			 
			 
			 if (pjpkVal <=0l) {
				 List<DynamicObject> insertProject =  mapProject.get("insert");
				 insertProject.add(project);
			 } else {
				 List<DynamicObject> updateProject =  mapProject.get("update");
				 updateProject.add(project);
			 }
		}
		
		
		return mapProject;
	}
	

	public static OperationResult syncSysProject(Set pks) {
		
		//查询系统基础项目
		QFilter sysQfilter = new QFilter("id", "in",pks);
		DynamicObject[] sysProjects = CommonUtils.getLoadData("bd_project", sysQfilter.toArray());
		//转换
		Map<String, List<DynamicObject>> mapProject = getProject(sysProjects);
		DynamicObject[] insertObjs = mapProject.get("insert").toArray(new DynamicObject[mapProject.get("insert").size()]);
		DynamicObject[] updateObjs = mapProject.get("update").toArray(new DynamicObject[mapProject.get("update").size()]);
		
		OperationResult saveResult =  new OperationResult();
		saveResult.setSuccess(false);
		// Because && binds tighter than ||, this sets success whenever updateObjs is empty,
		// whatever the inserts. When updates exist, the save below replaces the result.
		if ((StringUtils.isBlank(insertObjs) || insertObjs.length == 0) && StringUtils.isBlank(updateObjs) || updateObjs.length == 0) {
			saveResult.setSuccess(true);
		}
		
		//保存
		// 调用后台保存操作,验证添加操作是否通过
		OperateOption opt = OperateOption.create();
		opt.setVariableValue("issync", "true");
		// Updates are saved before inserts; the insert save replaces saveResult only when no
		// update save failed, so a failed update's result is returned.
		if (updateObjs.length > 0) {
			saveResult = SaveServiceHelper.saveOperate("pmpd_project", updateObjs, opt);
		}
		
		if (insertObjs.length > 0) {
			OperationResult insertResult = SaveServiceHelper.saveOperate("pmpd_project", insertObjs, opt);
			if (saveResult.isSuccess()) {
				saveResult = insertResult;
			}
		}
		 
		
		return saveResult;
	}
	
	/**
	 * Appends to nextIDs, depth first, the id of every project under parentID. It recurses only
	 * into children not flagged as leaves, so it relies on isleaf being accurate, and it runs one
	 * query per visited non-leaf node. A parentID of 0 or less adds nothing.
	 */
	public static void getNextLevel(Long parentID,List<Long> nextIDs) {
		
		if (parentID <= 0l) {
			return ;
		}
		
		QFilter qfilter = new QFilter("parent", "=", parentID);
		StringBuilder sbField = new StringBuilder();
		sbField.append("id,");
		sbField.append("isleaf");
		DynamicObjectCollection dyncObjs = QueryServiceHelper.query("pmpd_project",sbField.toString(),qfilter.toArray());
		
		if (StringUtils.isBlank(dyncObjs) || dyncObjs.size() <=0) {
			return;
		}
		
		for ( DynamicObject dyncObj :dyncObjs) {
			Long pkVal = dyncObj.getLong("id");
			Boolean isleaf =  dyncObj.getBoolean("isleaf");
			nextIDs.add(pkVal);
			if (!isleaf) {
				getNextLevel(pkVal,nextIDs);
			}
		}
		 
	}
	
	public static Long getAutoAsstProjectManager(Long mgOrgID) {
		
		Long prePjManagerID = 0l;
		return prePjManagerID;
	}
	
	
	/*获取会议管理相关项目组织ID*/
	public static List<Long> getMeetManagerInfoID(Object mgOrgID) {
		List<Long> pjInfoIds = new ArrayList<Long>();
         return pjInfoIds;
    }
	
	
	
}
