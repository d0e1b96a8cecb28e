/*
 * Drives ProductFormulaTreeQueryEngine.execute over product formulas (fmm_programe) and checks the
 * expanded tree for quantity 10 in org O1. The helpers build a formula with process entries
 * (entryentity) that carry resource rows, plus component rows (groupentity) tied to a process by
 * proentryid. All of these are valid from a day ago until a day ahead. quantities() flattens each
 * result row into its path followed by its quantity columns. The tests cover multi-level expansion
 * with process and resource quantities, cycle detection, the choice among formula versions with
 * co-product ratios, and a material listed both as a normal entry and as a co-product.
 */
package kd.mmc.fmm.business.programe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import testsupport.StoreTest;

class ProductFormulaTreeQueryEngineTest extends StoreTest {
    /**
     * Milliseconds in one day, used to set validity windows one day on either side of the current
     * time.
     */
    private static final long DAY = 86400000L;
    private DynamicObject org;

    @BeforeEach
    void seed() {
        // A fresh org is saved before each test, and every formula and query uses it.
        org = save("bos_org", "number", "O1");
    }

    private DynamicObject formula(String number, DynamicObject material) {
        return record("fmm_programe", "number", number, "material", material, "createorg", org, "enable", "1",
            "status", "C", "auditdate", new Date());
    }

    /** A process entry with an id of its own, valid around now, with resource rows (resource, basicqty). */
    private long process(DynamicObject formula, Object... resources) {
        // The id is generated here so that component rows can refer to the process through
        // proentryid before the formula is saved.
        long id = ID.genLongId();
        DynamicObject process = row(formula, "entryentity", "id", id, "validate", new Date(System.currentTimeMillis() - DAY),
            "invalidate", new Date(System.currentTimeMillis() + DAY), "probaseqty", new BigDecimal(3));
        // resources alternates resource and basicqty, so it must have an even length. An empty
        // array gives a process with no resource rows.
        for (int i = 0; i < resources.length; i += 2) {
            row(process, "activeentity", "resouce", resources[i], "basicqty", resources[i + 1]);
        }
        return id;
    }

    private DynamicObject entry(DynamicObject formula, long processId, DynamicObject material, String prodtype, int numerator,
        int denominator) {
        return row(formula, "groupentity", "proentryid", processId, "entrymaterial", material, "prodtype", prodtype,
            "qtynumerator", new BigDecimal(numerator), "qtydenominator", new BigDecimal(denominator),
            "entryvaliddate", new Date(System.currentTimeMillis() - DAY), "entryinvaliddate", new Date(System.currentTimeMillis() + DAY));
    }

    private DataSet execute(DynamicObject material, boolean onlyQueryMaterial) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", org.getPkValue());
        params.put("materialId", material.getPkValue());
        // The queried quantity is 10, which scales every standard quantity the tests expect.
        params.put("qty", 10);
        params.put("onlyQueryMaterial", onlyQueryMaterial);
        return new ProductFormulaTreeQueryEngine().execute(new TreeQueryContext("t", params));
    }

    /** Each row as path/processentryid/unitqty/standardqty/processunitqty/processstandardqty/resourceunitqty/resourcestandardqty. */
    private List<String> quantities(DataSet result) {
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            StringBuilder text = new StringBuilder(row.getString("longnumber"));
            for (String field : new String[] {"processentryid", "unitqty", "standardqty", "processunitqty", "processstandardqty",
                "resourceunitqty", "resourcestandardqty"}) {
                Object value = row.get(field);
                // BigDecimals lose their trailing zeros, so a stored 3.0000 compares as "3".
                text.append('/').append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    void aFormulaExpandsLevelByLevelWithProcessAndResourceQuantitiesAndACycleIsRejected() {
        DynamicObject a = save("bd_material", "number", "A");
        DynamicObject b = save("bd_material", "number", "B");
        DynamicObject r1 = save("bd_resource", "number", "R1");
        DynamicObject f1 = formula("F1", a);
        long e1 = process(f1, r1, new BigDecimal(2));
        long e3 = process(f1, r1, new BigDecimal(5));
        DynamicObject g1 = entry(f1, e1, b, null, 2, 1);
        DynamicObject g2 = entry(f1, e3, save("bd_material", "number", "C"), "A", 1, 1);
        save(f1);
        DynamicObject f2 = formula("F2", b);
        long e2 = process(f2, r1, BigDecimal.ONE);
        DynamicObject d = save("bd_material", "number", "D");
        DynamicObject g3 = entry(f2, e2, d, null, 1, 4);
        save(f2);

        // Top-level rows have unit quantity 1 and standard quantity 10. Process quantities are 3
        // and 30, multiplied by the process base quantity of 3. Resource quantities multiply again
        // by basicqty: 2 gives 6 and 60, and 5 gives 15 and 150. Under B, the D row at 1/4 gives
        // 0.25 and 2.5, then 0.75 and 7.5 for its process and, with basicqty 1, the same for its
        // resource. Paths join entry ids with "_".
        assertEquals(Arrays.asList(g1.getPkValue() + "/" + e1 + "/1/10/3/30/6/60", g2.getPkValue() + "/" + e3 + "/1/10/3/30/15/150",
            g1.getPkValue() + "_" + g3.getPkValue() + "/" + e2 + "/0.25/2.5/0.75/7.5/0.75/7.5"), quantities(execute(a, false)));

        DynamicObject backToA = formula("F3", d);
        // F3 makes D, which is reached under A through B, list A as a component. This closes the
        // loop A, B, D, A.
        entry(backToA, process(backToA), a, null, 1, 1);
        save(backToA);
        // The cycle fails the whole query with a KDBizException even when only materials are
        // requested.
        KDBizException cycle = assertThrows(KDBizException.class, () -> execute(a, true));
        assertEquals("Cyclic nesting found in F1", cycle.getMessage());
    }

    @Test
    void withRatiosAndVersionsTheNearestVersionWinsAndItsNumeratorsFollowTheRatios() {
        // The org config turns on both ratio and version handling for this test.
        save("fmm_proparamsconfig", "createorg", org, "israte", true, "isversion", true);
        DynamicObject a = save("bd_material", "number", "A");
        // The version effective 2 days ago is nearer than the one effective 10 days ago, so F1,
        // which is linked to it, is used and F2's component E never appears.
        DynamicObject near = version(a, 2);
        DynamicObject older = formula("F1", a);
        older.set("version", near);
        older.set("prorate", new BigDecimal("0.6"));
        older.set("auditdate", new Date(System.currentTimeMillis() - DAY));
        long e1 = process(older);
        entry(older, e1, save("bd_material", "number", "B"), null, 2, 1);
        entry(older, e1, save("bd_material", "number", "C"), "A", 1, 1).set("assignentryprorate", new BigDecimal("0.3"));
        save(older);
        DynamicObject later = formula("F2", a);
        later.set("version", version(a, 10));
        entry(later, process(later), save("bd_material", "number", "E"), null, 1, 1);
        save(later);

        List<String> rows = new ArrayList<>();
        for (Row row : execute(a, true)) {
            rows.add(row.getString("number") + "/" + row.getBigDecimal("qtynumerator").stripTrailingZeros().toPlainString());
        }

        // Only F1's two components come back, with numerators 3 for B and 0.5 for C instead of the
        // stored 2 and 1, under prorate 0.6 and C's assignentryprorate 0.3.
        assertEquals(Arrays.asList("F1/3", "F1/0.5"), rows);
    }

    /** A product formula version of the material, effective the given number of days ago. */
    private DynamicObject version(DynamicObject material, int daysAgo) {
        return save("bd_programeversion", "material", material, "type", "C", "enable", "1", "status", "C",
            "effectdate", new Date(System.currentTimeMillis() - daysAgo * DAY), "invaliddate", new Date(System.currentTimeMillis() + DAY));
    }

    @Test
    void aMaterialAlsoListedAsCoProductIsExpandedOnlyUnderItsNormalEntry() {
        DynamicObject a = save("bd_material", "number", "A");
        DynamicObject b = save("bd_material", "number", "B");
        DynamicObject f1 = formula("F1", a);
        long e1 = process(f1);
        DynamicObject g1 = entry(f1, e1, b, null, 1, 1);
        // B appears twice under the same process, once as a normal entry and once as co-product
        // type A.
        DynamicObject g2 = entry(f1, e1, b, "A", 1, 1);
        save(f1);
        DynamicObject f2 = formula("F2", b);
        DynamicObject g3 = entry(f2, process(f2), save("bd_material", "number", "D"), null, 1, 1);
        save(f2);

        List<String> paths = new ArrayList<>();
        for (Row row : execute(a, true)) {
            paths.add(row.getString("longnumber"));
        }

        // Both of B's rows are listed, but F2's child D is expanded only under the normal row g1.
        assertEquals(Arrays.asList(g1.getPkValue() + "", g2.getPkValue() + "", g1.getPkValue() + "_" + g3.getPkValue()), paths);
    }
}
