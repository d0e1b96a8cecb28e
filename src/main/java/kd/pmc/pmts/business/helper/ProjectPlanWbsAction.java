/*
 * Copies WBS rows of a project plan from one plan type to another, then re-links every copy to the
 * copy of its parent and rebuilds longnumber and level. copy sorts the source rows by level and
 * clones each row that has a plantype. It hands each clone to the inherited resetField with the id
 * and number at the same index, then calls resetParentWbs. copyEdit instead refreshes existing
 * copies from their source rows before the same relinking. Parent lookup prefers a copy made in
 * the same batch over one that queryCopyWbsPks finds for the target plan type.
 */
package kd.pmc.pmts.business.helper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;

/**
 *
 * WBS计划同步
 *
 */
public class ProjectPlanWbsAction extends ProjectPlanAction {

	/**
	 * Binds this action to the pmts_wbs entity in the superclass.
	 */
	public ProjectPlanWbsAction(List<Object> pks) {
		super(pks, "pmts_wbs");
	}

	@Override
	public void copy(List<DynamicObject> objs, List<DynamicObject> copyObjs, String[] numbers, long[] ids,
			ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
		// Rows are cloned in ascending level order, and ids and numbers are matched by index to
		// this sorted list, not to the order of objs.
		List<DynamicObject> wbss = objs.stream().sorted(Comparator.comparing(i -> i.getInt("level")))
				.collect(Collectors.toList());
		for (int i = 0; i < wbss.size(); i++) {
			final DynamicObject obj = wbss.get(i);
			DynamicObject plantype = obj.getDynamicObject("plantype");
			// A skipped row still advances i, so the id and number at its index go unused.
			if (plantype == null) {
				continue;
			}
			final DynamicObject copyObj = (DynamicObject) OrmUtils.clone(obj, this.getEntityType(), true, true);
			long id = 0;
			String number = null;
			// If either array is shorter than the list, the remaining rows get id 0 or a null
			// number.
			if (numbers != null && i < numbers.length) {
				number = numbers[i];
			}
			if (ids != null && i < ids.length) {
				id = ids[i];
			}
			resetField(copyObj, obj, sourcePlanType, targetPlanType, id, number);
			copyObjs.add(copyObj);
		}
		resetParentWbs(copyObjs, targetPlanType);
	}

	public void resetParentWbs(List<DynamicObject> copyObjs, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
		if (copyObjs == null) {
			return;
		}
		// At this point each copy's parent still holds the source parent's pk, which is the key
		// for both lookups below.
		final List<Object> parentWbsPks = copyObjs.stream().filter(i -> i.getDynamicObject("parent") != null)
				.map(i -> i.getDynamicObject("parent").getPkValue()).collect(Collectors.toList());
		final Map<Object, DynamicObject> copyParentWbsPks = queryCopyWbsPks(parentWbsPks, targetPlanType);
		final Map<Object, DynamicObject> resourceParentWbsPks = queryResourceWbsPks(copyObjs);
		for (DynamicObject copyObj : copyObjs) {
			DynamicObject parent = copyObj.getDynamicObject("parent");
			if (parent != null) {
				final Object parentId = parent.getPkValue();
				// resourceParentWbsPks is keyed by each copy's sourceid, so a hit means the parent
				// was copied in this batch and wins over an already stored copy.
				DynamicObject copyparent = resourceParentWbsPks.get(parentId);
				copyparent = copyparent == null ? copyParentWbsPks.get(parentId) : copyparent;
				final Object copyparentId = (copyparent == null ? null : copyparent.get("id"));
				// Example: a parent copy with longnumber 01.02 and a child numbered 03 gives
				// 01.02.03. With no parent copy found, the row gets a null parent_id, its bare
				// number as longnumber and level 0, becoming a root.
				final String longNumber = (copyparent == null ? ""
						: copyparent.getString("longnumber") + ".");
				copyObj.set("parent_id", copyparentId);
				copyObj.set("longnumber", longNumber + copyObj.getString("number"));
				if (copyparent == null) {
					copyObj.set("level", 0);
				}
			} else {
				copyObj.set("longnumber", copyObj.getString("number"));
			}
		}
	}

	@Override
	public boolean hasSyncObj(String syncObj) {
		// A null syncObj counts as syncable.
		return syncObj == null || !syncObj.contains("A");// A为无视图信息
	}

	@Override
	public void copyEdit(Map<Object, DynamicObject> sourceObjsMap, List<DynamicObject> copyObjs,
			ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, long targetPlanType) {
		for (DynamicObject copyObj : copyObjs) {
			// Only copies belonging to the target plan type are refreshed, but resetParentWbs
			// below still relinks every row in copyObjs.
			final long plantypeId = copyObj.getLong("plantype_id");
			if (plantypeId != targetPlanType) {
				continue;
			}
			final Object sourcePk = copyObj.get("sourceid");
			final DynamicObject sourceObj = sourceObjsMap.get(sourcePk);
			// Properties in CAN_NOTCOPY_PROP are left as they are; name is then set explicitly
			// from the source.
			CopyHelper.copyDynamicObj(this.getEntityType(), sourceObj, copyObj, false, CAN_NOTCOPY_PROP);
			copyObj.set("name", sourceObj.get("name"));
			// 同步多语言
			CopyHelper.copyCollection(this.getEntityType().getProperty("multilanguagetext"), sourceObj, copyObj, true,
					null);
		}
		// As in copy, parents are relinked before their children, so a child's longnumber is built
		// from its parent's refreshed one.
		resetParentWbs(copyObjs.stream().sorted(Comparator.comparing(i -> i.getInt("level"))).collect(Collectors.toList()),
				ProjectPlanTypeHelper.PlanTypeEnum.getPlanTypeById(targetPlanType));
	}

	/**
	 * Maps each copy's sourceid to the copy; if two copies share a sourceid, the later one
	 * replaces the earlier.
	 */
	public Map<Object, DynamicObject> queryResourceWbsPks(List<DynamicObject> wbss) {
		final Map<Object, DynamicObject> pks = new HashMap<>(8);
		for (DynamicObject obj : wbss) {
			pks.put(obj.get("sourceid"), obj);
		}
		return pks;
	}

}
