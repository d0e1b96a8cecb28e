/*
 * When project change bills are audited, copies the current field values of the projects they
 * point to onto the matching project records and their WBS rows. handleEvent turns the bill ids in
 * the inherited ids collection into project numbers. It reads those pmpd_project rows and packs
 * each one into a ProjectChangeFields keyed by project id. updateProject and updateWbs both only
 * read that map: the first loads bd_project records whose id is a key, the second loads pmts_wbs
 * rows whose projectnum points to a key, and each overwrites the listed fields and saves the whole
 * loaded batch.
 */
package kd.pmc.event.project.changeproject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.AbstractProjectServiceEvent;

/**
 * pmpd_changeproject 审核回写，对应的项目、WBS取引用修改后的数据
 */
public class ChangeProjectAuditServiceEvent extends AbstractProjectServiceEvent {


	@Override
	public Object handleEvent(KDBizEvent evt) {
		// The superclass result is cast to Long here and handed back unchanged at the end, after
		// both updates have run.
		long eventId = (Long) super.handleEvent(evt);
		// 根据项目变更单编码找到对应的项目
		DynamicObjectCollection changeProjects = QueryServiceHelper.query("pmpd_changeproject", "id,pnumber",
				new QFilter[] { new QFilter("id", "in", ids) });
		// Change bills point to projects by number rather than id, so numbers are gathered first;
		// several bills naming the same project still match that project once in the in filter
		// below.
		List<String> projectNumbers = new ArrayList<>(8);
		changeProjects.forEach(changeProject -> projectNumbers.add(changeProject.getString("pnumber")));
		String selectFields = "id,number,name,expstartdate,expfinshdate,estperiod,planstartdate,planfinshdate,planperiod,accountorg,profitcenter,currency,exratetable,costcarrymethod,feecarrymethod,exchangetype";
		DynamicObjectCollection projects = QueryServiceHelper.query("pmpd_project", selectFields,
				new QFilter[] { new QFilter("number", "in", projectNumbers) });

		// Keyed by pmpd_project id; the same key is used as the bd_project id in updateProject and
		// as the projectnum reference in updateWbs, so these id values have to line up across the
		// entities.
		Map<Long, ProjectChangeFields> changeMap = new HashMap<>(8);
		projects.forEach(project -> {
			ProjectChangeFields projectChangeFields = new ProjectChangeFields();
			projectChangeFields.setNumber(project.getString("number"));
			projectChangeFields.setName(project.getString("name"));
			projectChangeFields.setPlanBeginDate(project.getDate("planstartdate"));
			projectChangeFields.setPlanEndDate(project.getDate("planfinshdate"));
			// The day counts are read with getInt into int fields, so the holder always carries a
			// number for them, never null.
			projectChangeFields.setPlanDays(project.getInt("planperiod"));
			projectChangeFields.setExpectBeginDate(project.getDate("expstartdate"));
			projectChangeFields.setExpectEndDate(project.getDate("expfinshdate"));
			projectChangeFields.setExpectDays(project.getInt("estperiod"));
			projectChangeFields.setAccountorg(project.getLong("accountorg"));
			projectChangeFields.setProfitcenter(project.getLong("profitcenter"));
			projectChangeFields.setCurrency(project.getLong("currency"));
			projectChangeFields.setExratetable(project.getLong("exratetable"));
			projectChangeFields.setCostcarrymethod(project.getString("costcarrymethod"));
			projectChangeFields.setFeecarrymethod(project.getString("feecarrymethod"));
			projectChangeFields.setExchangetype(project.getString("exchangetype"));
			changeMap.put(project.getLong("id"), projectChangeFields);
		});
		// Both updates only read the same map and share no other state; each saves its own batch.
		updateProject(changeMap);
		updateWbs(changeMap);
		return eventId;
	}

	/**
	 * 根据projectChangeFields里的后的项目变更单关联的项目里的字段信息 取更新项目的字段
	 * 
	 * @param changeMap
	 */
	private void updateProject(Map<Long, ProjectChangeFields> changeMap) {
		QFilter qFilter = new QFilter("id", "in", changeMap.keySet());
		DynamicObject[] projectObjs = BusinessDataServiceHelper.load("bd_project",
				"id,name,planbegindate,planenddate,accountorg,profitcenter,currency,exratetable,costcarrymethod,feecarrymethod,exchangetype", new QFilter[] { qFilter });
		for (DynamicObject project : projectObjs) {
			// A loaded record with no map entry keeps its loaded values but is still part of the
			// batch saved below.
			ProjectChangeFields projectChangeFields = changeMap.get(project.getLong("id"));
			if (projectChangeFields != null) {
				project.set("name", projectChangeFields.getName());
				project.set("planbegindate", projectChangeFields.getPlanBeginDate());
				project.set("planenddate", projectChangeFields.getPlanEndDate());
				project.set("accountorg", projectChangeFields.getAccountorg());
				project.set("profitcenter", projectChangeFields.getProfitcenter());
				project.set("currency", projectChangeFields.getCurrency());
				project.set("exratetable", projectChangeFields.getExratetable());
				project.set("costcarrymethod", projectChangeFields.getCostcarrymethod());
				project.set("feecarrymethod", projectChangeFields.getFeecarrymethod());
				project.set("exchangetype", projectChangeFields.getExchangetype());
			}
		}
		// One save call for every loaded record, changed or not.
		SaveServiceHelper.save(projectObjs);
	}

	/**
	 * 根据projectChangeFields里的后的项目变更单关联的项目里的字段信息 取更新WBS的字段
	 * 
	 * @param changeMap
	 */
	private void updateWbs(Map<Long, ProjectChangeFields> changeMap) {
		// Filters on the WBS row's project reference, so every WBS row of each changed project is
		// loaded and receives the same values.
		QFilter qFilter = new QFilter("projectnum", "in", changeMap.keySet());
		String selectProperties = "id,projectnum,number,name,estimatedstartdate,estimatedenddate,estimateddays,planstartdate,planenddate,plandays,accountingorg,currency,exratetable,costcarrymethod,feecarrymethod,exchangetype";
		DynamicObject[] wbsObjs = BusinessDataServiceHelper.load("pmts_wbs", selectProperties,
				new QFilter[] { qFilter });

		for (DynamicObject wbs : wbsObjs) {
			// The reference is read through its _id suffix, which gives the raw project id that
			// keys the map.
			ProjectChangeFields projectChangeFields = changeMap.get(wbs.getLong("projectnum_id"));
			if (projectChangeFields != null) {
				// WBS rows take both the expected and the planned dates and day counts, while the
				// project record above takes only the planned dates.
				wbs.set("estimatedstartdate", projectChangeFields.getExpectBeginDate());
				wbs.set("estimatedenddate", projectChangeFields.getExpectEndDate());
				wbs.set("estimateddays", projectChangeFields.getExpectDays());
				wbs.set("planstartdate", projectChangeFields.getPlanBeginDate());
				wbs.set("planenddate", projectChangeFields.getPlanEndDate());
				wbs.set("plandays", projectChangeFields.getPlanDays());
				wbs.set("accountingorg", projectChangeFields.getAccountorg());
				wbs.set("currency", projectChangeFields.getCurrency());
				wbs.set("exratetable", projectChangeFields.getExratetable());
				wbs.set("costcarrymethod", projectChangeFields.getCostcarrymethod());
				wbs.set("feecarrymethod", projectChangeFields.getFeecarrymethod());
				wbs.set("exchangetype", projectChangeFields.getExchangetype());
			}
		}
		// Saves all loaded WBS rows in one call.
		SaveServiceHelper.save(wbsObjs);
	}

}
