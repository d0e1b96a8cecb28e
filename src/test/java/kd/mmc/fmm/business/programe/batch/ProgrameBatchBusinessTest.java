/*
 * Checks that the batch-modify business turns the form's from/to fields into one query filter on
 * fmm_programe. The test builds a form record, wraps it in a view with PlainView and PlainModel,
 * and passes it to buildQFilter together with packageNormMap. Each resulting filter is then run as
 * a real query, so the test checks which formula numbers match rather than the filter's text.
 */
package kd.mmc.fmm.business.programe.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.PlainModel;
import kd.bos.standin.PlainView;
import testsupport.StoreTest;

class ProgrameBatchBusinessTest extends StoreTest {

    /**
     * Wraps each record in a new row of a multi-basedata collection under fbasedataid. That is the
     * shape a multi-select field holds. Calling it with no arguments gives an empty collection,
     * which stands for an empty selection.
     */
    private static MulBasedataDynamicObjectCollection chosen(DynamicObject... picked) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        for (DynamicObject one : picked) {
            rows.addNew().set("fbasedataid", one);
        }
        return rows;
    }

    /**
     * Sorts by number, so the returned list has a fixed order and can be compared with an ordered
     * expected list.
     */
    private static List<String> numbers(QFilter filter) {
        return QueryServiceHelper.query("fmm_programe", "number", filter.toArray(), "number").stream()
            .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void rangeFieldsOfTheFormBecomeOneFilter() {
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        // Creates formulas A001 to A005. Each has one component row, and only A003 (i == 2) uses
        // material M2, while the others use M1.
        DynamicObject[] programes = new DynamicObject[5];
        for (int i = 0; i < programes.length; i++) {
            programes[i] = record("fmm_programe", "number", "A00" + (i + 1));
            row(programes[i], "groupentity", "entrymaterial", i == 2 ? m2 : m1);
            save(programes[i]);
        }
        ProgrameBatchBusiness business = new ProgrameBatchBusiness();
        // A single "from" pick (A002) with a "to" of A004 acts as a range covering A002 to A004.
        // The material range has an empty lower end and M1 as the upper end, which drops A003
        // because its component is M2. The expected result is therefore A002 and A004.
        DynamicObject form = record("fmm_programebatchmodify", "programfrom", chosen(programes[1]), "programto", programes[3],
            "entrymaterialfrom", chosen(), "entrymaterialto", m1);
        // With three picks in "from", the result is exactly those three formulas. The "to" value
        // A002 neither adds A002 nor widens the result.
        DynamicObject several = record("fmm_programebatchmodify", "programfrom", chosen(programes[0], programes[2], programes[4]),
            "programto", programes[1]);

        QFilter range = business.buildQFilter(business.packageNormMap(), new PlainView(new PlainModel(form)));
        QFilter in = business.buildQFilter(business.packageNormMap(), new PlainView(new PlainModel(several)));

        assertEquals(Arrays.asList("A002", "A004"), numbers(range));
        assertEquals(Arrays.asList("A001", "A003", "A005"), numbers(in));
        // A form with no range fields filled gives null, not a filter that matches everything.
        assertNull(business.buildQFilter(business.packageNormMap(), new PlainView(new PlainModel(record("fmm_programebatchmodify")))));
    }
}
