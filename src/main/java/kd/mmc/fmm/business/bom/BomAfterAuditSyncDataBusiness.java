/*
 * Pushes manufacturing BOMs to the cost system in the background and records each attempt.
 * syncData starts a task that first waits for the linked ECN bill to reach billstatus C. runSync
 * then checks the organisation's cost-BOM sync switch and calls the remote syncCostBom service
 * with the BOM ids. It writes a pdm_costbomsynclog row with the outcome. BOM numbers and the ECN
 * number are used only for that log row.
 */
package kd.mmc.fmm.business.bom;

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

public class BomAfterAuditSyncDataBusiness {

    private static final Log log = LogFactory.getLog(BomAfterAuditSyncDataBusiness.class);

    /**
     * 提供公共接口，获取orgId、bomId调用同步数据
     */
    public void syncData(Long orgId, List<Long> bomIdList, String ecnBillNo) {
        // An empty number string makes runSync look the numbers up by id later.
        syncData(orgId, bomIdList, ecnBillNo, "");
    }

    /**
     * 提供公共接口，获取orgId、bomId调用同步成本系统数据
     */
    public void syncData(Long orgId, List<Long> bomIdList, String ecnBillNo, String bomNumbers) {
        // Passing 0 as the ECN id skips the audit wait, because checkECNIsAudit treats 0 as
        // already satisfied.
        syncData(orgId, bomIdList, ecnBillNo, bomNumbers, 0L);
    }

    /**
     * 提供公共接口，获取orgId、bomId调用同步成本系统数据
     */
    public void syncData(Long orgId, List<Long> bomIdList, String ecnBillNo, String bomNumbers, Long ecnBillId) {
        // The tag comes from the list's string form, e.g. ids 1 and 2 give
        // "MMC-BomAfterAuditSyncDataBusiness-ids-[1, 2]", so identical id lists produce the same
        // tag.
        String tagId = String.format("MMC-BomAfterAuditSyncDataBusiness-ids-%s", bomIdList);
        ThreadPools.executeOnceIncludeRequestContext(tagId, new Runnable() {
            public void run() {
                boolean isAudit = checkECNIsAudit(ecnBillId);
                int i = 0;
                //等待ECN已审核才进行同步，每3秒检查一次，超过次数后不再等待
                while (!isAudit) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    i++;
                    isAudit = checkECNIsAudit(ecnBillId);
                    if (i > 20) {
                        break;
                    }
                }
                runSync(orgId, bomIdList, ecnBillNo, bomNumbers);
            }
        });
    }

    public boolean checkECNIsAudit(Long ecnBillId) {
        // Null or 0 means there is no ECN to wait for.
        if (ecnBillId == null || ecnBillId.equals(0L)) {
            return true;
        }
        QFilter qf = new QFilter("id", "=", ecnBillId);
        qf.and(new QFilter("billstatus", "=", "C"));
        return QueryServiceHelper.exists("pdm_bom_eco", new QFilter[]{qf});
    }

    private void runSync(Long orgId, List<Long> bomIdList, String ecnBillNo, String srcbomNumbers) {

        // When the organisation's switch is off, nothing is called and no log row is written.
        if (!PDMAPPArgLoadUtil.isSyncCostBom(orgId)) {
            return;
        }

        JSONObject params = new JSONObject();
        params.put("entity", "pdm_mftbom");
        // Only the entity name and the ids go to the remote service; the numbers and ECN values
        // below feed the log alone.
        params.put("bomIds", bomIdList);

        String bomNumbers = srcbomNumbers;
        if (StringUtils.isEmpty(bomNumbers)) {
            bomNumbers = this.getBomNumbers(bomIdList);
        }
        String entity = "pdm_mftbom";
        // A non-empty ECN number tags the log row with pdm_eco instead of pdm_mftbom.
        if (!StringUtils.isEmpty(ecnBillNo)) {
            entity = "pdm_eco";
        }
        if (StringUtils.isEmpty(bomNumbers)) {
            // Last fallback when no numbers were passed or found, e.g. "[1, 2]".
            bomNumbers = bomIdList.toString();
        }
        try {
            DispatchServiceHelper.invokeBizService("macc", "cad", "syncCostBomService", "syncCostBom", new Object[]{params.toJSONString()});
            // Status "0" is logged only when the remote call returns without throwing. Any
            // exception is caught and logged as "1" with its stack trace text.
            this.addlog("0", entity, "", bomNumbers, ecnBillNo);
        } catch (Exception ex) {
            final String msg = String.format(ResManager.loadKDString("成本BOM同步失败：%s。", "BomAfterAuditSyncDataBusiness_1", "mmc-fmm-business", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex));
            this.addlog("1", entity, msg, bomNumbers, ecnBillNo);
        }
    }

    // 获取BOM编号集合
    private String getBomNumbers(List<Long> bomIds) {

        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom", "number",
                new QFilter[]{new QFilter("id", "in", bomIds)});
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bom : coll) {
            sb.append(bom.getString("number")).append(" ");
        }
        int size = sb.length();
        if (size > 0) {
            // Drops the trailing separator, e.g. "B1 B2 " (6 chars) becomes "B1 B2".
            return sb.toString().substring(0, size - 1);
        }
        return "";
    }

    private void addlog(String status, String entity, String msg, String billNos, String ecoBillNo) {

        // Failures while saving the log row go only to the application log and never reach the
        // caller.
        try {
            ORM orm = ORM.create();
            DynamicObject logObj = orm.newDynamicObject("pdm_costbomsynclog");
            logObj.set("status", status);
            logObj.set("moduler", entity);
            logObj.set("reason", msg);
            logObj.set("number", ecoBillNo);
            logObj.set("billno", billNos);

            logObj.set("creator", this.getCurrentUserId());
            logObj.set("createtime", new Date());

            SaveServiceHelper.save(new DynamicObject[]{logObj});
        } catch (Exception ex) {
            log.error("成本BOM同步失败：" + ex.getMessage());
            log.error(ex);
        }
    }

    private Long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}
