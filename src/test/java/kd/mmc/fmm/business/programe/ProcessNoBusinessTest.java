/*
 * Checks that ProcessNoBusiness.proNoRepeatVal reports two rows that share a process number and
 * have overlapping validity periods, and names those rows in its message.
 */
package kd.mmc.fmm.business.programe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class ProcessNoBusinessTest extends StoreTest {

    @Test
    void overlappingPeriodsOfOneProcessNumberAreReportedButTouchingOnesPass() {
        DynamicObject programe = record("fmm_programe", "number", "P1");
        row(programe, "entryentity", "processno", "10", "validate", Date.valueOf("2024-01-01"), "invalidate", Date.valueOf("2024-01-31"));
        // Row 2 shares row 1's period but has its own process number 20, so it is never compared
        // with row 1.
        row(programe, "entryentity", "processno", "20", "validate", Date.valueOf("2024-01-01"), "invalidate", Date.valueOf("2024-01-31"));
        // Row 3 starts on the day row 1 ends. Touching periods like this are not reported.
        row(programe, "entryentity", "processno", "10", "validate", Date.valueOf("2024-01-31"), "invalidate", Date.valueOf("2024-02-28"));
        // Row 4 starts before row 3 ends, so the message names rows 3 and 4 and process number 10.
        row(programe, "entryentity", "processno", "10", "validate", Date.valueOf("2024-02-15"), "invalidate", Date.valueOf("2024-03-15"));
        save(programe);

        String msg = new ProcessNoBusiness().proNoRepeatVal(load("fmm_programe", programe.getPkValue()).getDynamicObjectCollection("entryentity"));

        assertEquals("第“3”行与第“4”行出现重复工序号“10”，请修改。", msg);
    }
}
