/*
 * Checks that the parent process number check on a formula's process rows reports, by their
 * position, each row whose parent number matches no row's process number. A row with an empty
 * parent is not reported.
 */
package kd.mmc.fmm.business.programe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class ProgramProEntryValBusinessTest extends StoreTest {

    @Test
    void parentProcessNumbersThatNoRowHasAreListedBySeq() {
        DynamicObject programe = record("fmm_programe", "number", "P1");
        row(programe, "entryentity", "processno", "10", "parentprocessno", "");
        row(programe, "entryentity", "processno", "20", "parentprocessno", "10");
        // Rows 3 and 4 name parents 40 and 60, which no row has. Row 2 names 10, which row 1 has,
        // so the expected message lists only "3,4".
        row(programe, "entryentity", "processno", "30", "parentprocessno", "40");
        row(programe, "entryentity", "processno", "50", "parentprocessno", "60");
        save(programe);

        String msg = new ProgramProEntryValBusiness().parentProNoVal(load("fmm_programe", programe.getPkValue()).getDynamicObjectCollection("entryentity"));

        assertEquals("第“3,4”行对应的上一级工序号不存在或者非工序行请修改。", msg);
    }
}
