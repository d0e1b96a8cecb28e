/*
 * When projects are audited or unaudited, updates the resource plans they came from so that the
 * plans list, or stop listing, those projects and their sales contracts. handleEvent first builds
 * a map from resource plan bill number to the ids of projects that name that plan as their source,
 * then passes it with the operation name to the write-back. The write-back loads each plan's
 * project rows and nested contract rows. On audit it adds missing project rows and appends
 * contracts; on unaudit it removes the project rows and the contracts that belong to them. It then
 * saves all loaded plans. Contract data comes from the projects loaded from cache by the inherited
 * ids.
 */
package kd.pmc.event.project.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.AbstractProjectServiceEvent;

/**
 * 项目审核、反审核时，如果项目信息来自资源计划，则反写资源计划
 */
public class BackWriteSourcePlanEvent extends AbstractProjectServiceEvent {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		// The superclass result is returned unchanged; the event is cast to EntityEvent because
		// its operation name decides audit versus unaudit.
		long eventId = (Long) super.handleEvent(evt);
		EntityEvent event = (EntityEvent) evt;
		String operation = event.getOperation();
		Map<String, Set<Long>> relationMap = getRelations();
		backWriteResourcePlanProjects(relationMap, operation);
		return eventId;

	}

	/**
	 * 反写资源计划：<br>
	 * <ul>
	 * <li>审核时-追加项目及关联合同</li>
	 * <li>反审核时-删除引用的项目及合同</li>
	 * </ul>
	 * 
	 * @param relationMap 来源单据编号和项目Id关系
	 * @param operation   操作类型
	 */
	private void backWriteResourcePlanProjects(Map<String, Set<Long>> relationMap, String operation) {
		// 反写的数据是<单据编号:项目id列表>形式，如果数量为0则不进行任何操作
		if (relationMap.isEmpty()) {
			return;
		}
		// 项目保存后的数据缓存
		Map<Object, DynamicObject> projectCache = getProjectCache();
		
		// Any operation other than audit or unaudit still runs the loop below and saves the plans,
		// but adds or removes no rows.
		boolean isUnaudit = StringUtils.equals("unaudit", operation);
		// Built only on unaudit and left null otherwise; only the unaudit branch reads it.
		Map<Object, Set<Object>> projectId2ContractIds = null; 
		if (isUnaudit) {
			// 构建<项目Id:关联合同ids>对象
			projectId2ContractIds = getProjectId2ContractIds(projectCache);
		}
		String selectFields = "id, billno,entry_project.seq, projcet, isreversewriting, entry_project.entry_contract.seq, contractid, contractno, contractname";
		QFilter qFilter = new QFilter("billno", "in", relationMap.keySet());
		DynamicObject[] resourcePlans = BusinessDataServiceHelper.load("pmpd_resourceplan", selectFields,
				new QFilter[] { qFilter });
		// With no matching plan, nothing is saved.
		if (ArrayUtils.isEmpty(resourcePlans)) {
			return;
		}

		for (DynamicObject plan : resourcePlans) {
			String billno = plan.getString("billno");
			// 获取分录信息
			Set<Long> projectIds = relationMap.get(billno);
			if (projectIds != null) {
				List<DynamicObject> deleteEntry = new ArrayList<>(8);
				// Both collect the same matched rows: on audit the ids stop a project from being
				// added twice, and on unaudit the rows are the ones to remove.
				Set<Long> existsProjectIds = new HashSet<>();
				DynamicObjectCollection entry_project = plan.getDynamicObjectCollection("entry_project");
				// 标记已经存在的project
				entry_project.forEach(entry -> {
					long projcet_id = (Long) entry.get("projcet_id");
					if (projectIds.contains(projcet_id)) {
						existsProjectIds.add(projcet_id);
						deleteEntry.add(entry);
					}
				});
				if (StringUtils.equals("audit", operation)) {
					projectIds.forEach(projectId -> {
						if (!existsProjectIds.contains(projectId)) {
							// A new row gets only the project id and isreversewriting set to true.
							DynamicObject newEntry = entry_project.addNew();
							newEntry.set("projcet_id", projectId);
							newEntry.set("isreversewriting", true);
						}
					});
					// 关联合同
					writeBackContract(projectCache, entry_project, projectIds);
				} else if (isUnaudit) {					
					// Rows are removed before revertContract runs, so contract removal only
					// touches rows of projects that stay in the plan.
					entry_project.removeAll(deleteEntry);
					// 删除在项目中引用的合同
					revertContract(projectId2ContractIds, entry_project);
				}
			}
		}

		// One save for every loaded plan, changed or not.
		SaveServiceHelper.save(resourcePlans);
	}

	/**
	 * 删除在项目中引用的合同
	 * 
	 * @param projectId2ContractIds 项目Id和关联合同Ids的映射：projectId -> [contractId]
	 * @param projectCollection     回写资源计划时的目标数据集合：pmpd_resourceplan.entry_project
	 */
	private void revertContract(Map<Object, Set<Object>> projectId2ContractIds,
			DynamicObjectCollection projectCollection) {
		// For each remaining project row, drops any contract row whose contractid is among the
		// contracts of the projects being unaudited; rows whose project has no entry in the map
		// are skipped.
		for (DynamicObject project : projectCollection) {
			Object projectId = project.get("projcet_id");
			Set<Object> contractIds = projectId2ContractIds.get(projectId);
			if(contractIds == null) {
				continue;
			}
			DynamicObjectCollection contractCollection = project.getDynamicObjectCollection("entry_contract");
			// Removal goes through the iterator so the collection can shrink while it is walked.
			for (Iterator<DynamicObject> iterator = contractCollection.iterator(); iterator.hasNext();) {
				DynamicObject contract = iterator.next();
				Object contractId = contract.get("contractid");
				if(contractIds.contains(contractId)) {
					iterator.remove();
				}
			}
		}
		
	}

	/**
	 * 构建<projectId:[contractId]> 对象
	 * 
	 * @param projectCache 项目缓存
	 * @return <projectId:[contractId]>
	 */
	private Map<Object, Set<Object>> getProjectId2ContractIds(Map<Object, DynamicObject> projectCache) {
		// Groups each cached project's entryentity saleconstract values by project id; a project
		// with no contract rows gets no key, which revertContract treats as nothing to remove.
		Map<Object, Set<Object>> projectId2ContractIds = new HashMap<>(projectCache.size());
		for (Map.Entry<Object, DynamicObject> entry : projectCache.entrySet()) {
			Object projectId = entry.getKey();
			DynamicObjectCollection collection = entry.getValue().getDynamicObjectCollection("entryentity");
			for (DynamicObject contractEntry : collection) {
				Object contractId = contractEntry.get("saleconstract");
				Set<Object> contractIds = projectId2ContractIds.computeIfAbsent(projectId, k -> new HashSet<>(16));
				contractIds.add(contractId);
			}
		}
		return projectId2ContractIds;
	}

	/**
	 * 关联合同
	 * 
	 * @param projectCache
	 * @param projectCollection
	 * @param projectIds
	 */
	private void writeBackContract(Map<Object, DynamicObject> projectCache, DynamicObjectCollection projectCollection,
			Set<Long> projectIds) {
		// Only rows whose project is in this plan's set and also present in the cache receive
		// contracts; each of that project's contract rows not yet in the row is appended as a new row.
		for (DynamicObject project : projectCollection) {
			Long projectId = project.getLong("projcet_id");
			if (projectIds.contains(projectId)) {
				DynamicObject modifiedProject = projectCache.get(projectId);
				if (modifiedProject == null) {
					continue;
				}
				DynamicObjectCollection contractCollection = project.getDynamicObjectCollection("entry_contract");
				// Numbering continues after the existing rows: with 2 contract rows already
				// present, the new ones get seq 3, 4 and so on.
				int seq = contractCollection.size();
				Set<Long> existsContractIds = new HashSet<>();
				contractCollection.forEach(contract -> existsContractIds.add(contract.getLong("contractid")));
				DynamicObjectCollection collection = modifiedProject.getDynamicObjectCollection("entryentity");
				for (DynamicObject contractEntry : collection) {
					long contractId = contractEntry.getLong("saleconstract");
					if (existsContractIds.contains(contractId)) {
						continue;
					}
					DynamicObject contract = contractCollection.addNew();
					contract.set("seq", ++seq);
					contract.set("contractid", contractId);
					contract.set("contractno", contractEntry.get("saleconstractno"));
					contract.set("contractname", contractEntry.get("saleconstractname"));
				}
			}
		}
	}

	/**
	 * 通过ids从缓存获取项目的合同分录信息
	 * 
	 * @return 项目ID -> 项目对象
	 */
	private Map<Object, DynamicObject> getProjectCache() {
		// Requests only the three contract entry fields through a sub entity type of pmpd_project;
		// the returned map is keyed by project primary key.
		Set<String> selectFields = new HashSet<>(16);
		selectFields.add("entryentity.saleconstract");
		selectFields.add("entryentity.saleconstractno");
		selectFields.add("entryentity.saleconstractname");
		return BusinessDataServiceHelper.loadFromCache(ids.toArray(),
				EntityMetadataCache.getSubDataEntityType("pmpd_project", selectFields));
	}

	/**
	 * 获取项目中的关联关系
	 * 
	 * @return 资源计划单据编号 -> 来源于该资源计划的项目Id集合
	 */
	private Map<String, Set<Long>> getRelations() {
		// 按项目id和来源单据类型为资源计划过滤
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", ids),
				new QFilter("entryentity1.sourcebilltype.number", "=", "pmpd_resourceplan") };
		// Loads only projects in ids that have a source entry whose bill type is the resource
		// plan.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pmpd_project", qFilters);
		Map<String, Set<Long>> relationMap = new HashMap<>(8);
		dynamicObjectMap.values().forEach(dynamicObject -> {
			long pkValue = (Long) dynamicObject.getPkValue();
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity1");
			if (entryentity != null && entryentity.size() > 0) {
				// Only the first source entry's bill number is used, even if more rows exist.
				DynamicObject entry = entryentity.get(0);
				String sourceBillNo = (String) entry.get("sourcebillno");
				if (StringUtils.isNotBlank(sourceBillNo)) {
					// Projects sharing a source bill collect under one key, so projects 101 and
					// 102 both pointing at bill A give A -> {101, 102}; a project with a blank
					// bill number is left out.
					Set<Long> projectSet = relationMap.get(sourceBillNo);
					if (projectSet == null) {
						projectSet = new HashSet<>(8);
					}
					projectSet.add(pkValue);
					relationMap.put(sourceBillNo, projectSet);
				}
			}
		});
		return relationMap;
	}
}
