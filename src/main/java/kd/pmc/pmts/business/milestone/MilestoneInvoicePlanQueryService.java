/*
 * Reads a project's demand-source entries and the invoice-plan entries that point at it, and
 * resolves invoice-plan bills from entry ids, each through a BusinessDataServiceHelper load that
 * selects only the fields it needs. queryDemandSourceBillIds and queryDemandSources share
 * loadDemandSourceEntries, and both drop rows whose source bill id is 0. The class holds no state
 * beyond a logger and a constant field list, so its methods can be called in any order. Null, zero
 * or empty input gives an empty result rather than null, and a load that throws is logged instead
 * of being rethrown.
 */
package kd.pmc.pmts.business.milestone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 里程碑开票计划查询服务
 *
 * 负责查询开票计划关联的需求来源、条目和明细信息。
 *
 */
public class MilestoneInvoicePlanQueryService {

    private static final Log logger = LogFactory.getLog(MilestoneInvoicePlanQueryService.class);

    /**
     * Entry-level paths under demandsourceentry, so loadSingle fetches only these four columns of
     * the project; the methods below read only the bill id and the type.
     */
    private static final String DEMAND_SOURCE_SELECT_FIELDS = "demandsourceentry.demandsourcebillid,demandsourceentry.demandsourcetype,demandsourceentry.demandbillno,demandsourceentry.demandbillname";

    /**
     * 查询项目关联的需求来源单据ID（合同/销售订单），过滤掉ID为0的无效记录。
     *
     * 通过项目的 demandsourceentry 分录获取需求来源，每个来源对应一个合同或销售订单。
     *
     * @param projectId 项目ID
     * @return 需求来源单据ID集合
     */
    public Set<Long> queryDemandSourceBillIds(Long projectId) {
        // A set collapses duplicate ids: entries with ids 101, 101 and 0 give {101}.
        Set<Long> result = new HashSet<>();
        DynamicObjectCollection entries = loadDemandSourceEntries(projectId);
        // A null collection (null or 0 project id, or no such project) and an empty one both end
        // here with an empty set.
        if (entries == null || entries.isEmpty()) {
            return result;
        }
        for (DynamicObject src : entries) {
            long sourceBillId = src.getLong("demandsourcebillid");
            // 过滤掉无效的需求来源ID（0表示空值）
            if (sourceBillId != 0L) {
                result.add(sourceBillId);
            }
        }
        logger.info("queryDemandSourceBillIds: projectId={}, found {} demand source bill ids", projectId, result.size());
        return result;
    }

    /**
     * 查询项目关联的需求来源详细信息，过滤掉ID为0的无效记录。
     *
     * 除了返回需求来源单据ID外，还包含来源类型（合同=A / 销售订单=B）。
     *
     * @param projectId 项目ID
     * @return 需求来源信息列表（包含 billId 和 sourceType）
     */
    public List<DemandSourceInfo> queryDemandSources(Long projectId) {
        // Unlike the set above, this list keeps entry order and keeps duplicate ids, one
        // DemandSourceInfo per non-zero row.
        List<DemandSourceInfo> result = new ArrayList<>();
        DynamicObjectCollection entries = loadDemandSourceEntries(projectId);
        if (entries == null || entries.isEmpty()) {
            return result;
        }
        for (DynamicObject src : entries) {
            long sourceBillId = src.getLong("demandsourcebillid");
            if (sourceBillId != 0L) {
                String sourceType = src.getString("demandsourcetype");
                // The type is stored exactly as read; if it is neither "A" nor "B", or is null,
                // isContract and isOrder both return false.
                result.add(new DemandSourceInfo(sourceBillId, sourceType));
            }
        }
        logger.info("queryDemandSources: projectId={}, found {} demand sources", projectId, result.size());
        return result;
    }

    /**
     * 加载项目的需求来源分录集合，作为 queryDemandSourceBillIds 和 queryDemandSources 的公共数据源。
     *
     * 从 pmpd_project 项目对象中提取 demandsourceentry 分录，仅选取必要字段。
     *
     * @param projectId 项目ID
     * @return 需求来源分录集合，若项目ID为空或为0、或项目不存在则返回 null
     */
    private DynamicObjectCollection loadDemandSourceEntries(Long projectId) {
        // Returning null here lets both callers treat a missing key the same way as a project that
        // has no sources, without querying.
        if (projectId == null || projectId == 0L) {
            return null;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(
            projectId,
            "pmpd_project",
            DEMAND_SOURCE_SELECT_FIELDS
        );
        if (project == null) {
            return null;
        }
        return project.getDynamicObjectCollection("demandsourceentry");
    }

    /**
     * 按项目ID查询关联的开票计划分录（invoiceplanentry）。
     *
     * 查询条件：invoiceplanentry.project = projectId。
     * 只返回分录级数据（invoicerate、invoiceamount、amountandtax 字段在分录上）。
     *
     * @param projectId 项目ID
     * @return 开票计划分录集合
     */
    public List<DynamicObject> queryInvoicePlanEntries(Long projectId) {
        List<DynamicObject> result = new ArrayList<>();
        if (projectId == null || projectId == 0L) {
            return result;
        }
        String entryPrefix = "invoiceplanentry.";
        // 仅加载单据编号及日期、比例、金额等所需字段
        String selectFields = "billno,"
            + entryPrefix + "invoicedate,"
            + entryPrefix + "invoicerate,"
            + entryPrefix + "invoiceamount,"
            + entryPrefix + "project,"
            + entryPrefix + "amountandtax";
        // Selects the msbd_invoiceplan bills that have an invoiceplanentry row whose project
        // equals projectId.
        QFilter projectFilter = new QFilter(entryPrefix + "project", "=", projectId);
        try {
            DynamicObject[] invoicePlans = BusinessDataServiceHelper.load(
                "msbd_invoiceplan", selectFields, new QFilter[]{projectFilter});
            if (invoicePlans == null || invoicePlans.length == 0) {
                return result;
            }
            // Flattens the entry rows of this project from every matching bill into one list, in the
            // order the bills and their rows come back.
            for (DynamicObject plan : invoicePlans) {
                DynamicObjectCollection entries = plan.getDynamicObjectCollection("invoiceplanentry");
                if (entries != null) {
                    for (DynamicObject entry : entries) {
                        if (entry.getLong("project_id") == projectId) {
                            result.add(entry);
                        }
                    }
                }
            }
            logger.info("queryInvoicePlanEntries: projectId={}, found {} entries", projectId, result.size());
        } catch (Exception e) {
            logger.error("queryInvoicePlanEntries exception, projectId={}", projectId, e);
        }
        return result;
    }

    /**
     * 按分录ID列表查询其所属的开票计划主单据（msbd_invoiceplan）。
     *
     * 查询条件：invoiceplanentry.id in entryIds。
     *
     * @param entryIds 开票计划分录ID列表
     * @return 匹配的开票计划单据数组
     */
    public DynamicObject[] queryInvoicePlanBillsByEntryIds(List<Long> entryIds) {
        // An empty id list returns at once and issues no query.
        if (entryIds == null || entryIds.isEmpty()) {
            return new DynamicObject[0];
        }
        String entryPrefix = "invoiceplanentry.";
        // Unlike queryInvoicePlanEntries, the entry project field is not selected here.
        String selectFields = "billno,"
            + entryPrefix + "invoicedate,"
            + entryPrefix + "invoicerate,"
            + entryPrefix + "invoiceamount,"
            + entryPrefix + "amountandtax";
        // Loads whole bills: a bill appears once even when several of its entry ids are in the
        // list.
        QFilter entryIdFilter = new QFilter(entryPrefix + "id", "in", entryIds);
        try {
            DynamicObject[] invoicePlans = BusinessDataServiceHelper.load(
                "msbd_invoiceplan", selectFields, new QFilter[]{entryIdFilter});
            // Never returns null, so callers can iterate the result directly.
            return invoicePlans != null ? invoicePlans : new DynamicObject[0];
        } catch (Exception e) {
            logger.error("queryInvoicePlanBillsByEntryIds exception", e);
            return new DynamicObject[0];
        }
    }

    /**
     * 需求来源信息内部类，封装需求来源单据ID和来源类型（A=合同，B=销售订单）。
     */
    public static class DemandSourceInfo {
        private final long billId;
        private final String sourceType;

        public DemandSourceInfo(long billId, String sourceType) {
            this.billId = billId;
            this.sourceType = sourceType;
        }

        public long getBillId() {
            return billId;
        }

        public String getSourceType() {
            return sourceType;
        }

        public boolean isContract() {
            return "A".equals(sourceType);
        }

        public boolean isOrder() {
            return "B".equals(sourceType);
        }
    }
}
