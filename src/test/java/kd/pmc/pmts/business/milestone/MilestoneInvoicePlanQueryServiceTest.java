/*
 * Tests MilestoneInvoicePlanQueryService on a project's demand source entries and invoice plan
 * rows. It checks the source bill ids, the typed sources, the invoice plan entries whose row names
 * the project, and the plan bills that own given entry ids. Each query gives an empty result for a
 * null or zero project id or a null id list.
 */
package kd.pmc.pmts.business.milestone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.milestone.MilestoneInvoicePlanQueryService.DemandSourceInfo;
import testsupport.StoreTest;

class MilestoneInvoicePlanQueryServiceTest extends StoreTest {

    private static DynamicObject invoicePlan(String billno, DynamicObject project, String amount) {
        // Builds and saves an invoice plan with a single row naming the project and the amount.
        DynamicObject plan = record("msbd_invoiceplan", "billno", billno);
        DynamicObject row = plan.getDynamicObjectCollection("invoiceplanentry").addNew();
        row.set("project", project);
        row.set("invoiceamount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return plan;
    }

    @Test
    void demandSourcesAndInvoicePlansOfAProject() {
        DynamicObject project = record("pmpd_project", "number", "P1");
        // The rows are id 101 typed A, id 101 typed B, and id 0 typed A. The id query yields only
        // 101, dropping the zero id and merging the duplicate. The two sources kept are the 101
        // rows in entry order, the first a contract and the second an order.
        for (Object[] source : new Object[][] {{101L, "A"}, {101L, "B"}, {0L, "A"}}) {
            DynamicObject row = project.getDynamicObjectCollection("demandsourceentry").addNew();
            row.set("demandsourcebillid", source[0]);
            row.set("demandsourcetype", source[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject other = save("pmpd_project", "number", "P2");
        DynamicObject plan = invoicePlan("IP1", project, "500");
        invoicePlan("IP2", other, "700");
        MilestoneInvoicePlanQueryService service = new MilestoneInvoicePlanQueryService();

        assertEquals(Collections.singleton(101L), service.queryDemandSourceBillIds((Long)project.getPkValue()));
        List<DemandSourceInfo> sources = service.queryDemandSources((Long)project.getPkValue());
        assertEquals(2, sources.size());
        assertTrue(sources.get(0).isContract() && sources.get(1).isOrder());
        List<DynamicObject> entries = service.queryInvoicePlanEntries((Long)project.getPkValue());
        assertEquals(1, entries.size());
        // Amounts are compared with compareTo so that a different scale of the stored BigDecimal
        // still matches.
        assertEquals(0, new BigDecimal("500").compareTo(entries.get(0).getBigDecimal("invoiceamount")));
        // Id 1 matches no entry and is ignored, so only IP1 comes back, with its billno loaded.
        DynamicObject[] bills = service.queryInvoicePlanBillsByEntryIds(Arrays.asList(entries.get(0).getLong("id"), 1L));
        assertEquals(1, bills.length);
        assertEquals(plan.getPkValue(), bills[0].getPkValue());
        assertEquals("IP1", bills[0].getString("billno"));
    }

    @Test
    void aBillWithRowsOfTwoProjectsGivesOnlyThisProjectsRows() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject other = save("pmpd_project", "number", "P2");
        DynamicObject plan = record("msbd_invoiceplan", "billno", "IP1");
        row(plan, "invoiceplanentry", "project", project, "invoiceamount", new BigDecimal("500"));
        row(plan, "invoiceplanentry", "project", other, "invoiceamount", new BigDecimal("700"));
        save(plan);

        // The plan holds rows for both projects; only P1's row, with 500, is returned and P2's 700
        // row is not.
        List<DynamicObject> entries = new MilestoneInvoicePlanQueryService().queryInvoicePlanEntries((Long)project.getPkValue());

        assertEquals(1, entries.size());
        assertEquals(0, new BigDecimal("500").compareTo(entries.get(0).getBigDecimal("invoiceamount")));
    }

    @Test
    void nullOrZeroGivesEmptyResults() {
        MilestoneInvoicePlanQueryService service = new MilestoneInvoicePlanQueryService();
        // The cases cover a null and a zero project id and a null entry-id list.
        assertTrue(service.queryDemandSourceBillIds(null).isEmpty());
        assertTrue(service.queryDemandSources(0L).isEmpty());
        assertTrue(service.queryInvoicePlanEntries(0L).isEmpty());
        assertEquals(0, service.queryInvoicePlanBillsByEntryIds(null).length);
    }
}
