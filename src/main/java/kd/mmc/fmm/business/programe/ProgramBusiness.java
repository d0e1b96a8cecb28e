/*
 * Supports a form whose model holds process rows in entryentity, component rows in groupentity
 * (each with nested stageentity rows) and top-level stageentity rows. A component row with no
 * proentryid is the plain row of its groupid, and rows that carry a proentryid assign part of that
 * group to a process. Summing those assignment rows gives the remaining-to-assign values written
 * back onto the plain row. Component data comes either from a BOM expansion service, read back
 * through a distributed cache, or from direct BOM co-entry queries, and addGroupEntryData turns it
 * into JSON rows. Methods read and write the IDataModel in place and refresh the IFormView; the
 * class keeps no state, so instances can be created freely.
 */
package kd.mmc.fmm.business.programe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;

public class ProgramBusiness {

	
	/**
	 * Returns true when either date is null or validate is not after invalidate, so equal dates
	 * count as valid; only a validate that falls later than invalidate gives false.
	 */
	public boolean validateVal(Date validate,Date invalidate) {
		//true:正确
		//false:错误
		
		boolean flag = true;
		
		// A missing bound is treated as no conflict, so a null on either side always passes.
		if(validate==null||invalidate==null) {
			return flag;	
		}

		if(validate.after(invalidate)) {
			//生效日期大于失效日期就是异常数据
			flag = false;
		}
		
		
		return flag;
	}	
	
	/**
	 * Returns the last valid row position, which is size minus one; a null or empty collection
	 * gives 0, the same value a one-row collection gives.
	 */
	public int getMaxIndex(DynamicObjectCollection entryCol) {
		
		int index = 0;
		
		if(entryCol==null||entryCol.isEmpty()) {
			return index;
		}
		
		return entryCol.size() - 1;
	}
	
	
	/**
	 * Builds one expansion request, sends it to BOMSearchService.bomExpandForMulType as a
	 * one-element JSON array string, and, when the first result reports success, reads the
	 * expanded rows from the distributed cache "mmc-fmm-bomsearch" under the returned dataKey. A
	 * failed call or a cache miss yields an empty array, never null.
	 */
	public JSONArray loadBom(long orgId,long matId,long verId,long expandConfg,long auxp,BigDecimal qty,Long bomId) {
		
		
		JSONArray dataArray = new JSONArray();
		//调用接口加载bom信息
		JSONObject paramsJson = new JSONObject();
		paramsJson.put("org", orgId);
		// The search date is the current time, so the same inputs can expand differently depending
		// on when this runs.
		paramsJson.put("searchDate", new Date());
		paramsJson.put("isNeedProRoute", false);
		paramsJson.put("model", "model_fmm");
		paramsJson.put("bomId", bomId);
		paramsJson.put("materialid", matId);
		paramsJson.put("version", verId);
		paramsJson.put("auxproperty",auxp );
		paramsJson.put("replaceno", 0L);
		paramsJson.put("showtype", "E");
		paramsJson.put("expandbycoproduct",true ); 
		paramsJson.put("purexpand", false); //默认不是纯展BOM
		// A null, zero or negative qty is replaced by 1; for example qty -2 is sent as 1 and qty 3
		// is sent as 3.
		paramsJson.put("num",(qty!=null&&qty.compareTo(BigDecimal.ZERO)>0)?qty:BigDecimal.ONE);//默认数量为1
		paramsJson.put("expandConfig", expandConfg);
		JSONArray paramArray = new JSONArray();
		
		// The service takes a list of requests; only one is sent, which is why only the first
		// result is read below.
		paramArray.add(paramsJson);
		
		//查询BOM
		String result = (String)DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType", new Object[]{paramArray.toJSONString()});
		JSONArray resArray = JSON.parseArray(result);
		// Results come back in request order, so index 0 is the answer to the single request sent
		// above.
		JSONObject resObj = (JSONObject)resArray.get(0);
		// getBooleanValue gives false when the key is absent, so a result without a success flag
		// is handled as a failure.
		if (!resObj.getBooleanValue("success")) {
			return dataArray;
		}
		// The expanded rows are not in the response itself; the service leaves them in the shared
		// cache and returns only the key to fetch them.
		String dataKey = resObj.getString("dataKey");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
		String dataStr = (String)cache.get(dataKey);
		// An expired or never-written cache entry leaves dataArray empty instead of raising an
		// error.
		if (dataStr != null) {
			dataArray = JSON.parseArray(dataStr);
		}
		
		
		return dataArray;
	}
	
	/**
	 * Collects the distinct entrymaterialId values of the expansion rows and loads those
	 * bd_material records, keeping only rows with status "C" and enable "1". The map is keyed as
	 * loadFromCache returns it, so materials that fail either filter are simply absent.
	 */
	public Map<Object, DynamicObject> getMaterial(JSONArray dataArray){
		
		if(dataArray==null||dataArray.isEmpty()) {
			return new HashMap<>();
		}
		
		
		// A set is used so a material that appears on several rows is queried once.
		Set<Long> matIdSet = new HashSet<>(dataArray.size());
		for(int i=0;i<dataArray.size();i++) {
			JSONObject dataObj = (JSONObject)dataArray.get(i);
			long entryMatId = dataObj.getLong("entrymaterialId");
			matIdSet.add(entryMatId);
		}
		if(matIdSet.isEmpty()) {
			return new HashMap<>();
		}
		// All ids go into one "in" filter, so the whole array costs a single lookup.
		QFilter filter = new QFilter("id", "in", matIdSet);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		
		return BusinessDataServiceHelper.loadFromCache("bd_material",new QFilter[] {filter,status,enable});
	}
	
	/**
	 * Returns the position of the first row whose proentryid is null or empty and whose groupid
	 * equals groupId, or -1 when there is none. Assignment rows with the same groupid are skipped,
	 * so the result points at the plain row that holds the group's to-be-assigned totals.
	 */
	public int getToBeAssignedGroup(DynamicObjectCollection groupCol,String groupId) {

		//获取groupId所对应普通行在组件分配列表的index
		
		int index = -1;
		
		if(groupCol==null||groupCol.isEmpty()) {
			return index;
		}
		
		for(int i=0;i<groupCol.size();i++) {
			
			DynamicObject entryObj = groupCol.get(i);
			String proEntryId = entryObj.getString("proentryid");
			// Unlike getAssignPro, a proentryid of "0" is not treated as plain here; only null and
			// empty qualify.
			if(proEntryId==null||"".equals(proEntryId)) {
				//如果该行为普通行
				String entryGroupId = entryObj.getString("groupid");
				if(entryGroupId!=null&&entryGroupId.equals(groupId)) {
					index = i;
					return index;
				}
			}
		}
		
		
		return index;
	}
	
	/**
	 * Collects the process row ids referenced by any component row, skipping null, empty and "0";
	 * several rows pointing at one process collapse to one id.
	 */
	public Set<Long> getAssignPro(IDataModel dm){
		
		//获取已分配的工序
		
		
		DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
		Set<Long> retSet = new HashSet<>(groupCol.size());
		
		for(int i=0;i<groupCol.size();i++) {
			DynamicObject groupEntry = groupCol.get(i);
			String proEntryId = groupEntry.getString("proentryid");
			if(proEntryId==null||"".equals(proEntryId)||"0".equals(proEntryId)) {
				continue;
			}
			// Long.parseLong throws NumberFormatException for non-numeric text, so proentryid must
			// hold a numeric id.
			retSet.add(Long.parseLong(proEntryId));//把工序id加入retset
		}
		
		
		
		return retSet;
	}
	
	/**
	 * Returns the positions of all rows whose sourceid is in groupEntryIdSet; a null or empty
	 * collection gives an empty array.
	 */
	public int[] getSeqBySourceId(DynamicObjectCollection groupEntryCol,Set<String> groupEntryIdSet) {

		//根据bom分录id获取groupentry应该定位的行。
		
		if(groupEntryCol==null||groupEntryCol.isEmpty()) {
			return new int[0];
		}
		
		// Positions are gathered in a HashSet, so the code does not sort the result into row
		// order.
		Set<Integer> retSet = new HashSet<>(groupEntryCol.size());
		
		for(int i=0;i<groupEntryCol.size();i++) {
			
			DynamicObject groupEntryObj = groupEntryCol.get(i);
			String sourceId = groupEntryObj.getString("sourceid");
			if(groupEntryIdSet.contains(sourceId)) {
				//如果groupentry对应的分录id在工序分录id的集合中，则加入应选择行集合。
				retSet.add(i);
			}
		}
		
		Integer[] retArray = retSet.toArray(new Integer[retSet.size()]);
		// Unboxes the collected positions into a plain int array for callers that need int[].
		int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
		
		return retIntArray;
	}
	
	/**
	 * Reads the israte flag from the org's configuration via ProgrameConfigBusness.getOrgParams; a
	 * null org is looked up as id 0, and a missing configuration gives false.
	 */
	public boolean isProRate(DynamicObject createOrg) {
		
		//是否开启工序分配组件比例
		
		long orgId = (createOrg==null)?0:createOrg.getLong("id");
		
		ProgrameConfigBusness business = new ProgrameConfigBusness();
		
		DynamicObject proRateConfig = business.getOrgParams(orgId);
		
		return (proRateConfig==null)?false:proRateConfig.getBoolean("israte");
	}
	
	/**
	 * Same selection as getSeqBySourceId but matches createtype against type; a null type matches
	 * nothing and yields an empty array.
	 */
	public int[] getSeqByCreateType(DynamicObjectCollection groupEntryCol,String type) {

		//根据创建行方式，获取应该定位的行
		
		if(groupEntryCol==null||groupEntryCol.isEmpty()) {
			return new int[0];
		}
		
		int size = groupEntryCol.size();
		
		Set<Integer> retSet = new HashSet<>(groupEntryCol.size());
		
		for(int i=0;i<size;i++) {
			
			DynamicObject groupEntryObj = groupEntryCol.get(i);
			String createType = groupEntryObj.getString("createtype");
			if(type!=null&&type.equals(createType)) {
				//如果类型相等，则加入应该选择行集合
				retSet.add(i);
			}
		}
		
		Integer[] retArray = retSet.toArray(new Integer[retSet.size()]);
		int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
		
		return retIntArray;
	}
	
	/**
	 * Loads the org-level manufacturing record of a material from bd_materialmftinfo by masterid
	 * and createorg, limited to status "C" and enable "1". A null material or org is looked up as
	 * id 0.
	 */
	public DynamicObject getMatInfo(DynamicObject matObj,DynamicObject orgObj){

		
		//获取组织维度的物料信息
		
		long matId = (matObj==null)?0:matObj.getLong("id");
		long orgId = (orgObj==null)?0:orgObj.getLong("id");

		QFilter matFilter = new QFilter("masterid", "=", matId);
		QFilter orgFilter = new QFilter("createorg", "=", orgId);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		
		return BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo",new QFilter[] {matFilter,orgFilter,status,enable});
	}
	
	/**
	 * Writes newVal into fieldName on every row sharing the groupid of the row at index, sums
	 * qtynumerator, assignrate and assignentryprorate over those rows, then stores a derived
	 * remaining value on the row at index depending on which field changed. The sums include the
	 * row at index itself, since it matches its own groupid.
	 */
	public void syncEntryQty(IFormView fv,IDataModel dm,String fieldName,BigDecimal newVal,int index) {
		//同步同一组件所有行的字段值，并重算待分配数
		
		
		DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
		
		// index is a position in groupentity; an out-of-range value throws before anything is
		// written.
		DynamicObject entryObj = groupEntryCol.get(index);
		String groupId = entryObj.getString("groupid");
		BigDecimal assignedCount = BigDecimal.ZERO; //已分配组件分子
		BigDecimal assignedRate = BigDecimal.ZERO;//已分配固定损耗率
		BigDecimal assignedProRate = BigDecimal.ZERO;//已分配工序比例
		
		for(int i=0;i<groupEntryCol.size();i++) {
			DynamicObject groupEntryObj = groupEntryCol.get(i);
			String entryGroupId = groupEntryObj.getString("groupid");
			BigDecimal qtynumerator = groupEntryObj.getBigDecimal("qtynumerator");
			BigDecimal assignrate = groupEntryObj.getBigDecimal("assignrate");
			BigDecimal assignProRate = groupEntryObj.getBigDecimal("assignentryprorate");
			
			// An empty or null groupid on the edited row means nothing is synced and all three
			// sums stay zero, so the derived value below equals newVal.
			if(groupId==null||"".equals(groupId)||!groupId.equals(entryGroupId)) {
				continue;
			}
			//如果属于同一组件
			groupEntryObj.set(fieldName, newVal);
			// A denominator change keeps assigndenominator and qtydenominator equal to the new
			// base denominator on every row of the group.
			if("entryqtydenominator".equals(fieldName)) {
				//如果更新的是分母，同步更新分配分母
				groupEntryObj.set("assigndenominator", newVal);
				groupEntryObj.set("qtydenominator", newVal);
			}
			
			assignedCount = assignedCount.add(qtynumerator);
			assignedRate = assignedRate.add(assignrate);
			assignedProRate = assignedProRate.add(assignProRate);
			
		}
		
		// The loop already covers the row at index when it has a groupid; these branches also
		// write it when the groupid is empty.
		if("entryqtydenominator".equals(fieldName)) {
			//如果变更分母，该分录也需要变更
			entryObj.set("qtydenominator", newVal);
			entryObj.set("assigndenominator", newVal);
		}else if("fixscrap".equals(fieldName)) {
			//如果变更固定损耗率
			newVal = newVal.subtract(assignedRate);
			entryObj.set("tobeassignrate", newVal);
		}else if("entryqtynumerator".equals(fieldName)) {
			//如果是变更基础分子
			if(assignedCount.compareTo(BigDecimal.ZERO)>0) {
				newVal = newVal.subtract(assignedCount);
			}
			entryObj.set("assignnumerator", newVal);
		}else if("entryprorate".equals(fieldName)) {
			//如果是比例
			newVal = newVal.subtract(assignedProRate);
			entryObj.set("unassignentryprorate", newVal);
		}

		// The rows were changed directly through set on their data objects, so the whole view is
		// refreshed to show the new values.
		fv.updateView();
	}

	

	
	/**
	 * Recomputes the unassigned numerator and fixed scrap of the top-level stage row at index
	 * after one of them was edited. oldVal is written back into whichever check fails, so the
	 * caller must pass the previous value of the field that was actually edited.
	 */
	public void syncStageEntryQty(IFormView fv,IDataModel dm,int index,BigDecimal oldVal) {
		
		
		//获取对应分录
		DynamicObject stageEntryObj = dm.getEntryRowEntity("stageentity", index);
		BigDecimal nume = stageEntryObj.getBigDecimal("stagenumerator");
		// getAssignedStageQty starts from the row's own assigned field and adds every nested
		// assignment stage row that points at this row.
		BigDecimal assinedNume = getAssignedStageQty(fv,dm,index,"assignedstagenumerator");//已分配用量：分子
		// Example: stagenumerator 10 with 4 already assigned leaves 6; with 12 assigned the result
		// is -2 and the edit is rolled back below.
		BigDecimal toBeAssignNum = nume.subtract(assinedNume);
		
		BigDecimal fixscrap = stageEntryObj.getBigDecimal("stagefixscrap");
		BigDecimal assinedFixscrap = getAssignedStageQty(fv,dm,index,"assginedstagefixscrap");//已分配用量：固定损耗率
		BigDecimal toBeAssignFixscrap = fixscrap.subtract(assinedFixscrap);
		
		
		
		// The current groupentity row is only used for the message, where both row numbers are
		// shown one-based.
		int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
		if(toBeAssignNum.compareTo(BigDecimal.ZERO)<0) {
			//用量不能小于已分配用量
			dm.setValue("stagenumerator", oldVal, index);
			fv.showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行组件对应第“%2$s”行阶梯信息，标准用量：分子必须大于已分配用量：分子。", "ProgramBusiness_4", "mmc-fmm-business", new Object[0]), groupIndex+1,index+1));
			fv.updateView("stageentity");
			// Returning here leaves the assignment fields untouched, so a rejected edit changes
			// nothing but the restored value.
			return;
		}
		
		if(toBeAssignFixscrap.compareTo(BigDecimal.ZERO)<0) {
			//固定损耗率不能小于已分配固定损耗率
			dm.setValue("stagefixscrap", oldVal, index);
			fv.showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行组件对应第“%2$s”行阶梯信息，固定损耗率必须大于已分配固定损耗率。", "ProgramBusiness_5", "mmc-fmm-business", new Object[0]), groupIndex+1,index+1));
			fv.updateView("stageentity");
			return;
		}
		
		// Reached only when both remainders are zero or more; the denominator is copied unchanged
		// into both assignment denominator fields, so only numerators and fixed scrap are split.
		dm.setValue("assignstagenumerator", toBeAssignNum, index);
		dm.setValue("assginstagefixscrap", toBeAssignFixscrap, index);
		BigDecimal deno = stageEntryObj.getBigDecimal("stagedenominator");
		dm.setValue("assginstagedenominator", deno, index);
		dm.setValue("assginedstagedenominator", deno, index);
	}
	
	/**
	 * Returns the stage row's own value of fieldName plus fieldName from every nested stage row,
	 * under component rows with a proentryid, whose stagesourceid equals this stage row's id.
	 * Example: own value 0 and two matching nested rows holding 3 and 2 give 5.
	 */
	public BigDecimal getAssignedStageQty(IFormView fv,IDataModel dm,int index,String fieldName) {
		
		//获取该阶梯分录已被组件分配的用量
		
		DynamicObject stageEntryObj = dm.getEntryRowEntity("stageentity", index);
		String stageEntryId = stageEntryObj.getString("id");
		BigDecimal assignQty = stageEntryObj.getBigDecimal(fieldName);
		DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
		
		for(DynamicObject groupObj:groupCol) {
			String proEntryId = groupObj.getString("proentryid");
			// Only assignment rows contribute; nested stages of plain rows are never counted.
			if(proEntryId!=null&&!"".equals(proEntryId)) {
				//判断跟该行相关的组件行
				DynamicObjectCollection stageCol = groupObj.getDynamicObjectCollection("stageentity");
				for(int i=0;i<stageCol.size();i++) {
					DynamicObject stageObj = stageCol.get(i);
					String stageSourceId = stageObj.getString("stagesourceid");
					BigDecimal entryAssignQty = stageObj.getBigDecimal(fieldName);
					if(stageEntryId!=null&&stageEntryId.equals(stageSourceId)) {
						//来源阶梯分录一致时累加
						assignQty = assignQty.add(entryAssignQty);
					}
				}
				
			}
		}
		
		
		return assignQty;
	}
	
	/**
	 * Copies batch range, numerator, denominator, scrap rate, fixed scrap and isstagefix from the
	 * stage row at index onto every nested stage row, under assignment rows, whose stagesourceid
	 * equals its id. Both assigned denominators follow the new denominator, while assigned
	 * numerators are left as they are.
	 */
	public void syncAssinedStageEntryQty(IFormView fv,IDataModel dm,int index) {
		
		//同步组件已被分配的阶梯分录的用量
		
		//获取阶梯分录信息
		DynamicObject stageEntryObj = dm.getEntryRowEntity("stageentity", index);
		BigDecimal startQty = stageEntryObj.getBigDecimal("batchstartqty");
		BigDecimal endQty = stageEntryObj.getBigDecimal("batchendqty");
		BigDecimal stagenumerator = stageEntryObj.getBigDecimal("stagenumerator");
		BigDecimal stagedenominator = stageEntryObj.getBigDecimal("stagedenominator");
		BigDecimal fixscrap = stageEntryObj.getBigDecimal("stagefixscrap");
		BigDecimal scraprate = stageEntryObj.getBigDecimal("stagescraprate");
		boolean isStageFix = stageEntryObj.getBoolean("isstagefix");
		
		String entryId = stageEntryObj.getString("id");
		
		DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
		
		
		for(int i=0;i<groupEntryCol.size();i++) {
			DynamicObject groupObj = groupEntryCol.get(i);
			String proEntryId = groupObj.getString("proentryid");
			// Plain rows are skipped, so their nested stages keep their old values.
			if(proEntryId==null||"".equals(proEntryId)) {
				//必须:被工序行引用
				continue;
			}
			//获取阶梯分录
			DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
			for(DynamicObject stageObj:stageEntryCol) {
				String sourceId = stageObj.getString("stagesourceid");
				if(entryId!=null&&entryId.equals(sourceId)) {
					//阶梯分录ID相等
					//同步阶梯分录信息
					stageObj.set("batchstartqty", startQty);
					stageObj.set("batchendqty",endQty);
					stageObj.set("stagenumerator",stagenumerator);
					stageObj.set("stagedenominator", stagedenominator);
					stageObj.set("assginstagedenominator",stagedenominator);//变更已分配分母
					stageObj.set("assginedstagedenominator",stagedenominator);//变更已分配分母
					stageObj.set("stagescraprate", scraprate);
					stageObj.set("stagefixscrap", fixscrap);
					stageObj.set("isstagefix", isStageFix);	
				}
			}
		}
		// Nested rows were changed through set rather than setValue, so the model cache is updated
		// before the stage grid is refreshed.
		dm.updateCache();
		fv.updateView("stageentity");
	}
	
	/**
	 * Fills the issue, backflush, supply org and warehouse fields of the component row at index
	 * from the material's org-level manufacturing record. A null material, or a material with no
	 * such record, resets the same fields to fixed defaults ("11040", "A", false and nulls).
	 */
	public void setMatInfo(IFormView fv,IDataModel dm,DynamicObject entryMatObj,int index) {
		
		if(entryMatObj==null) {
			
			dm.setValue("entrymaterialattr", null, index);

			dm.setValue("entryisjumplevel", false, index);
			
			dm.setValue("entryissuemode", "11040", index);
			
			dm.setValue("entryisbackflush", "A", index);
			
			dm.setValue("entrysupplyorg", null, index);
			
			dm.setValue("entryisstockalloc", false, index);
			
			dm.setValue("entrywarehouse", null, index);
			
			dm.setValue("entrylocation", null, index);
			
			
			dm.setValue("entryoutorg", null, index);
			
			dm.setValue("entryoutwarehouse", null, index);
			
			dm.setValue("entryoutlocation", null, index);
			
			return;
		}
		
		DynamicObject orgObj = (DynamicObject)dm.getValue("createorg");
		// With no createorg the row keeps its current values, unlike the two reset branches, which
		// overwrite them.
		if(orgObj == null) {
			return;
		}
		
		// getMatInfo uses no instance state, so a new instance gives the same result as this one.
		ProgramBusiness business = new ProgramBusiness();
		
		DynamicObject matInfoObj = business.getMatInfo(entryMatObj, orgObj);
		
		if(matInfoObj==null) {
			dm.setValue("entrymaterialattr", null, index);

			dm.setValue("entryisjumplevel", false, index);
			
			dm.setValue("entryissuemode", "11040", index);
			
			dm.setValue("entryisbackflush", "A", index);
			
			dm.setValue("entrysupplyorg", null, index);
			
			dm.setValue("entryisstockalloc", false, index);
			
			dm.setValue("entrywarehouse", null, index);
			
			dm.setValue("entrylocation", null, index);
			
			
			dm.setValue("entryoutorg", null, index);
			
			dm.setValue("entryoutwarehouse", null, index);
			
			dm.setValue("entryoutlocation", null, index);
			
			return;
		}
		// Only the writes taken from the manufacturing record run between beginInit and endInit;
		// the reset branches above call setValue outside that bracket.
		dm.beginInit();
		String materialattr = matInfoObj.getString("materialattr");
		// A materialattr of "10020" forces entryisjumplevel to true and locks it, "10040" forces
		// false and locks it, and any other value sets false while leaving the field's enabled
		// state as it was.
		if("10020".equals(materialattr)) {
			//设置是否允许跳级发料
			dm.setValue("entryisjumplevel", true, index);
			fv.setEnable(false, index, "entryisjumplevel");
		}else if("10040".equals(materialattr)) {
			dm.setValue("entryisjumplevel", false, index);
			fv.setEnable(false, index, "entryisjumplevel");		
		}else {
			dm.setValue("entryisjumplevel", false, index);
		}
		
		dm.setValue("entrymaterialattr",materialattr, index);
		dm.setValue("entryissuemode",matInfoObj.get("issuemode"), index);
		dm.setValue("entryisbackflush",matInfoObj.get("isbackflush"), index);
		dm.setValue("entrysupplyorg",matInfoObj.get("supplyorgunitid"), index);//供应组织
		dm.setValue("entryisstockalloc",matInfoObj.get("isstockallot"), index);//是否存货调拨
		
		dm.setValue("entrywarehouse",matInfoObj.get("warehouse"), index);//消耗仓库
		dm.setValue("entrylocation",matInfoObj.get("location"), index);//消耗库位

		dm.setValue("entryoutorg",matInfoObj.get("outstorageunit"), index);//初始仓库组织        		 
		dm.setValue("entryoutwarehouse",matInfoObj.get("outwarehouse"), index);//调出仓库
		dm.setValue("entryoutlocation",matInfoObj.get("outwarelocation"), index);//调出库位
		dm.endInit();

		
	}
	
	/**
	 * Copies syncObj into fieldName on every component row whose proentryid equals the id of the
	 * process row at index, then refreshes only the groupentity grid; plain rows are never
	 * changed.
	 */
	public void syncProStage(IFormView fv,IDataModel dm,String fieldName,Object syncObj,int index) {
		
		//同步工序阶梯信息到对应组件分录
		
		
		DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
		DynamicObject entryObj = proEntryCol.get(index);
		
		
		DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
		String proEntryId = entryObj.getString("id");
		for(int i=0;i<groupEntryCol.size();i++) {
			
			DynamicObject groupEntryObj = groupEntryCol.get(i);
			String groupProEntryId = groupEntryObj.getString("proentryid");
			if(groupProEntryId==null||"".equals(groupProEntryId)) {
				continue;
			}
			if(groupProEntryId.equals(proEntryId)) {
				groupEntryObj.set(fieldName, syncObj);
			}
		}
		fv.updateView("groupentity");
	}
	
	/**
	 * Returns false when the base numerator over denominator of the row at index is smaller than
	 * the summed qtynumerator of assignment rows in the same group over that same denominator.
	 * Example: base 6 over 2 gives 3, assigned 8 over 2 gives 4, so the result is false.
	 */
	public boolean isQtyEnableChange(IFormView fv,IDataModel dm,int index) {
		
		//判断组件分子是否能够编辑
		
		
		BigDecimal entryqtynumerator = (BigDecimal)dm.getValue("entryqtynumerator", index);//基础分子
		BigDecimal entryqtydenominator = ConvertUtils.toBigDecimal(dm.getValue("entryqtydenominator", index));  //基础分母     
		// Dividing by zero would throw ArithmeticException, so a zero denominator returns early
		// and allows the edit.
		if(entryqtydenominator.compareTo(BigDecimal.ZERO)==0) {
			return true;
		}
		
		boolean retFlag = true;
		
		DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
		DynamicObject entryObj = groupEntryCol.get(index);
		String groupId = entryObj.getString("groupid");
		
		BigDecimal assignCuont = BigDecimal.ZERO;
		for(int i=0;i<groupEntryCol.size();i++) {
			
			DynamicObject groupEntry = groupEntryCol.get(i);
			String groupProEntryId = groupEntry.getString("proentryid");
			String groupEntrygGroupId = groupEntry.getString("groupid");
			
			if(groupProEntryId==null||"".equals(groupProEntryId)) {
				continue;
			}
			if(groupEntrygGroupId==null||"".equals(groupEntrygGroupId)) {
				continue;
			}
			if(groupEntrygGroupId.equals(groupId)) {
				BigDecimal qtynumerator = groupEntry.getBigDecimal("qtynumerator");
				assignCuont = assignCuont.add(qtynumerator);
			}
		}
		// Both sides share one denominator, so comparing the quotients rounded HALF_UP to 10
		// places matches comparing the numerators, apart from that rounding.
		BigDecimal entryQty = entryqtynumerator.divide(entryqtydenominator,10,RoundingMode.HALF_UP);
		BigDecimal assignQty = assignCuont.divide(entryqtydenominator,10,RoundingMode.HALF_UP);
		if(entryQty.compareTo(assignQty)<0) {
			retFlag = false;
		}
		
		return retFlag;
	}
	
	/**
	 * Sums assignentryprorate over the assignment rows in the group of the row at index and returns
	 * false when newVal is below that sum. Example: newVal 30 with a sum of 40 gives false; 40 or
	 * more gives true.
	 */
	public boolean isProRateEnableChange(BigDecimal newVal,IFormView fv,IDataModel dm,int index) {
		
		//是否允许编辑工序分摊比例
		
		
		boolean retFlag = true;
		
		DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
		DynamicObject entryObj = groupEntryCol.get(index);
		String groupId = entryObj.getString("groupid");
		
		BigDecimal assignProRate = BigDecimal.ZERO;
		
		for(int i=0;i<groupEntryCol.size();i++) {
			DynamicObject groupEntry = groupEntryCol.get(i);
			String groupProEntryId = groupEntry.getString("proentryid");
			String groupEntrygGroupId = groupEntry.getString("groupid");
			
			// Plain rows and rows without a groupid are skipped, so only assignment rows reach the
			// sum.
			if(groupProEntryId==null||"".equals(groupProEntryId)) {
				continue;
			}
			if(groupEntrygGroupId==null||"".equals(groupEntrygGroupId)) {
				continue;
			}
			if(groupEntrygGroupId.equals(groupId)) {
				BigDecimal assignentryprorate = groupEntry.getBigDecimal("assignentryprorate");
				assignProRate = assignProRate.add(assignentryprorate);
			}
		}
		if(newVal.compareTo(assignProRate)<0) {
			retFlag = false;
		}
		
		return retFlag;
	}
	
	/**
	 * Finds the largest processno, drops its last digit, adds one and multiplies by ten. A null or
	 * empty list, or a maximum under 10, gives 10.
	 */
	public int getNextProNo(DynamicObjectCollection entryCol) {
		
		//获取下一次工序的编号
		
		int retNo = 10;
		if(entryCol==null||entryCol.isEmpty()) {
			return retNo;
		}
		
		// Starting at 0 means negative process numbers never become the maximum.
		int maxProNo = 0;
		
		for(int i=0;i<entryCol.size();i++) {
			DynamicObject entryObj = entryCol.get(i);
			int proNo = entryObj.getInt("processno");
			if(proNo>maxProNo) {
				maxProNo = proNo;
			}
		}
		//获取最大工序
		
		if(maxProNo<10) {
			return retNo;
		}
		
		String proNoStr = String.valueOf(maxProNo);
		// Example: maximum 25 becomes "2" and gives 30; maximum 30 becomes "3" and gives 40.
		proNoStr = proNoStr.substring(0,proNoStr.length()-1);
		retNo = (Integer.parseInt(proNoStr)+1)*10;
		
		return retNo;
	}
	
	/**
	 * Reads the bomtype of every entry row of the given mpdm_bomexpandconfig; a missing
	 * configuration or one with no entry rows gives an empty set.
	 */
	public Set<Long> getBomTypeByConfigExpand(long expandConfg) {
		DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_bomexpandconfig",
                "entryentity.bomtype bomtype", new QFilter[]{new QFilter("id", "=", expandConfg)});
		return coll.stream().map(p -> p.getLong("bomtype")).collect(Collectors.toSet());
	}
	
	/**
	 * Builds the select list for pdm_mftbom with co-entry fields aliased to the flat names
	 * loadCopEntry reads; the query then yields one row per co-entry, with the header id and
	 * materialId repeated on each.
	 */
	public String getBomCopEntrySelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",materialid materialId");
        sb.append(",copentry.id copentryid");
        sb.append(",copentry.copentrytype copentrytype");
        sb.append(",copentry.copentrymaterial copentrymaterial");
        sb.append(",copentry.copentrymaterialid copentrymaterialid");
        sb.append(",copentry.copentryversion copentryversion");
        sb.append(",copentry.copentryunit copentryunit");
        sb.append(",copentry.copentryqty copentryqty");
        sb.append(",copentry.copentryoutputpercent copentryoutputpercent");
        sb.append(",copentry.copentryvaliddate copentryvaliddate");
        sb.append(",copentry.copentryinvaliddate copentryinvaliddate");
        sb.append(",copentry.copentryauxproperty copentryauxproperty");
        sb.append(",copentry.copentryseq copentryseq");
        return sb.toString();
    }

    /**
     * Finds a BOM for the material in the org and turns its co-entries that are valid now into
     * JSON rows, using the keys that getMaterial, getQtyEntry and addGroupEntryData read. Every
     * path returns dataArray, which stays empty when no BOM or no valid co-entry is found.
     */
    public JSONArray loadCopEntry(long orgId, long matId, long verId, long expandConfg, long auxp, BigDecimal qty, Long topBomId) {
        JSONArray dataArray = new JSONArray();
        // The base data filter limits BOMs to those the org may use.
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        QFilter material = new QFilter("materialid", "=", matId);
        // A non-zero topBomId pins the search to that BOM; and returns the combined filter, which
        // is why it is assigned back.
        if (topBomId != null && !topBomId.equals(0L)) {
            material = material.and(new QFilter("id", "=", topBomId));
        }
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        QFilter[] allDataFilter = new QFilter[]{material, status, enable, ids};
        // Type, version and auxiliary property filters apply only without an explicit BOM id; the
        // types come from the expand configuration.
        if (topBomId == null || topBomId.equals(0L)) {
            QFilter bomType = new QFilter("type", "in", this.getBomTypeByConfigExpand(expandConfg));
            QFilter version = new QFilter("version", "=", verId);
            QFilter auxproperty = new QFilter("auxproperty", "=", auxp);
            allDataFilter = ArrayUtils.add(allDataFilter, bomType);
            allDataFilter = ArrayUtils.add(allDataFilter, version);
            allDataFilter = ArrayUtils.add(allDataFilter, auxproperty);
        }
        DynamicObjectCollection bomColl = QueryServiceHelper.query("pdm_mftbom", "id", allDataFilter);
        if (bomColl != null && !bomColl.isEmpty()) {
            // When several BOMs match, only the first row returned is used.
            Long bomId = bomColl.get(0).getLong("id");
            String bomSelectProerties = getBomCopEntrySelectProperties();
            Date newDate = new Date();
            QFilter idf = new QFilter("id", "=", bomId);
            // Co-entries are limited to those whose valid window contains the current time.
            idf.and(new QFilter("copentry.copentryvaliddate", "<=", newDate));
            idf.and(new QFilter("copentry.copentryinvaliddate", ">=", newDate));
            DynamicObjectCollection copEntrys = QueryServiceHelper.query("pdm_mftbom", bomSelectProerties,
                    new QFilter[]{idf});
            if (copEntrys != null && !copEntrys.isEmpty()) {
                ORM orm = ORM.create();
                // One new long id is generated per co-entry up front, and each row takes the next
                // one by position as its randomId.
                long[] copEntryIds = orm.genLongIds(copEntrys.get(0).getDataEntityType(), copEntrys.size());
                int index = 0;
                for (DynamicObject copEntry : copEntrys) {
                    JSONObject data = new JSONObject();
                    Long materialMftId = copEntry.getLong("copentrymaterial");
                    // The co-entry material id is looked up as a manufacturing record, whose
                    // materialattr and supplyorgunitid fill the row below.
                    DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(materialMftId);
                    data.put("entrymaterialId", copEntry.get("copentrymaterialid"));
                    data.put("entryauxproperty", copEntry.get("copentryauxproperty"));
                    data.put("entryversion", copEntry.get("copentryversion"));
                    data.put("entrymaterialattr", mft.get("materialattr"));
                    data.put("entryunit", copEntry.get("copentryunit"));
                    data.put("entryqtytype", "A");
                    data.put("entryfixscrap", BigDecimal.ZERO);
                    data.put("entryscraprate", BigDecimal.ZERO);
                    // commonused is the co-entry quantity times qty; for example 2 times 5 gives
                    // 10.
                    data.put("commonused", copEntry.getBigDecimal("copentryqty").multiply(qty));
                    data.put("entryqtynumerator", copEntry.get("copentryqty"));
                    data.put("entryqtydenominator", BigDecimal.ONE);
                    data.put("entryvaliddate", copEntry.get("copentryvaliddate"));
                    data.put("entryinvaliddate", copEntry.get("copentryinvaliddate"));
                    data.put("headoutputpercent", copEntry.get("copentryoutputpercent"));
                    data.put("entry_Id", copEntry.get("copentryid"));
                    data.put("materialId", copEntry.get("materialId"));
                    data.put("randomId", copEntryIds[index]);
                    data.put("id", copEntry.get("id"));
                    // entryisjumplevel follows the same "10020" rule that setMatInfo uses to force
                    // the flag on.
                    data.put("entryisjumplevel","10020".equals(mft.getString("materialattr")));
                    data.put("entryownertype","bos_org");
                    data.put("entryissuemode","11040");
                    data.put("entryisbackflush","A");
                    data.put("entrysupplyorg",mft.getDynamicObject("supplyorgunitid").getPkValue());
                    // A copentrytype of "10720" maps to prodtype "A" and every other type to "B";
                    // both values are picked up by getEntryUnionMat.
                    data.put("prodtype","10720".equals(copEntry.getString("copentrytype"))?"A":"B");

                    dataArray.add(data);
                    index++;
                }
                return dataArray;
            }
            return dataArray;
        }
        return dataArray;
    }
    
    /**
     * Returns one fmm_productline_opera row of the org's product line whose structure node equals
     * the process id, with the node, stage and milestone fields aliased. A null argument gives
     * null. The route may be a DynamicObject or a Long; any other type is looked up as route id 0.
     */
    public DynamicObject getProRouteProcess(DynamicObject createOrg,Object proRouteObj,DynamicObject processObj){

    	//获取产线工艺流程中的结构节点
		
		if(createOrg==null||proRouteObj==null||processObj==null) {
			return null;
		}
		
		long orgId = createOrg.getLong("id");
		long routeId = 0l;
		if(proRouteObj instanceof DynamicObject) {
			routeId = ((DynamicObject)proRouteObj).getLong("id");
		}else if(proRouteObj instanceof Long) {
			routeId = (Long)proRouteObj;
		}
		
		long processId = processObj.getLong("id");
		
		QFilter org = new QFilter("createorg", "=", orgId);
		QFilter proRoute = new QFilter("product_line", "=", routeId);
		QFilter process = new QFilter("proseq_entryentity.step_sequence_num", "=", processId);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		
		String fields = "id,number,"
				+ "proseq_entryentity.step_sequence_num as proNoId,"
				+ "proseq_entryentity.step as stage,"
				+ "proseq_entryentity.milestone milestone";
		
		DynamicObject ret = QueryServiceHelper.queryOne("fmm_productline_opera", fields, 
				new QFilter[] {org,proRoute,process,status,enable});
		
		return ret;
	}
	
	/**
	 * Returns every structure node of the product line that the org may use, through the base data
	 * filter, with node number, sequence, name, stage, milestone and parent aliased for callers. A
	 * null org is looked up as id 0.
	 */
	public DynamicObjectCollection getProRouteProcess(long routeId,DynamicObject orgObj){

		//获取产线工艺流程结构节点
		
		long orgId = (orgObj==null)?0:orgObj.getLong("id");
		
		QFilter ids = BaseDataServiceHelper.getBaseDataFilter("fmm_productline_opera", orgId);
		QFilter proRoute = new QFilter("product_line", "=", routeId);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		StringBuilder fields = new StringBuilder();
		fields.append("id");
		fields.append(",number");
		fields.append(",proseq_entryentity.step_sequence_seq as procNo");//工序编码，这里取分录序号
		fields.append(",proseq_entryentity.step_sequence_num as proNum");//结构节点编号，用来对应组件行
		fields.append(",proseq_entryentity.step_sequence_num.name proDesc");//结构节点名字
		fields.append(",proseq_entryentity.step as stage");//阶段
		fields.append(",proseq_entryentity.milestone milestone");//里程碑
		fields.append(",proseq_entryentity.parent_sequence_new parentProNo");//父结点
		
		DynamicObjectCollection ret = QueryServiceHelper.query("fmm_productline_opera", fields.toString(), 
				new QFilter[] {ids,proRoute,status,enable});
		
		return ret;
	}
	
	/**
	 * Collects the cgroupid of each given row through FmmProgrameHelper.getCGroupId, then returns
	 * every descendant row in the programe's groupentity found by getJumpChildGroupindex. The
	 * given rows themselves appear only if they are descendants of another given row, and the
	 * order follows HashSet iteration.
	 */
	public List<DynamicObject> getChildData(DynamicObject programe,List<DynamicObject> groupEntrys) {
		
		//获取所有子分录
		
		List<DynamicObject> childDataList = new ArrayList<>(16);
		
		DynamicObjectCollection groupEntryColl = programe.getDynamicObjectCollection("groupentity");
		
		Set<String> groupEntryIdSet = new HashSet<>(groupEntrys.size());
		for(DynamicObject groupEntry:groupEntrys) {
			//获取当前获取分录的id集合
			String groupEntryId = FmmProgrameHelper.getCGroupId(groupEntry);
			groupEntryIdSet.add(groupEntryId);
		}
		Set<Integer> indexSet = new HashSet<>(groupEntryColl.size());
		indexSet = getJumpChildGroupindex(groupEntryColl,groupEntryIdSet,indexSet);
		
		for(Integer rowIndex:indexSet) {
			childDataList.add(groupEntryColl.get(rowIndex.intValue()));
		}
		
		
		return childDataList;
	}
	
	/**
	 * Walks the parent links level by level: each call records the rows whose pgroupid is in
	 * groupEntryIdSet, then calls itself with those rows' cgroupid values, stopping when a level
	 * finds none. Example: chain A to B to C, called with {A}, records B, then C, then stops.
	 * Results accumulate in childSqeSet, which is returned.
	 */
	public Set<Integer> getJumpChildGroupindex(DynamicObjectCollection groupCol,Set<String> groupEntryIdSet,Set<Integer> childSqeSet) {

		//递归获取所有子分录
		if(groupCol==null || groupCol.isEmpty() || groupEntryIdSet==null || groupEntryIdSet.isEmpty()) {
			return childSqeSet;
		}
		
		int size = groupCol.size();

		Set<String> childEntryIdSet = new HashSet<>(size);
		
		for(int i=0;i<size;i++) {
			
			DynamicObject groupEntryObj = groupCol.get(i);
			String pGroupId = groupEntryObj.getString("pgroupid");
			String idStr = groupEntryObj.getString("cgroupid");
			
			// A pgroupid of "0" or empty marks a top-level row, which can never be a child.
			if("0".equals(pGroupId) || "".equals(pGroupId)) {
				//没有上级分录则跳过
				continue;
			}
			// pEntrySeq is i plus one and is stored minus one below, so the set holds the
			// zero-based position i.
			int pEntrySeq = i + 1;
			
			if(!(groupEntryIdSet.contains(pGroupId))) {
				continue;
			}
			//子行发现的父分录
			
			//添加子行
			childEntryIdSet.add(idStr);
			//添加子行的序号
			childSqeSet.add(pEntrySeq-1);
		}
		
		// An empty level ends the recursion; otherwise the next call searches for children of the
		// rows just found.
		if(childEntryIdSet.isEmpty()) {
			//如果子分录为空，则直接返回
			return childSqeSet;
		}
		//递归找所有孙子分录
		childSqeSet = getJumpChildGroupindex(groupCol, childEntryIdSet, childSqeSet);
		
		
		return childSqeSet;
	}
	
	/**
	 * Returns the largest batchendqty in the collection, starting from -1, so a null or empty
	 * collection gives -1. Example: ends of 100 and 50 give 100.
	 */
	public BigDecimal getMaxEndQty(DynamicObjectCollection entryCol) {
		
		//获取最大结束用量
		
		BigDecimal retQty = new BigDecimal("-1");
		
		if(entryCol==null || entryCol.isEmpty()) {
			return retQty;
		}
		
		for(int i=0;i<entryCol.size();i++) {
			DynamicObject entryObj = entryCol.get(i);
			BigDecimal endQty = entryObj.getBigDecimal("batchendqty");
			if(retQty.compareTo(endQty)<0) {
				retQty = endQty;
			}
		}
		
		return retQty;
	}
	/**
	 * Same maximum as getMaxEndQty, taken over the nested stage rows of every component row whose
	 * groupid equals groupId, plain and assignment rows alike; -1 when none match.
	 */
	public BigDecimal getAssignStageMaxEndQty(DynamicObjectCollection groupEntryCol,String groupId) {
		
		//获取已分配阶梯信息的最大结束用量
		
		BigDecimal retQty = new BigDecimal("-1");
		
		if(groupEntryCol==null || groupEntryCol.isEmpty()) {
			return retQty;
		}
		
		for(int i=0;i<groupEntryCol.size();i++) {
			
			DynamicObject groupEntryObj = groupEntryCol.get(i);
			String assignGroupId = groupEntryObj.getString("groupid");
			if(groupId.equals(assignGroupId)) {
				
				DynamicObjectCollection stageEntryCol = groupEntryObj.getDynamicObjectCollection("stageentity");
				
				for(DynamicObject entryObj:stageEntryCol) {
					
					BigDecimal endQty = entryObj.getBigDecimal("batchendqty");
					if(retQty.compareTo(endQty)<0) {
						retQty = endQty;
					}
				}
				
			}
			
			
		}
		
		return retQty;
	}
	/**
	 * Collects the entry_Id of each row and reads their quantity rows from t_pdm_mftbomqtyentry in
	 * one query over the "scm" route. Each result row becomes a JSON object with qtyentry-prefixed
	 * keys, grouped by entry id in a TreeMap sorted by ascending id. Empty input gives an empty
	 * map without querying.
	 */
	public Map<Long,Set<JSONObject>> getQtyEntry(JSONArray dataArray){
		
		//获取组件逻辑分录的阶梯信息
		if(dataArray==null||dataArray.isEmpty()) {
			return new HashMap<>(1);
		}
		Set<Long> entryIdSet = new HashSet<>(dataArray.size());
		for(int i=0;i<dataArray.size();i++) {
			JSONObject dataObj = (JSONObject)dataArray.get(i);
			long bomEntryId = dataObj.getLong("entry_Id");
			entryIdSet.add(bomEntryId);
		}
		
		TreeMap<Long,Set<JSONObject>> retMap = new TreeMap<>();
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fbatchstartqty as qtyentrybatchstartqty ", new Object[0]);//普通用量：批量开始
		sql.append(",fbatchendqty as qtyentrybatchendqty", new Object[0]);//普通用量：批量结束
		sql.append(",fisstepfix as qtyentryisstepfix", new Object[0]);//普通用量：阶梯固定损耗
		sql.append(",fqtynumerator as qtyentryqtynumerator", new Object[0]);//普通用量：分子
		sql.append(",fqtydenominator as qtyentryqtydenominator", new Object[0]);//普通用量：分母
		sql.append(",ffixscrap as qtyentryfixscrap", new Object[0]);//普通用量：固定损耗率
		sql.append(",fscraprate as qtyentryscraprate", new Object[0]);//普通用量：损耗率
		sql.append(",fentryid as entryId", new Object[0]);//分录id
		sql.append(" from t_pdm_mftbomqtyentry ", new Object[0]);//BOM用量分录
		sql.append(" where ", new Object[0]);
		// appendIn puts all ids into a single IN clause on fentryid.
		sql.appendIn("fentryid", entryIdSet.toArray());
		// The handler's return value is not used; it fills retMap from the enclosing method and
		// returns null.
		DB.query(new DBRoute("scm"), sql, new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws Exception {
				
				while(rs.next()) {
					
					long entryId = rs.getLong("entryId");
					BigDecimal qtyentrybatchstartqty = rs.getBigDecimal("qtyentrybatchstartqty");
					BigDecimal qtyentrybatchendqty = rs.getBigDecimal("qtyentrybatchendqty");
					boolean qtyentryisstepfix = rs.getBoolean("qtyentryisstepfix");
					BigDecimal qtyentryqtynumerator = rs.getBigDecimal("qtyentryqtynumerator");
					BigDecimal qtyentryqtydenominator = rs.getBigDecimal("qtyentryqtydenominator");
					BigDecimal qtyentryfixscrap = rs.getBigDecimal("qtyentryfixscrap");
					BigDecimal qtyentryscraprate = rs.getBigDecimal("qtyentryscraprate");
					
					JSONObject json = new JSONObject();
					json.put("qtyentrybatchstartqty", qtyentrybatchstartqty);
					json.put("qtyentrybatchendqty", qtyentrybatchendqty);
					json.put("qtyentryisstepfix", qtyentryisstepfix);
					json.put("qtyentryqtynumerator", qtyentryqtynumerator);
					json.put("qtyentryqtydenominator", qtyentryqtydenominator);
					json.put("qtyentryfixscrap", qtyentryfixscrap);
					json.put("qtyentryscraprate", qtyentryscraprate);
					
					// JSONObject compares by its map contents, so two database rows with identical
					// values collapse into one element of the set.
					Set<JSONObject> qtySet = retMap.get(entryId);
					if(qtySet==null) {
						qtySet = new HashSet<>(32);
					}
					qtySet.add(json);
					retMap.put(entryId, qtySet);
				}
				rs.close();
				return null;
			}
			
		});
		
		return retMap;
		
	}
	
	/**
	 * True when the row holds at least one nested stage row; a null or empty collection gives
	 * false.
	 */
	public boolean hasStageEntryData(DynamicObject entryObj) {
		
		//工序行(普通行)对应的阶梯是否还有阶梯分录
		
		boolean hasStageEntry = false;
		
		DynamicObjectCollection stageEntryCol = entryObj.getDynamicObjectCollection("stageentity");
		if(stageEntryCol==null||stageEntryCol.isEmpty()) {
			return hasStageEntry;
		}
		
		hasStageEntry = true;
		
		return hasStageEntry;
	}
	
	/**
	 * Finds an assignment row whose proentryid equals proData's "id" and whose groupid equals
	 * groupId, and returns that row's seq value, or -1 when none matches. The result is the seq
	 * field, not the position in groupCol, so it does not mix with the positions other methods
	 * return.
	 */
	public int getSameAssign(JSONObject proData,String groupId,DynamicObjectCollection groupCol) {

		//对应的普通行是否已存在工序分录
		
		int index = -1;
		if(groupCol==null||groupCol.isEmpty()||proData==null) {
			return index;
		}
		String proEntryId = proData.getString("id");
		for(int i=0;i<groupCol.size();i++) {
			//判断分录是否重复分配
			DynamicObject entryObj = groupCol.get(i);
			String groupProEntryId = entryObj.getString("proentryid");
			String groupEntryId = entryObj.getString("groupid");
			
			if(groupProEntryId==null||"".equals(groupProEntryId)) {
				continue;
			}
			if(groupEntryId==null||"".equals(groupEntryId)) {
				continue;
			}
			
			if(groupProEntryId.equals(proEntryId)&&groupEntryId.equals(groupId)) {
				index = entryObj.getInt("seq");
				break;
			}
		}
		
		
		return index;
	}
	
	/**
	 * Returns the first nested stage row of groupObj whose fieldName value equals stageEntryId; a
	 * null groupObj, a null stageEntryId or no match gives null.
	 */
	public DynamicObject getStageEntryObj(DynamicObject groupObj,String stageEntryId,String fieldName) {

		//获取groupentry对应的stageentry
		
		DynamicObject retObj = null;
		
		if(groupObj==null) {
			return retObj;
		}
		
		DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
		
		for(int i =0;i<stageEntryCol.size();i++) {
			
			DynamicObject stageEntry = stageEntryCol.get(i);
			String entryId = stageEntry.getString(fieldName);
			if(stageEntryId!=null&&stageEntryId.equals(entryId)) {
				retObj = stageEntry;
				break;
			}
		}
		return retObj;
	}
	
	/**
	 * Collects every stagesourceid of nested stage rows across all component rows, skipping null,
	 * empty and "0". Plain rows are included here, unlike getAssignedStageQty.
	 */
	public Set<String> getAssginedStageEntryIds(DynamicObjectCollection groupCol) {
		
		//获取已分配组件阶梯分录的ids
		
		if(groupCol==null||groupCol.isEmpty()) {
			return new HashSet<>(1);
		}
		
		Set<String> retSet = new HashSet<>(groupCol.size());
		
		for(DynamicObject groupObj:groupCol) {
			
			DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
			for(int i=0;i<stageEntryCol.size();i++)
			{
				DynamicObject stageEntry = stageEntryCol.get(i);
				String entryId = stageEntry.getString("stagesourceid");
				if(entryId==null||"".equals(entryId)||"0".equals(entryId)) {
					continue;
				}
				retSet.add(entryId);
			}
			
		}
		
		return retSet;
	}
	
	/**
	 * True when groupObj is null, has no stage rows, or every stage row's fieldName value is zero
	 * or less; the first positive value gives false. Example: values 0 and 2 give false.
	 */
	public boolean isAllStageEntryAssigned(DynamicObject groupObj,String fieldName) {
		
		//groupobj所有阶梯分录是否被全部分配
		
		
		boolean retFlag = true;
		
		
		if(groupObj==null) {
			return retFlag;
		}
		DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
		if(stageEntryCol.isEmpty()) {
			return retFlag;
		}
		
		for(int i=0;i<stageEntryCol.size();i++) {
			DynamicObject stageObj = stageEntryCol.get(i);
			BigDecimal assignstagenumerator = stageObj.getBigDecimal(fieldName);
			if(assignstagenumerator.compareTo(BigDecimal.ZERO)>0) {
				//还有未分配的用量
				retFlag = false;
				break;
			}
		}
		
		return retFlag;
	}
	
	/**
	 * For each stage row selected in the grid, records its seq when its id is the source of some
	 * nested stage row or when it has a stagesourceid of its own. The seqs are returned joined by
	 * commas, and an empty string means no selected row falls in either case.
	 */
	public String isEnbaleDeleteStageEntry(IFormView fv,IDataModel dm) {
		
		
		//判断是否能够删除
		DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
		Set<String> assignedStageIds = getAssginedStageEntryIds(groupCol);
		
		EntryGrid entryGrid = fv.getControl("stageentity");
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection entryCol = dm.getEntryEntity("stageentity");
		Set<Object> assignedSeq = new HashSet<>(entryCol.size());
		
		for(int i=0;i<selectRows.length;i++) {
			int index = selectRows[i];
			// Selected row indexes are used directly as positions in the model's stageentity
			// collection.
			DynamicObject entryObj = entryCol.get(index);
			String idStr = entryObj.getString("id");
			String sourceId = entryObj.getString("stagesourceid");
			int seq = entryObj.getInt("seq");
			if(assignedStageIds.contains(idStr)) {
				assignedSeq.add(seq);
			}else if(sourceId!=null&&!"".equals(sourceId)) {
				assignedSeq.add(seq);
			}
		}
		
		return setToString(assignedSeq);
	}
	
	/**
	 * Removes, from every component row, the nested stage rows whose stagesourceid equals
	 * stageObj's id. Then it removes assignment rows left with qtynumerator of zero or less and no
	 * nested stage rows; plain rows are never removed.
	 */
	public void deleteRelationStage(IDataModel dm,DynamicObject stageObj) {
		
		
		DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
		DynamicObjectCollection groupDelCol = new DynamicObjectCollection();//需要删除的分录
		String idStr = stageObj.getString("id");
		for(DynamicObject groupObj:groupCol) {
			
			DynamicObjectCollection deleteCol = new DynamicObjectCollection();
			DynamicObjectCollection assignStageCol = groupObj.getDynamicObjectCollection("stageentity");
			for(DynamicObject assignSatge:assignStageCol) {
				String sourceId = assignSatge.getString("stagesourceid");
				if(idStr!=null&&idStr.equals(sourceId)) {
					deleteCol.add(assignSatge);//加入删除集合中
				}
			}
			// Removals are collected first and applied after the loop, so the collection being
			// iterated is not changed while it is walked.
			assignStageCol.removeAll(deleteCol);//从对应的阶梯分录中删除
			// Each changed nested collection is written to the entry cache before the parent
			// collection is updated.
			dm.updateEntryCache(assignStageCol);
			
			BigDecimal assignQty = groupObj.getBigDecimal("qtynumerator");
			//如果工序分配行的用量为0且已无阶梯分录，则删除该组件分录
			String proEntryId = groupObj.getString("proentryid");
			if(proEntryId!=null&&!"".equals(proEntryId)&&!"0".equals(proEntryId)) {
				if(assignQty.compareTo(BigDecimal.ZERO)<=0&&assignStageCol.isEmpty()) {
					groupDelCol.add(groupObj);//加入删除集合中
				}
			}
		}
		groupCol.removeAll(groupDelCol);//从组件分录中删除
		dm.updateEntryCache(groupCol);
		
	}
	
	/**
	 * Joins each element's toString with commas and no spaces, in set iteration order; for example
	 * {3, 5} gives "3,5". A null or empty set gives "".
	 */
	public String setToString(Set<Object> set) {
		
		if(set==null||set.isEmpty()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(Object obj:set) {
			
			if(sb.length()>0) {
				sb.append(",");
			}
			sb.append(obj.toString());
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Checks the nested stage rows of groupObj and returns the first message found, or "" when
	 * none is found. A row whose start exceeds its end is reported first; a row whose start equals
	 * its end passes.
	 */
	public String stageEntryVal(DynamicObject groupObj) {
		
		//判断阶梯批量有没重叠
		
		String msg = "";
		if(groupObj==null) {
			return msg;
		}
		int groupSeq = groupObj.getInt("seq");
		DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
		for(int i=0;i<stageEntryCol.size();i++) {
			DynamicObject stageObj1 = stageEntryCol.get(i);
			BigDecimal startQty1 = stageObj1.getBigDecimal("batchstartqty");
			BigDecimal endQty1 = stageObj1.getBigDecimal("batchendqty");
			
			if(startQty1.compareTo(endQty1)>0) {
				//保证：阶梯分录 ，批量（从） <= 批量（至）
				msg = String.format(ResManager.loadKDString("第“%1$s”行组件对应的阶梯信息的“批量（从）”大于等于“批量（至）”。", "ProgramBusiness_6", "mmc-fmm-business", new Object[0]),groupSeq);
				break;
			}
			boolean hasRep = false;
			// Each row is also compared with itself; the range tests below are strict and the test
			// for an identical range skips the row itself, so a row never overlaps itself.
			for(int j=0;j<stageEntryCol.size();j++) {
				DynamicObject stageObj2 = stageEntryCol.get(j);
				BigDecimal startQty2 = stageObj2.getBigDecimal("batchstartqty");
				BigDecimal endQty2 = stageObj2.getBigDecimal("batchendqty");
				
				//判断两个范围有没重叠关系
				
				//阶梯1的起点或终点在阶梯2的范围内
				if((startQty1.compareTo(startQty2)<0&&endQty1.compareTo(startQty2)>0)
					||(startQty1.compareTo(endQty2)<0&&endQty1.compareTo(endQty2)>0)
					||
					//阶梯2的起点或终点在阶梯1的范围内
					(startQty2.compareTo(startQty1)<0&&endQty2.compareTo(startQty1)>0)
					||(startQty2.compareTo(endQty1)<0&&endQty2.compareTo(endQty1)>0)
					//两个阶梯的范围完全相同
					||(i!=j&&startQty1.compareTo(startQty2)==0&&endQty1.compareTo(endQty2)==0))
				{
					hasRep = true;
					break;
				}
			}
			//判断两个阶梯的范围
			if(hasRep) {
				msg = String.format(ResManager.loadKDString("第“%1$s”行组件对应的阶梯信息存在批量(从)、批量(至)重叠。",
						"ProgramBusiness_0",
						"mmc-fmm-business",new Object[] {}),groupSeq);
				break;
			}
		}
		return msg;
	}
	
	/**
	 * Returns ids of materials on rows whose prodtype is "A" or "B", skipping rows without a
	 * material; null or empty input gives an empty set.
	 */
	public Set<Long> getEntryUnionMat(DynamicObjectCollection groupEntryCol){

		//获取组件行中的联副的物料，包括联产品和副产品
		
		
		if(groupEntryCol==null||groupEntryCol.isEmpty()) {
			return new HashSet<>(1);
		}
		Set<Long> matSet = new HashSet<>(groupEntryCol.size());
		for(int i=0;i<groupEntryCol.size();i++) {
			
			DynamicObject entryObj = groupEntryCol.get(i);
			String prodType = entryObj.getString("prodtype");
			DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
			if(matObj==null) {
				continue;
			}
			if(!("A".equals(prodType)||"B".equals(prodType))) {
				continue;
			}
			long matId = matObj.getLong("id");
			matSet.add(matId);
		}
		
		
		return matSet;
	}
	
	
	/**
	 * Same as getEntryUnionMat but keeps only rows whose prodtype is "D".
	 */
	public Set<Long> getEntryStuffMat(DynamicObjectCollection groupEntryCol){
		
		//获取组件行中产品类型为D的物料集合

		if(groupEntryCol==null||groupEntryCol.isEmpty()) {
			return new HashSet<>(1);
		}
		Set<Long> matSet = new HashSet<>(groupEntryCol.size());
		for(int i=0;i<groupEntryCol.size();i++) {
			
			DynamicObject entryObj = groupEntryCol.get(i);
			String prodType = entryObj.getString("prodtype");
			DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
			if(matObj==null) {
				continue;
			}
			if(!("D".equals(prodType))) {
				continue;
			}
			long matId = matObj.getLong("id");
			matSet.add(matId);
		}
		return matSet;
	}
	
	
	/**
	 * Builds the three quantity type options "A", "B" and "C" with localized captions; "C" is
	 * disabled when isJump is true and enabled otherwise.
	 */
	public List<ComboItem> getComboItems(boolean isJump){

		//用量类型的下拉列表
		
		List<ComboItem> list = new ArrayList<>(3);
		
		ComboItem item1 = new ComboItem();
		item1.setValue("A");
		item1.setCaption(new LocaleString(ResManager.loadKDString("变动", "ProgramBusiness_1", "mmc-fmm-business", new Object[0])));
		
		list.add(item1);
		
		ComboItem item2 = new ComboItem();
		item2.setValue("B");
		item2.setCaption(new LocaleString(ResManager.loadKDString("固定", "ProgramBusiness_2", "mmc-fmm-business", new Object[0])));
		
		list.add(item2);

		ComboItem item3 = new ComboItem();
		item3.setValue("C");
		item3.setCaption(new LocaleString(ResManager.loadKDString("阶梯", "ProgramBusiness_3", "mmc-fmm-business", new Object[0])));
		
		if(!isJump) {
			item3.setDisable(false);
		}else {
			item3.setDisable(true);
		}
		
		list.add(item3);
		
		return list;
	}
	
	/**
	 * Collects both the component material id and the parent material id of every row, so one
	 * lookup can serve both.
	 */
	public Set<Long> getMaterialIdSet(JSONArray dataArray){
		
		//获取物料id信息
		
		int size = dataArray.size();
		
		Set<Long> materialIdSet = new HashSet<>(size);
		for(int i=0;i<size;i++) {
			JSONObject dataObj = (JSONObject)dataArray.get(i);
			materialIdSet.add(dataObj.getLong("entrymaterialId"));
			materialIdSet.add(dataObj.getLong("materialId"));
		}
		
		return materialIdSet;
	}
	
	/**
	 * Appends one JSON component row per data row to sourceData's "groupentity" array, changing it
	 * in place. Base data is referenced by number through importprop "number". All material,
	 * version, unit, BOM and org lookups are batched into maps before the loop.
	 */
	public void addGroupEntryData(JSONArray dataArray,Map<String, Object> sourceData) {
		
		
		JSONArray groupEntry = (JSONArray)sourceData.get("groupentity");
		
		// A missing groupentity array or null data leaves sourceData unchanged.
		if(groupEntry==null||dataArray==null) {
			return;
		}
		
		Map<Object, DynamicObject> matMap = getAllMaterial(dataArray);
		Map<Object, DynamicObject> verMap = getAllVersion(dataArray);
		Map<Object, DynamicObject> unitMap = getAllUnit(dataArray);
		Map<Object, DynamicObject> bomMap = getAllBom(dataArray);
		Map<Object, DynamicObject> orgMap = getAllOrg(dataArray);
		for(int i=0;i<dataArray.size();i++) {
			
			JSONObject dataObj = (JSONObject)dataArray.get(i);
			
			JSONObject entryObj = new JSONObject();
			entryObj.put("prodtype", dataObj.getString("prodtype"));
			
			entryObj.put("investproduct", "A");
			//组件物料  BOM组件
			long entryMatId = dataObj.getLong("entrymaterialId");
			// Version, unit, parent material, BOM and org are each optional, but the component
			// material is used without a null check, so its id must be found in matMap.
			DynamicObject matObj = matMap.get(entryMatId);
			JSONObject entryMatObj = new JSONObject();
			entryMatObj.put("importprop", "number");
			entryMatObj.put("number", matObj.getString("number"));
			entryObj.put("entrymaterial", entryMatObj);
			//版本  BOM组件
			DynamicObject verObj = verMap.get(dataObj.getLong("entryversion"));
			if(verObj!=null) {
				JSONObject entryVerObj = new JSONObject();
				entryVerObj.put("importprop", "number");
				entryVerObj.put("number", verObj.getString("number"));
				entryObj.put("entryversion", entryVerObj);
			}
			
			entryObj.put("entrymaterialattr", dataObj.get("entrymaterialattr"));
			
			//单位  BOM组件
			DynamicObject unitObj = unitMap.get(dataObj.getLong("entryunit"));
			if(unitObj!=null) {
				JSONObject entryUnitObj = new JSONObject();
				entryUnitObj.put("importprop", "number");
				entryUnitObj.put("number", unitObj.getString("number"));
				entryObj.put("entryunit", entryUnitObj);
			}

			//用量类型 BOM组件
			entryObj.put("entryqtytype", dataObj.getString("entryqtytype"));
			// tobeassignrate starts equal to fixscrap, since no assignment rows exist yet; this
			// matches syncEntryQty's rule of new value minus assigned total.
			entryObj.put("tobeassignrate", dataObj.get("entryfixscrap"));
			//固定损耗率、损耗率  BOM组件
			entryObj.put("fixscrap", dataObj.get("entryfixscrap"));
			entryObj.put("scraprate", dataObj.get("entryscraprate"));
			// The numerator from FmmProgrameHelper.getNewFz also seeds assignnumerator, so the
			// whole quantity starts unassigned.
			BigDecimal newFz = FmmProgrameHelper.getNewFz(dataObj);
			//基础分子 BOM组件
			entryObj.put("entryqtynumerator",newFz);
			//基础分母 BOM组件
			entryObj.put("entryqtydenominator", dataObj.get("entryqtydenominator"));
			
			entryObj.put("assignnumerator", newFz);
			entryObj.put("assigndenominator",dataObj.get("entryqtydenominator"));
			entryObj.put("qtydenominator", dataObj.get("entryqtydenominator"));
			
			entryObj.put("entryvaliddate", dataObj.getDate("entryvaliddate"));
			entryObj.put("entryinvaliddate", dataObj.getDate("entryinvaliddate"));			
			// entryprorate and unassignentryprorate both start at headoutputpercent, so the full
			// rate is unassigned at first.
			entryObj.put("entryprorate", dataObj.get("headoutputpercent"));
			entryObj.put("unassignentryprorate", dataObj.get("headoutputpercent"));
			
			entryObj.put("bomentryid", dataObj.get("entry_Id"));
			DynamicObject pMatObj = matMap.get(dataObj.getLong("materialId"));
			if(pMatObj!=null) {
				JSONObject entryPMatObj = new JSONObject();
				entryPMatObj.put("importprop", "number");
				entryPMatObj.put("number", pMatObj.getString("number"));
				entryObj.put("parentmat", entryPMatObj);
			}
			DynamicObject bomObj = bomMap.get(dataObj.getLong("id"));
			if(bomObj!=null) {
				JSONObject entryBomObj = new JSONObject();
				entryBomObj.put("importprop", "number");
				entryBomObj.put("number", bomObj.getString("number"));
				entryObj.put("childbom", entryBomObj);
			}
			entryObj.put("entryisjumplevel", dataObj.get("entryisjumplevel"));
			entryObj.put("entryownertype", dataObj.get("entryownertype"));
			entryObj.put("entryissuemode", dataObj.get("entryissuemode"));
			entryObj.put("entryisbackflush", dataObj.get("entryisbackflush"));
			DynamicObject orgObj = orgMap.get(dataObj.getLong("entrysupplyorg"));
			if(orgObj!=null) {
				JSONObject entryOwnorgObj = new JSONObject();
				entryOwnorgObj.put("importprop", "number");
				entryOwnorgObj.put("number", orgObj.getString("number"));
				entryObj.put("entrysupplyorg", entryOwnorgObj);
			}
			
			
			groupEntry.add(entryObj);
			
		}
	}
	
	




	/**
	 * Loads bd_material for both component and parent ids with no status or enable filter, unlike
	 * getMaterial, so every material referenced by the rows can resolve.
	 */
	private Map<Object,DynamicObject> getAllMaterial(JSONArray dataArray){

		
		Set<Long> entryMatSet = new HashSet<>(dataArray.size());
		for(int i=0;i<dataArray.size();i++) {
			
			JSONObject obj = (JSONObject)dataArray.get(i);
			long entryMatId = obj.getLong("entrymaterialId");
			long matId = obj.getLong("materialId");
			entryMatSet.add(matId);
			entryMatSet.add(entryMatId);
		}
		
		return BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[] {
				new QFilter("id","in",entryMatSet)
		});
	
	
		
	}
	
	/**
	 * Loads every unit referenced by the rows in one "in" query, keyed for the entryunit lookup.
	 */
	private Map<Object,DynamicObject> getAllUnit(JSONArray dataArray){
		
		
		Set<Long> entryUnitSet = new HashSet<>(dataArray.size());
		for(int i=0;i<dataArray.size();i++) {
			
			JSONObject obj = (JSONObject)dataArray.get(i);
			long entryUnitId = obj.getLong("entryunit");
			entryUnitSet.add(entryUnitId);
		}
		
		return BusinessDataServiceHelper.loadFromCache("bd_measureunits", new QFilter[] {
				new QFilter("id","in",entryUnitSet)
		});
	
	}

	/**
	 * Loads every BOM version referenced by the rows in one "in" query, keyed for the entryversion
	 * lookup.
	 */
	private Map<Object,DynamicObject> getAllVersion(JSONArray dataArray){
		
		
		Set<Long> entryVerSet = new HashSet<>(dataArray.size());
		for(int i=0;i<dataArray.size();i++) {
			
			JSONObject obj = (JSONObject)dataArray.get(i);
			long entryVerId = obj.getLong("entryversion");
			entryVerSet.add(entryVerId);
		}
				
		return BusinessDataServiceHelper.loadFromCache("bd_bomversion_new", new QFilter[] {
				new QFilter("id","in",entryVerSet)
		});
		
	}
	
	/**
	 * Loads every pdm_mftbom referenced by the rows' id field in one "in" query, keyed for the
	 * childbom lookup.
	 */
	private Map<Object,DynamicObject> getAllBom(JSONArray dataArray){
		
		
		Set<Long> entryBomSet = new HashSet<>(dataArray.size());
		for(int i=0;i<dataArray.size();i++) {
			
			JSONObject obj = (JSONObject)dataArray.get(i);
			long entryBomId = obj.getLong("id");
			entryBomSet.add(entryBomId);
		}
				
		return BusinessDataServiceHelper.loadFromCache("pdm_mftbom", new QFilter[] {
				new QFilter("id","in",entryBomSet)
		});
		
	}
	
	/**
	 * Loads every supply org referenced by the rows in one "in" query, keyed for the
	 * entrysupplyorg lookup.
	 */
	private Map<Object,DynamicObject> getAllOrg(JSONArray dataArray){
		
		
		Set<Long> entryOrgSet = new HashSet<>(dataArray.size());
		for(int i=0;i<dataArray.size();i++) {
			
			JSONObject obj = (JSONObject)dataArray.get(i);
			long entryOwnOrgId = obj.getLong("entrysupplyorg");
			entryOrgSet.add(entryOwnOrgId);
		}
				
		return BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[] {
				new QFilter("id","in",entryOrgSet)
		});
		
	}

}
