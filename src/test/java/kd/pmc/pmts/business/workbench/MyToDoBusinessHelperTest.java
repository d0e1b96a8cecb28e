/*
 * Checks that MyToDoBusinessHelper maps each to-do item key to an entity name (getQueryName) and
 * to filters (getQFilterList) that select only the current user's rows in the right state.
 * numbers() runs that query and collects the number field. The store is filled with one matching
 * row per key plus decoys: another user's row, a row bound to a version, a draft and rows in other
 * states. Each key must return exactly its one row, and an unknown key gives an empty name and no
 * filters.
 */
package kd.pmc.pmts.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import testsupport.StoreTest;

class MyToDoBusinessHelperTest extends StoreTest {

    private static List<String> numbers(String itemKey) {
        List<QFilter> filters = MyToDoBusinessHelper.getQFilterList(itemKey);
        List<String> numbers = new ArrayList<>();
        // Only the number column is read, and the list keeps the order of the query result.
        for (DynamicObject row : QueryServiceHelper.query(MyToDoBusinessHelper.getQueryName(itemKey), "number",
            filters.toArray(new QFilter[0]))) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    @Test
    void eachItemSelectsTheCurrentUsersRowsOfItsEntity() {
        DynamicObject me = save("bos_user", "number", "ME");
        DynamicObject other = save("bos_user", "number", "OTHER");
        // The current user is ME from here on. Every filter built later in numbers() is expected
        // to match ME's rows only.
        RequestContext.get().setCurrUserId((Long)me.getPkValue());
        save("pmts_mytask", "number", "RUNNING", "executestatus", "2", "responspersonsys", me, "status", "C");
        save("pmts_mytask", "number", "DONE", "executestatus", "4", "responspersonsys", me, "status", "C");
        save("pmts_mytask", "number", "NOT-MINE", "executestatus", "2", "responspersonsys", other, "status", "C");
        // This row matches RUNNING on every field except version, and it is still excluded from
        // task_in_progress.
        save("pmts_mytask", "number", "VERSION", "executestatus", "2", "responspersonsys", me, "status", "C",
            "version", save("mpdm_gantt_version_task", "number", "V1"));
        save("pmts_mytask", "number", "SAVED", "executestatus", "2", "responspersonsys", me, "status", "A");
        save("pmps_bismanage", "number", "OPEN", "businessmid", me, "selfstatus", "1", "billstatus", "C");
        save("pmps_bismanage", "number", "DRAFT", "businessmid", me, "selfstatus", "1", "billstatus", "A");
        save("pmps_bismanage", "number", "WON", "businessmid", me, "selfstatus", "7", "billstatus", "C");
        // Clues reach the user only through this manager row, whose managernumber holds ME's
        // primary key.
        DynamicObject manager = save("pmps_cluemanager", "managernumber", me.getPkValue());
        save("pmps_clueget", "number", "NEW-CLUE", "cluemanager", manager, "cluestatus", "2", "billstatus", "B");
        save("pmps_clueget", "number", "SENT-CLUE", "cluemanager", manager, "cluestatus", "3", "billstatus", "C");
        save("pmts_wbs", "number", "W1", "responspersonsys", me);

        assertEquals("[RUNNING]", numbers("task_in_progress").toString());
        assertEquals("[DONE]", numbers("task_completed").toString());
        // OPEN and DRAFT differ only in billstatus, C against A. WON has selfstatus "7" and
        // appears under neither key.
        assertEquals("[OPEN]", numbers("opportunity_pending_proce").toString());
        assertEquals("[DRAFT]", numbers("opportunity_pending_revie").toString());
        assertEquals("[NEW-CLUE]", numbers("clue_pending_allocation").toString());
        assertEquals("[SENT-CLUE]", numbers("clue_pending_confirmation").toString());
        // Only the WBS entity is queried for my_wbs, so the task rows with the same responsible
        // person do not show up here.
        assertEquals("[W1]", numbers("my_wbs").toString());
        assertEquals("", MyToDoBusinessHelper.getQueryName("unknown"));
        assertTrue(MyToDoBusinessHelper.getQFilterList("unknown").isEmpty());
    }
}
