/*
 * Copies field values from a source bill's materials into manufacturing BOMs with batch SQL.
 * syncBom hands off to updateBom, which reads the field mapping and the excluded BOM types from
 * fmm_bomsyncfieldconfig and queries the matching source rows. It then finds BOM heads whose own
 * material is a source material, and BOM entries that use it as a component. It builds one
 * parameter array per matched head or entry id and runs generated UPDATE statements on the scm
 * route. Rows are grouped under "true" or "false" by materialattr, and the entry pass also
 * recomputes entryisjumplevel.
 */
package kd.mmc.fmm.business.bomSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM属性值同步
 * 辅助主文件或BOM单据更改后，同步更改对应的BOM单据相关属性
 *
 */
public class BOMPropertySyncbusiness {

	private static final Log logger = LogFactory.getLog(BOMPropertySyncbusiness.class);

	/**
	 * 同步更改物料bom相关属性字段(物料主文件触发)
	 * @param entityName 来源单据
	 * @param idSet 需要更改的主文件id
	 */
	public void syncBom(String entityName,Set<Long> idSet){
		// A null or empty id set returns before any configuration or BOM query is made.
		if(idSet == null || idSet.isEmpty()){
			return;
		}
		updateBom(entityName,idSet);
	}


	/**
	 * 获取需要更新的bom数据
	 * @param entityName 来源单据
	 * @param idSet 需要更改的主文件id
	 */
	private void updateBom(String entityName,Set<Long> idSet){
		// Checked again here because every configuration lookup below is keyed by entityName as
		// businesstype.
		if(idSet == null || idSet.isEmpty() || entityName == null || "".equals(entityName)){
			return;
		}

		QFilter filter = new QFilter("id","in",idSet);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");

		// Keys are source fields and values are BOM fields. A configured
		// materialattr→entryisjumplevel pair arrives under key entryisjumplevel. It only sets
		// isUpdateJumplevel and is removed, so it is neither queried nor matched as an ordinary
		// field.
		TreeMap<String,String> fieldMap = getSyncField(entityName);
		boolean isUpdateJumplevel = false;
		if(fieldMap.containsKey("entryisjumplevel")){
			isUpdateJumplevel = true;
			//虚拟件分路单独处理，不作为普通同步字段
			fieldMap.remove("entryisjumplevel");
		}

		// When only the jump-level pair was configured, the map is empty here and nothing is
		// updated.
		if(fieldMap.isEmpty()){
			logger.info("no sync bomfield set");
			return;
		}
		Set<Long> exTypeSet = getExcludebomtype(entityName);
		Set<String> fieldSet = fieldMap.keySet();

		String fieldStr = getSrcField(fieldSet);
		// Only rows among idSet with status "C" and enable "1" are synced.
		DynamicObjectCollection entityDataCol = QueryServiceHelper.query(entityName, fieldStr, new QFilter[]{filter,status,enable});
		if(entityDataCol == null || entityDataCol.isEmpty()){
			return;
		}
		// This BOM is never saved. It only supplies head and entry property metadata, so each
		// mapped BOM field goes to the table whose entity owns it and is written under that
		// property's alias.
		DynamicObject newBom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
		DataEntityPropertyCollection bomPro = newBom.getDynamicObjectType().getProperties();
		DynamicObjectCollection bomEntryCol = newBom.getDynamicObjectCollection("entry");
		DataEntityPropertyCollection entryPro =bomEntryCol.getDynamicObjectType().getProperties();
		Set<String>  bomHeadFiled = getBomField(fieldMap,bomPro,entityName);
		Set<String>  bomEntryFiled = getBomField(fieldMap,entryPro,entityName);
		// Head rows are matched on fid and entry rows on fentryid; the id is always the last
		// placeholder.
		String headSql = getUpdateSql(bomHeadFiled,"t_pdm_mftbom","fid",bomPro);
		String entrySql = getUpdateSql(bomEntryFiled,"t_pdm_mftbomentry","fentryid",entryPro);
		//不同步分录表的物料分录信息
		String entrySql_NotMat=getUpdateSql(unincludeMatSet(bomEntryFiled),"t_pdm_mftbomentry","fentryid",entryPro);

		// Filled as a side effect of getEntryBOM, so that call must come before the entry
		// getParams; the head pass gets fresh empty maps.
		Map<Long,String> entryMattr=new HashMap<>(16);	//将构件和半成品分录的key:分录id,value:分录物料属性
		// 将构件和半成品分录的key:分录id,value:分录物料是否分路
		Map<Long,Boolean> entryIsJumplevel=new HashMap<>(16);

		// One material change reaches both the BOMs it heads and the BOMs that consume it as a
		// component.
		Map<String,Set<Long>> bomHeadMap = getHeadBOM(entityDataCol,exTypeSet);
		Map<String,Set<Long>> bomEntryMap = getEntryBOM(entityDataCol,exTypeSet,entryMattr, entryIsJumplevel);
		Map<String,List<Object[]>> headParamsListMap = getParams(entityDataCol,bomHeadMap,bomHeadFiled,fieldMap,entityName,new HashMap<>(1),isUpdateJumplevel, new HashMap<>(1));
		// The "true" group gets an empty statement here, so head rows whose source materialattr is
		// "10060" are not written.
		execSql(headParamsListMap,"",headSql);
		//同步到不同BOM分录
		Map<String,List<Object[]>> entryParamsListMap = getParams(entityDataCol,bomEntryMap,bomEntryFiled,fieldMap,entityName, entryMattr,isUpdateJumplevel, entryIsJumplevel);
		// Entry rows under "true" use the statement without entrymaterialattr and
		// entryisjumplevel, matching the shorter arrays getParams builds for them.
		execSql(entryParamsListMap,entrySql_NotMat,entrySql);
	}

	/**
	 * 批量执行SQL
	 * @param headParamsListMap 根据物料主文件对应的物料属性进行分组的bom数据更改参数
	 * @param sqlTrue 物料属性是委外的场合对应SQL
	 * @param sqlFalse 物料属性不是委外的场合对应SQL
	 */

	private  void execSql(Map<String,List<Object[]>> headParamsListMap,String sqlTrue,String sqlFalse){
		if(headParamsListMap != null && !headParamsListMap.isEmpty()){
				for (Map.Entry<String, List<Object[]>> entrys : headParamsListMap.entrySet()) {
					List<Object[]> list = entrys.getValue();
					if(list != null  && !list.isEmpty()){
						//执行批量更新
						String sql = "true".equals(entrys.getKey()) ? sqlTrue : sqlFalse;
						// An empty statement means no mapped column exists in that table, so the
						// group is dropped.
						if(sql != null && !"".equals(sql)) {
							// Each array fills the placeholders in column order, with the key
							// last.
							DB.executeBatch(DBRoute.of("scm"), sql, list);
						}
					}
				}
		}
	}

	/**
	 * 获取bom类型过滤条件
	 * @param entityName 来源单据
	 */
	private Set<Long> getExcludebomtype(String entityName){
		//不需要同步bom类型
		Set<Long> retSet = new HashSet<>(64);
		QFilter filter1 = new QFilter("businesstype", "=", entityName);
		// Reads the configuration record for this businesstype; the BOM type ids to leave alone
		// come from each excludebomtype item's fbasedataid.
		DynamicObject configObj= BusinessDataServiceHelper.loadSingle("fmm_bomsyncfieldconfig", "id,excludebomtype,businesstype", new QFilter[]{filter1});
		MulBasedataDynamicObjectCollection excludebomtypeCol = (MulBasedataDynamicObjectCollection) configObj.get("excludebomtype");
		for(int i=0;i<excludebomtypeCol.size();i++){
			DynamicObject excludeObj = excludebomtypeCol.get(i);
			DynamicObject bomTypeObj = excludeObj.getDynamicObject("fbasedataid");
			long bomTypeId = bomTypeObj.getLong("id");
			retSet.add(bomTypeId);
		}
		return retSet;
	}


	/**
	 * 获取参数
	 * @param dataCol 包含业务信息的数据包
	 * @param bomMap 根据数据包中的组织物料获取bom的key组织-物料,value:bom id（头）/分录id（头）
	 * @param fieldSet 需要更新的字段集合
	 * @param fieldMap 需要更新的字段集合,key:单据字段,value:bom字段
	 * @param entityNum 单据类型
	 * @param entryMattr 根据key:分录ID,value:分录物料属性
	 * @param entryIsJumplevel 根据key:分录ID,value:分录是否分路
	 * @param isUpdateJumplevel 分录是否需要校验物料属性是否变更
	 * @return key :委外 true,(非委外)false,  value 物料主文件对应详细bom数据更改参数
	 */

	private Map<String, List<Object[]>> getParams(DynamicObjectCollection dataCol, Map<String,Set<Long>> bomMap, Set<String> fieldSet,
																							TreeMap<String,String> fieldMap,String entityNum, Map<Long,String> entryMattr, boolean isUpdateJumplevel,
																							Map<Long,Boolean> entryIsJumplevel){
		if(dataCol == null || dataCol.isEmpty() || bomMap == null || bomMap.isEmpty() || fieldSet == null || fieldSet.isEmpty()){
			return new HashMap<>(16);
		}
		//key :委外 true,(非委外)false,  value 物料主文件对应详细bom数据更改参数
		Map<String, List<Object[]>> map = new HashMap<>(16);
		// The order of this set has to match the column order of the "true" statement built from
		// the same fields.
		Set<String> unMatFieldSet = unincludeMatSet(fieldSet);
		for(int i=0;i<dataCol.size();i++){
			DynamicObject entityObj = dataCol.get(i);
			long createOrgId = entityObj.getLong("createorg");
			long matId = entityObj.getLong("masterid");
			// Matching needs the exact organization and material. For example, createorg 100 and
			// masterid 200 give the key "100-200". Rows without a matching BOM are skipped.
			String dataKey = createOrgId + "-" + matId;
			Set<Long> idSet = bomMap.get(dataKey);
			if(idSet != null && !idSet.isEmpty()){

				boolean isWX=false;
				// Only the two material entity types are split by attribute; other sources always
				// use "false" and the full field set.
				if((entityObj.containsProperty("materialattr"))&&(("bd_materialmftinfo".equals(entityNum))||"mpdm_materialplan".equals(entityNum))) {
					String materialattr=entityObj.getString("materialattr");
					isWX= "10060".equals(materialattr);
				}
				String keys= isWX?"true":"false";
				createPrarams(entityObj,isWX?unMatFieldSet:fieldSet,fieldMap,entityNum, entryMattr, idSet, map.computeIfAbsent(keys, t -> new ArrayList<>(dataCol.size())),isUpdateJumplevel,entryIsJumplevel);
			}
		}
		return map;
	}
	/**
	 * Appends one array per id in idSet. Each array holds a value per field in fieldSet's
	 * iteration order, then the id, matching getUpdateSql's column order for the same set.
	 */
	private void createPrarams(DynamicObject entityObj,Set<String> fieldSet,TreeMap<String,String> fieldMap,String entityNum,
			Map<Long,String> entryMattr, Set<Long> idSet, List<Object[]> updateList, boolean isUpdateJumplevel
			,Map<Long,Boolean> entryIsJumplevel) {
		if(fieldSet == null || fieldSet.isEmpty()){
			return;
		}
		for(Long pkId:idSet){
			// Null for head ids, since only getEntryBOM fills entryMattr.
			String originMattr=entryMattr.get(pkId);
			//根据物料属性默认设置分路
			boolean entryisjumplevel=false;
			// When the jump-level pair was not configured and the stored entry attribute equals
			// the source attribute, the stored flag is kept. Otherwise the flag is true only for
			// materialattr "10020", so a change to 10020 gives true and any other change gives
			// false.
			if(("bd_materialmftinfo".equals(entityNum))||"mpdm_materialplan".equals(entityNum)) {
				String matAttr = entityObj.getString("materialattr");
				//不需要更改分路状态且物料属性和原BOM上一致时，沿用原分路
				if((!isUpdateJumplevel)&&StringUtils.equals(originMattr,matAttr)){
					entryisjumplevel=entryIsJumplevel.get(pkId);
				}else{
					//需要更改分路状态
					if("10020".equals(matAttr)){
						//虚拟件分路，默认勾选
						entryisjumplevel= Boolean.TRUE;
					}
				}
			}
			int k = 0;
			// One slot per field plus the trailing primary key.
			Object[] objectArray = new Object[fieldSet.size()+1];
			for(String field:fieldSet){
				// The jump-level column has no source field in fieldMap, so it takes the computed
				// flag.
				if("entryisjumplevel".equals(field)&&(("bd_materialmftinfo".equals(entityNum))||"mpdm_materialplan".equals(entityNum))){
					objectArray[k] = entryisjumplevel;
					k++;
					continue;
				}
				Set<Map.Entry<String, String>> entrySet = fieldMap.entrySet();
				// Reverse lookup from BOM field to source field. The first match in sorted
				// source-field order wins.
				for(Map.Entry<String, String> entry:entrySet){
					String srcField = entry.getKey();
					String tarField = entry.getValue();
					if(field.equals(tarField)){
						objectArray[k] = entityObj.get(srcField);//字段赋值
						k++;
						break;
					}
				}
			}
			//最后一个参数是主键id
			objectArray[k] = pkId;
			// The id sits at index k, right after the last filled field.
			updateList.add(objectArray);
		}
	}

	/**
	 * 去掉物料相关的字段
	 * @param bomEntryFiled 获取bom单据中的分录设置的字段值
	 * @return 去除物料属性相关字段后的数据包
	 */
	private Set<String> unincludeMatSet (Set<String> bomEntryFiled ) {
		// Works on a copy, so the caller's set keeps both columns for the full statement.
		Set<String> bomEntryFiled2=new HashSet<>(16);
		bomEntryFiled2.addAll(bomEntryFiled);
		bomEntryFiled2.remove("entrymaterialattr");
		bomEntryFiled2.remove("entryisjumplevel");
		return bomEntryFiled2;
	}


	/**
	 * 获取bom更新字段
	 * @param fieldMap 获取配置的字段
	 * @param properties 获取bom单据中的分录设置的字段值
	 * @param entityNum 来源单据
	 * @return bom更新字段
	 */
	private Set<String> getBomField(TreeMap<String,String> fieldMap,DataEntityPropertyCollection properties,String entityNum){
		if(fieldMap == null || fieldMap.isEmpty() || properties == null || properties.isEmpty()){
			return new HashSet<>(1);
		}
		Set<String> retSet = new HashSet<>(fieldMap.size());
		Set<Map.Entry<String, String>> entrySet = fieldMap.entrySet();
		for(Map.Entry<String, String> entry:entrySet){
			String field = entry.getValue();
			// Keeps only the BOM fields this property collection owns, which splits one mapping
			// into head and entry columns.
			if(properties.containsKey(field)){
				retSet.add(field);
			}
		}
		//虚拟件分路是bom单据分录值，并未与单据字段对应，单独处理
		if(properties.containsKey("entryisjumplevel")&&(("bd_materialmftinfo".equals(entityNum))||"mpdm_materialplan".equals(entityNum))){
			retSet.add("entryisjumplevel");
		}
		return retSet;
	}

	/**
	 * 根据配置的同步字段组装查询字段串
	 * @param fieldSet 待更改的字段
	 * @return 组装的字段串
	 */
	private String getSrcField(Set<String> fieldSet){
		if(fieldSet == null || fieldSet.isEmpty()){
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for(String field:fieldSet){
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(field);
		}
		// For fields {a, b} this gives "a,b,createorg ,masterid ,materialattr ". createorg and
		// masterid build the match keys, and materialattr sets the group and the jump-level flag.
		sb.append(",createorg ");
		sb.append(",masterid ");
		//因为做了属性变更导致的父级分录虚拟件分路变更的逻辑，需要增加该物料属性判断，故无论配置字段是否包含，默认加上
		if(!fieldSet.contains("materialattr")){
			sb.append(",materialattr ");
		}
		return sb.toString();
	}

	/**
	 * 构建更新字段
	 * @param fieldSet 同步的字段
	 * @param tableName 待更新的表名
	 * @param condField 条件字段
	 * @param properties 实体属性
	 * @return 更新字段SQL
	 */
	private String getUpdateSql(Set<String> fieldSet,String tableName,String condField,DataEntityPropertyCollection properties){
		if(fieldSet == null || fieldSet.isEmpty()){
			return "";
		}
		boolean isField = false;
		StringBuilder sql = new StringBuilder("update ");
		sql.append(tableName);
		sql.append(" set ");
		for(String field:fieldSet){
			if(isField){
				sql.append(",");
			}
			// Columns use the property aliases. For example, fields x and y with aliases fx and fy
			// give "update t_pdm_mftbom set fx = ?,fy = ? where fid = ? ".
			sql.append(properties.get(field).getAlias());
			sql.append(" = ?");
			isField = true;
		}

		if(isField){
			sql.append(" where ");
			sql.append(condField);
			sql.append(" = ? ");

			return sql.toString();
		}
		return "";
	}

	/**
	 * 获取所有引用的子项物料bom数据( 对子项产生了影响的bom)
	 * @param entityDataCol 源单据数据包
	 * @param exTypeSet 排除的bom类型
	 * @param entryMattr 根据bom标准pdm_mftbom，获取对应分录的物料属性
	 * @param entryIsJumplevel 根据bom标准pdm_mftbom，获取对应分录的是否分路的集合
	 * @return 取value:key:组织物料,value:bom id（头）/分录id（头）
	 */
	private Map<String,Set<Long>> getEntryBOM(DynamicObjectCollection entityDataCol,Set<Long> exTypeSet, Map<Long,String> entryMattr,Map<Long,Boolean> entryIsJumplevel){
		if(entityDataCol == null || entityDataCol.isEmpty()){
			return new HashMap<>(1);
		}
		Set<Long> orgIdSet = new HashSet<>(entityDataCol.size());
		Set<Long> matIdSet = new HashSet<>(entityDataCol.size());
		//收集源单据的组织和物料id
		for(int i=0;i<entityDataCol.size();i++){
			DynamicObject entityObj = entityDataCol.get(i);
			long createOrgId = entityObj.getLong("createorg");
			long matId = entityObj.getLong("masterid");
			orgIdSet.add(createOrgId);
			matIdSet.add(matId);
		}


		// Organizations and materials are separate in-lists, so cross pairs from different source
		// rows also come back. Their keys match no source row in getParams and are ignored.
		QFilter filter1 = new QFilter("createorg","in",orgIdSet);
		QFilter filter2 = new QFilter("entry.entrymaterialid","in",matIdSet);
		// The excluded-type condition is added only when at least one type is excluded.
		if(!exTypeSet.isEmpty()){
			QFilter filter3 = new QFilter("type","not in",exTypeSet);
			filter2.and(filter3);
		}
		//key:组织物料,value:bom id（头）/分录id（头）
		Map<String,Set<Long>> retMap = new HashMap<>(entityDataCol.size());
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"pdm_mftbom","createorg,entry.id entryId,entry.entrymaterialid entryMatId,entry.entrymaterialattr entrymaterialattr,entry.entryisjumplevel entryisjumplevel",new QFilter[]{filter1,filter2},null)){
			while (dataSet.hasNext()){
				Row row = dataSet.next();
				long orgId = row.getLong("createorg");
				long entryId = row.getLong("entryId");
				// Stores each entry's current attribute and flag for createPrarams to compare
				// against.
				entryMattr.put(entryId,row.getString("entrymaterialattr"));
				entryIsJumplevel.put(entryId,row.getBoolean("entryisjumplevel"));
				long entryMatId = row.getLong("entryMatId");
				// Keyed by BOM organization and the entry's component material.
				String dataKey = orgId+"-"+entryMatId;
				Set<Long> entrySet = retMap.get(dataKey);
				if(entrySet == null){
					entrySet = new HashSet<>(16);
				}
				entrySet.add(entryId);
				retMap.put(dataKey,entrySet);
			}
		}

		return retMap;
	}


	/**
	 * 获取需要更新的bom数据
	 * @param entityDataCol 源单据数据包
	 * @return 需要更改的bom信息
	 */
	private Map<String,Set<Long>> getHeadBOM(DynamicObjectCollection entityDataCol,Set<Long> exTypeSet){
		if(entityDataCol == null || entityDataCol.isEmpty()){
			return new HashMap<>(1);
		}
		Set<Long> orgIdSet = new HashSet<>(entityDataCol.size());
		Set<Long> matIdSet = new HashSet<>(entityDataCol.size());
		//key:组织物料,value:bom id（头）
		Map<String,Set<Long>> retMap = new HashMap<>(entityDataCol.size());
		//收集源单据的组织和物料id
		for(int i=0;i<entityDataCol.size();i++){
			DynamicObject entityObj = entityDataCol.get(i);
			long createOrgId = entityObj.getLong("createorg");
			long matId = entityObj.getLong("masterid");
			orgIdSet.add(createOrgId);
			matIdSet.add(matId);
		}


		QFilter filter1 = new QFilter("createorg","in",orgIdSet);
		QFilter filter2 = new QFilter("materialid","in",matIdSet);
		if(!exTypeSet.isEmpty()){
			QFilter filter3 = new QFilter("type","not in",exTypeSet);
			filter2.and(filter3);
		}
		// Same pattern as getEntryBOM, but keyed by the BOM's own material and collecting BOM ids.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"pdm_mftbom","id,createorg,materialid",new QFilter[]{filter1,filter2},null)){
			while (dataSet.hasNext()){
				Row row = dataSet.next();
				long orgId = row.getLong("createorg");
				long bomId = row.getLong("id");
				long matId = row.getLong("materialid");
				String dataKey = orgId+"-"+matId;
				Set<Long> entrySet = retMap.get(dataKey);
				if(entrySet == null){
					entrySet = new HashSet<>(16);
				}
				entrySet.add(bomId);
				retMap.put(dataKey,entrySet);
			}
		}

		return retMap;
	}

	/**
	 * 根据源单据和目标字段的映射，组装返回
	 * @param entityName 来源单据
	 * @return 映射后的value:key单据字段,value:bom字段
	 */
	private TreeMap<String,String> getSyncField(String entityName){
		// The TreeMap keeps source fields sorted, so getSrcField lists query fields in a stable
		// order.
		TreeMap<String,String> retMap = new TreeMap<>();
		QFilter filter1 = new QFilter("businesstype","=",entityName);
		QFilter filter2 = new QFilter("entryentity.issync","=","1");

		DynamicObjectCollection fieldConfigCol = QueryServiceHelper.query("fmm_bomsyncfieldconfig", "entryentity.field field,entryentity.bomfield bomfield", new QFilter[]{filter1,filter2});
		for(int i=0;i<fieldConfigCol.size();i++){
			DynamicObject obj = fieldConfigCol.get(i);
			String field = obj.getString("field");
			String bomfield = obj.getString("bomfield");
			//虚拟件分路是bom单据分录值，对应单据字段做了变更逻辑，对应上层物料属性为虚拟件时，默认分路
			if("materialattr".equals(field)&&"entryisjumplevel".equals(bomfield)){
				retMap.put("entryisjumplevel","entryisjumplevel");
			}else{
				// A later row for the same source field replaces an earlier one.
				retMap.put(field,bomfield);
			}


		}
		return retMap;
	}
}
