/*
 * When a pmts_task's plan dates change, rewrites the demand dates on its human and equipment entry
 * rows, provided the resourcedatechangebyplan parameter of app pmpd at the root org is true. Each
 * entry's rows are grouped by a ResourceGroupOp built from the resource pk, the row's rule and the
 * task plan dates. The group supplies the periods, which are written onto the group's rows in row
 * order. When a group has more periods than rows, new rows are appended as copies of the group's
 * first row. The human and equipment passes are parallel but write different date fields.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.fmm.business.pojo.PeriodOp;
import kd.pmc.fmm.business.pojo.ResourceGroupOp;

/**
 *
 * 资源需求日期随计划日期变更处理
 *
 */
public class ResourceDateChangeHelper {

	/**
	 * 根据计划开始、结束日期按规则变更资源需求日期
	 */
	public static void changeTaskByPlanDate(DynamicObject task) {
		if (Objects.isNull(task)) {
			return;
		}
		final String entityName = task.getDynamicObjectType().getName();
		// Tasks of any other entity type are left untouched.
		if (!StringUtils.equals("pmts_task", entityName)) {
			return;
		}
		String app = "pmpd";
		DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[] { new QFilter("number", "=", app) });
		// 是否资源变更
		final Object isResourceChange = SystemParamServiceHelper
				.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()),
				"resourcedatechangebyplan");
		// A missing or non-Boolean parameter value is treated as off.
		if (!(isResourceChange instanceof Boolean) || !(Boolean) isResourceChange) {
			return;
		}
		// 任务计划开始、结束时间
		final Date planstartdate = task.getDate("planstartdate");
		final Date planenddate = task.getDate("planenddate");

		// 人力
		final DynamicObjectCollection hmEntrys = task.getDynamicObjectCollection("hmresourcesentity");
		final Map<ResourceGroupOp, List<Integer>> hmReourceMap = new HashMap<>(16);
		// Rows whose ResourceGroupOp keys are equal share one list of row indexes, kept in entry
		// order.
		for (int i = 0; i < hmEntrys.size(); i++) {
			DynamicObject hmEntry = hmEntrys.get(i);
			final String hstype = hmEntry.getString("hstype");
			DynamicObject resource = null;
			// hstype decides which field holds the resource; any other value leaves it null, and
			// such rows are grouped by rule alone.
			if (StringUtils.equalsIgnoreCase(hstype, "A")) {
				resource = hmEntry.getDynamicObject("hsusersys");
			} else if (StringUtils.equalsIgnoreCase(hstype, "C")) {
				resource = hmEntry.getDynamicObject("manresourcegroup");
			}
			final DynamicObject rule = hmEntry.getDynamicObject("hmrule");
			final ResourceGroupOp resouGroupResource = new ResourceGroupOp(
					Objects.isNull(resource) ? null : resource.getPkValue(), rule, planstartdate, planenddate);
			List<Integer> integers = hmReourceMap.get(resouGroupResource);
			if (Objects.isNull(integers)) {
				integers = new ArrayList<>(16);
				hmReourceMap.put(resouGroupResource, integers);
			}
			integers.add(i);
		}
		for (Map.Entry<ResourceGroupOp, List<Integer>> entry : hmReourceMap.entrySet()) {
			final ResourceGroupOp key = entry.getKey();
			final List<Integer> value = entry.getValue();
			final List<PeriodOp> periods = key.getPeriod();
			// A group whose ResourceGroupOp gives no periods keeps its rows' dates.
			if (Objects.isNull(periods)) {
				continue;
			}
			for (int i = 0; i < periods.size(); i++) {
				final PeriodOp periodOp = periods.get(i);
				final Date beginDate = periodOp.getBeginDate();
				final Date endDate = periodOp.getEndDate();
				DynamicObject needChangeRow = null;
				// 变更行
				if (value.size() > i) {
					// 有足够行直接变更
					final Integer integer = value.get(i);
					needChangeRow = hmEntrys.get(integer);
				} else {
					// 没有足够行补充新行
					needChangeRow = hmEntrys.addNew();
					final Integer integer = value.get(0);
					// 此处选取第一行数据作为复制
					final DynamicObject needCopyRow = hmEntrys.get(integer);
					final DataEntityPropertyCollection properties = needCopyRow.getDynamicObjectType().getProperties();
					for (IDataEntityProperty property : properties) {
						final String name = property.getName();
						// id and seq are not copied, so the new row keeps the identity and
						// sequence that addNew gave it.
						if (StringUtils.equalsIgnoreCase(name, "id") || StringUtils.equalsIgnoreCase(name, "seq")) {
							continue;
						}
						needChangeRow.set(name, needCopyRow.get(name));
					}
				}
				// 变更日期
				needChangeRow.set("demandbegdate", beginDate);
				needChangeRow.set("demandendate", endDate);
			}
		}

		// 设备
		final DynamicObjectCollection eqEntrys = task.getDynamicObjectCollection("equipmententry");
		final Map<ResourceGroupOp, List<Integer>> eqReourceMap = new HashMap<>(16);
		for (int i = 0; i < eqEntrys.size(); i++) {
			DynamicObject eqEntry = eqEntrys.get(i);
			// 资源
			DynamicObject resource = eqEntry.getDynamicObject("equipmentnum");
			final DynamicObject rule = eqEntry.getDynamicObject("eqrule");
			final ResourceGroupOp resouGroupResource = new ResourceGroupOp(
					Objects.isNull(resource) ? null : resource.getPkValue(), rule, planstartdate, planenddate);
			List<Integer> integers = eqReourceMap.get(resouGroupResource);
			if (Objects.isNull(integers)) {
				integers = new ArrayList<>(16);
				eqReourceMap.put(resouGroupResource, integers);
			}
			integers.add(i);
		}
		for (Map.Entry<ResourceGroupOp, List<Integer>> entry : eqReourceMap.entrySet()) {
			final ResourceGroupOp key = entry.getKey();
			final List<Integer> value = entry.getValue();
			final List<PeriodOp> periods = key.getPeriod();
			if (Objects.isNull(periods)) {
				continue;
			}
			for (int i = 0; i < periods.size(); i++) {
				final PeriodOp periodOp = periods.get(i);
				final Date beginDate = periodOp.getBeginDate();
				final Date endDate = periodOp.getEndDate();
				DynamicObject needChangeRow = null;
				// 变更行
				if (value.size() > i) {
					// 有足够行直接变更
					final Integer integer = value.get(i);
					needChangeRow = eqEntrys.get(integer);
				} else {
					// 没有足够行补充新行
					needChangeRow = eqEntrys.addNew();
					final Integer integer = value.get(0);
					// 此处选取第一行数据作为复制
					final DynamicObject needCopyRow = eqEntrys.get(integer);
					final DataEntityPropertyCollection properties = needCopyRow.getDynamicObjectType().getProperties();
					for (IDataEntityProperty property : properties) {
						final String name = property.getName();
						if (StringUtils.equalsIgnoreCase(name, "id") || StringUtils.equalsIgnoreCase(name, "seq")) {
							continue;
						}
						needChangeRow.set(name, needCopyRow.get(name));
					}
				}
				// 变更日期
				needChangeRow.set("demandbegindate", beginDate);
				needChangeRow.set("demandenddate", endDate);
			}
		}
	}

}
