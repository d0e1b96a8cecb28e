/*
 * Drives ProgrameBatchValidatorBusiness.validator on saved formulas and checks the message text it
 * returns. A shared builder makes a formula with one process row and one component whose dates
 * fall outside that process's window. Each test then adds to this formula or changes it to trigger
 * other checks. When a duplicate process number is found, it is the only message returned. The
 * data test collects several messages into one string and checks each part separately.
 */
package kd.mmc.fmm.business.programe.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class ProgrameBatchValidatorBusinessTest extends StoreTest {

    /** A formula of status B whose one component (M1, 5/1) lies outside its process's January window. */
    private static DynamicObject programe(DynamicObject org) {
        DynamicObject programe = record("fmm_programe", "number", "F1", "status", "B", "createorg", org, "prorate", BigDecimal.ONE);
        // Process 10 is valid from January 1 to January 31.
        row(programe, "entryentity", "processno", 10, "validate", Date.valueOf("2024-01-01"), "invalidate", Date.valueOf("2024-01-31"));
        // The formula is saved before the component is added so that the process row has a primary
        // key. The component refers to that key through proentryid.
        save(programe);
        // The component is valid from January 5 to February 5, which runs past the process's end
        // date of January 31.
        row(programe, "groupentity", "prodtype", "D", "entrymaterial", save("bd_material", "number", "M1"), "entryqtynumerator", new BigDecimal(5),
            "proentryid", String.valueOf(programe.getDynamicObjectCollection("entryentity").get(0).getPkValue()),
            "entryvaliddate", Date.valueOf("2024-01-05"), "entryinvaliddate", Date.valueOf("2024-02-05"));
        return programe;
    }

    /**
     * The limit of -1 keeps trailing empty strings, so a match at the very end is still counted.
     * For example, "ab" split on "b" gives ["a", ""], which counts as 1.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    void aDuplicateProcessStopsTheCheckAtOnce() {
        DynamicObject programe = programe(save("bos_org", "number", "O1"));
        // A second row with process number 10 duplicates row 1. The exact equality below shows
        // that only the duplicate message is returned and the date window check is not reported.
        row(programe, "entryentity", "processno", 10, "validate", Date.valueOf("2024-01-15"), "invalidate", Date.valueOf("2024-02-15"));

        String msg = ProgrameBatchValidatorBusiness.validator(load("fmm_programe", save(programe).getPkValue()));

        assertEquals("第“1”行与第“2”行出现重复工序号“10”，请修改。", msg);
    }

    @Test
    void aSubmittedFormulaKeepsComponentsInsideTheirProcessWindow() {
        DynamicObject programe = programe(save("bos_org", "number", "O1"));

        // With status B and no other problems, the only message is about component row 1's dates
        // falling outside process row 1's window.
        String msg = ProgrameBatchValidatorBusiness.validator(load("fmm_programe", save(programe).getPkValue()));

        assertEquals("“工序投料及产出分录”第1行，“生/失效时间”不在分配的“工序分录”第1行的“生/失效时间”范围内，请调整。", msg);
    }

    @Test
    void dataChecksCoverRatesAuxiliaryPropertiesGroupsStagesAndWarehouses() {
        DynamicObject org = save("bos_org", "number", "O1");
        // This config for the org turns on the rate check, so the output rate of 0 set below must
        // be reported.
        save("fmm_proparamsconfig", "createorg", org, "israte", true);
        // The product uses auxiliary properties and has a required one, while the formula sets
        // none, which gives the empty auxiliary property message.
        DynamicObject product = record("bd_material", "number", "P", "isuseauxpty", true);
        row(product, "auxptyentry", "ismustinput", true);
        DynamicObject set = save("bd_warehouse", "number", "W1", "isopenlocation", true);
        DynamicObject unset = save("bd_warehouse", "number", "W2");
        // Only W1 has a warehouse setup under the org. Component row 2 uses W2 and is reported.
        save("im_warehousesetup", "org", org, "warehouse", set, "initstatus", "B", "startstatus", "B", "enable", true);
        DynamicObject programe = programe(org);
        programe.set("status", "A");
        programe.set("prorate", BigDecimal.ZERO);
        programe.set("material", save(product));
        DynamicObject m2 = save("bd_material", "number", "M2");
        row(programe, "groupentity", "prodtype", "D", "entrymaterial", m2, "entrysupplyorg", org, "entrywarehouse", unset,
            "entryqtynumerator", BigDecimal.ONE);
        // Component row 3 uses W1, which has locations turned on, together with a location L9 that
        // is not among W1's locations.
        row(programe, "groupentity", "prodtype", "D", "entrymaterial", m2, "entrysupplyorg", org, "entrywarehouse", set,
            "entrylocation", save("bd_location", "number", "L9"), "entryqtynumerator", BigDecimal.ONE);
        // Rows 4 and 5 share group g1 but have denominators 1 and 2, which gives the inconsistent
        // denominator message for g1.
        DynamicObject source = row(programe, "groupentity", "prodtype", "D", "entrymaterial", m2, "groupid", "g1", "entryqtytype", "C",
            "entryqtynumerator", new BigDecimal(4), "assignnumerator", new BigDecimal(4), "entryqtydenominator", BigDecimal.ONE);
        row(source, "stageentity", "batchstartqty", BigDecimal.ZERO, "batchendqty", BigDecimal.TEN);
        row(source, "stageentity", "batchstartqty", BigDecimal.TEN, "batchendqty", new BigDecimal(20));
        DynamicObject assigned = row(programe, "groupentity", "prodtype", "D", "entrymaterial", m2, "groupid", "g1", "entryqtytype", "C",
            "entryprono", 10, "entryqtynumerator", new BigDecimal(4), "entryqtydenominator", new BigDecimal(2));
        // This stage on row 5 has an assigned numerator but an empty source stage id, so it is
        // reported as an assigned stage without a source. The count below requires that message to
        // appear exactly once.
        row(assigned, "stageentity", "batchstartqty", BigDecimal.ZERO, "batchendqty", BigDecimal.TEN, "stagesourceid", "",
            "assignedstagenumerator", BigDecimal.ONE);

        String msg = ProgrameBatchValidatorBusiness.validator(load("fmm_programe", save(programe).getPkValue()));

        assertTrue(msg.contains("产出比例的值必须大于0。"), msg);
        assertTrue(msg.contains("辅助属性为空，请填写辅助属性。"), msg);
        assertTrue(msg.contains("物料信息第2行：“默认发料仓库”未在“供货组织”下维护可用的“仓库设置”，请修改。"), msg);
        assertTrue(msg.contains("物料信息第3行：“默认发料仓位”不是“默认发料仓库”下可用的仓位，请修改。"), msg);
        assertTrue(msg.contains("分配组“g1”下的“标准用量：分母”不一致，请修改。"), msg);
        assertEquals(1, count(msg, "物料信息第5行，阶梯信息第1行：数据有误，该行是分配出来的阶梯，但“来源阶梯ID”为空。"), msg);
    }
}
