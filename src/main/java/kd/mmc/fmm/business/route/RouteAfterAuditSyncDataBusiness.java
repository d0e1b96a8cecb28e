/*
 * Pushes newly audited routes to two downstream services on a background thread: a cost route sync
 * and, for change-order (ECN) runs only, a quality route sync. Each sync invokes a remote business
 * service with a JSON list of route ids. Each outcome, success or failure, becomes a row in
 * pdm_costbomsynclog, labelled with space-separated route numbers. The two syncs run in sequence
 * in one task. A failure in one is caught and logged, so it never stops the other.
 */
package kd.mmc.fmm.business.route;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.PDMAPPArgLoadUtil;

public class RouteAfterAuditSyncDataBusiness {
    
	private static final Log log = LogFactory.getLog(RouteAfterAuditSyncDataBusiness.class);
	/**
	 * 启动多线程同步数据
	 * @param orgId		财务组织
	 * @param routeIdList	工艺路线
	 */
	public void syncData(Long orgId,List<Long> routeIdList,String ecnBillNo) {
		syncData(orgId, routeIdList, ecnBillNo, "");
	}
	
	/**
	 * The tag is built from the list's toString, for example "[101, 102]", so the same id list
	 * always gives the same tag. Cost sync always runs before quality sync, and each catches its
	 * own exceptions.
	 */
	public void syncData(Long orgId, List<Long> routeIdList, String ecnBillNo, String routeNumbers) {
		String tagId = String.format("MMC-RouteAfterAuditSyncDataBusiness-ids-%s", new Object[]{routeIdList });
		ThreadPools.executeOnceIncludeRequestContext(tagId, new Runnable() {
			@Override
			public void run() {
				runSyncCost(orgId,routeIdList,ecnBillNo,routeNumbers);
				runSyncQC(orgId,routeIdList,ecnBillNo,routeNumbers);
			}
		});
	}
	/**
	 * 同步成本工艺路线
	 * @param orgId 财务组织
	 * @param routeIdList 工艺路线ids
	 */
	private void runSyncCost(Long orgId,List<Long> routeIdList,String ecnBillNo, String srcRtNumbers){
	    // When this org check returns false, nothing is sent and no log row is written.
	    if(!PDMAPPArgLoadUtil.isSyncCostRount(orgId)) {
	    	return;
	    }
	    JSONObject params = new JSONObject();
	    params.put("entity", "pdm_route");
	    // The payload's entity key stays "pdm_route" even for change-order runs. Only the module
	    // recorded in the log switches to pdm_eco below.
	    params.put("routerIds", routeIdList);
	    String routeNumbers = srcRtNumbers;
	    if(StringUtils.isEmpty(routeNumbers)) {
	    	routeNumbers = getRouteNumbers(routeIdList);
	    }
	    
	    String entity = "pdm_route";
	    if(!StringUtils.isEmpty(ecnBillNo)) {
		    entity = "pdm_eco";
	    }
	    // This fallback applies when no route numbers were passed in and the query found none. The
	    // log then shows the raw ids, such as "[101, 102]".
	    if(StringUtils.isEmpty(routeNumbers)) {
	    	routeNumbers = routeIdList.toString();
	    }
	    try {
	    	DispatchServiceHelper.invokeBizService("macc", "cad", "syncCostRouterService", "syncCostRouter", new Object[]{params.toJSONString()});
	        addlog("0",entity,"", routeNumbers,ecnBillNo);
	    }catch(Exception ex) {
	        String msg = String.format(ResManager.loadKDString("成本工艺路线同步失败：%s。", 
	        		"RouteAfterAuditSyncDataBusiness_1", "mmc-fmm-business"), 
	        		ExceptionUtils.getExceptionStackTraceMessage(ex));
	        addlog("1",entity,msg,routeNumbers,ecnBillNo);
	    }
	}
	
	/**
	 * 同步质量工艺路线
	 * @param orgId 财务组织
	 * @param routeIdList 工艺路线ids
	 */
	private void runSyncQC(Long orgId,List<Long> routeIdList,String ecnBillNo, String srcRtNumbers){
	    String entity = "pdm_route_qc";
	    // A blank ecnBillNo means an ordinary route audit, and quality sync is skipped entirely.
	    // Only change-order runs reach the remote call.
	    if(!StringUtils.isEmpty(ecnBillNo)) {
            entity = "pdm_eco_qc";
	    }else {
	    	return;
	    }
        JSONObject params = new JSONObject();
        params.put("routerIds", routeIdList);
        String routeNumbers = srcRtNumbers;
	    if(StringUtils.isEmpty(routeNumbers)) {
	    	routeNumbers = getRouteNumbers(routeIdList);
	    }
	    if(StringUtils.isEmpty(routeNumbers)) {
	    	routeNumbers = routeIdList.toString();
	    }
        try {
        	DispatchServiceHelper.invokeBizService("qmc", "qcbd", "ManufactureRouteSyncService", "alterProcessEntry", new Object[]{params.toJSONString()});
            addlog("0",entity,"", routeNumbers,ecnBillNo);
        }catch(Exception ex) {
            String msg = String.format(ResManager.loadKDString("质量工艺路线同步失败：%s。", 
            		"RouteAfterAuditSyncDataBusiness_2", "mmc-fmm-business"), 
            		ExceptionUtils.getExceptionStackTraceMessage(ex));
            addlog("1",entity,msg, routeNumbers,ecnBillNo);
        }
	}
	
	/**
	 * 获取工艺路线编码
	 */
	private String getRouteNumbers(List<Long> routeIds) {
	    // Only the number column is queried. The order of the numbers follows the query result,
	    // not the order of routeIds.
	    DynamicObjectCollection coll = QueryServiceHelper.query("pdm_route","number", new QFilter[]{new QFilter("id","in",routeIds)});
	    StringBuilder sb = new StringBuilder();
	    for(DynamicObject route:coll) {
	    	sb.append(route.getString("number")).append(" ");
	    }
	    // Each number is appended with a trailing space, so the last one is trimmed: "R1 R2 "
	    // becomes "R1 R2". An empty result gives "".
	    int size = sb.length();
	    if(size > 0) {
	    	return sb.toString().substring(0, size - 1);
	    }else {
	    	return "";
	    }
	}
	/**
	 * 成本、质量工艺路线同步日志
	 */
	private void addlog(String status,String entity,String msg,String billNos,String ecoBillNo) {
		// Any failure while building or saving the log row is only written to the logger. Logging
		// therefore never throws back into the sync task. Status is "0" after a successful call
		// and "1" from the catch blocks.
		try{
    		ORM orm = ORM.create();
            DynamicObject logObj = orm.newDynamicObject("pdm_costbomsynclog");
            logObj.set("status", status);
            logObj.set("moduler",entity);
            logObj.set("reason", msg);
            logObj.set("number",ecoBillNo);
            logObj.set("billno",billNos);
            logObj.set("creator",getCurrentUserId());
            logObj.set("createtime",new Date());
            SaveServiceHelper.save(new DynamicObject[]{logObj});
		}catch(Exception e) {
			log.error("成本BOM同步失败："+e.getMessage());
			log.error(e);
		}
    }
    
	/**
	 * 获取到当前登录用户id
	 */
	private Long getCurrentUserId() {
		return UserServiceHelper.getCurrentUserId();
	}
}
