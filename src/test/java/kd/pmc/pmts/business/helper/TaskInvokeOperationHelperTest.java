/*
 * Checks TaskInvokeOperationHelper, which runs list operations and opens dialogs on behalf of a
 * list page plug-in. page builds a ListView with the pmts app id and registers the given plug-ins
 * on it. rows reloads the selected records the way the list hands them over, and view gets the
 * page back so the tests can read what it recorded: invoked and executed operations, shown forms
 * and notifications. The tests cover deleting released and unreleased rows, status operations on
 * version copies, the task dialogs, the resource check, the schedule job and validation messages.
 */
package kd.pmc.pmts.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import testsupport.StoreTest;

public class TaskInvokeOperationHelperTest extends StoreTest {

    /**
     * Empty plug-ins told apart only by class: the schedule-job tests check whether the progress
     * form's close callback names WorkTaskListPlugin.
     */
    static class TaskListPlugin extends AbstractFormPlugin {
    }

    static class WorkTaskListPlugin extends AbstractFormPlugin {
    }

    /** A list page of the entity with the plug-ins registered on it; the first one is returned. */
    static AbstractFormPlugin page(String entity, AbstractFormPlugin... plugins) {
        // plugins must not be empty, since the first is returned, and each one is bound to the
        // view before it is registered.
        ListView view = new ListView(entity);
        view.getFormShowParameter().setAppId("pmts");
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
            view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        }
        return plugins[0];
    }

    /** The records as the list hands them over: loaded from the store. */
    static DynamicObjectCollection rows(DynamicObject... records) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : records) {
            // Each record is reloaded by entity name and pk, so the helper sees the stored state
            // rather than the caller's instance.
            rows.add(load(record.getDataEntityType().getName(), record.getPkValue()));
        }
        return rows;
    }

    static ListView view(AbstractFormPlugin plugin) {
        return (ListView) plugin.getView();
    }

    @Test
    void releasedRowsAreOnlyMarkedDeletedAndTheOrderPageIsRefreshed() {
        DynamicObject releasedWbs = save("pmts_wbs", "number", "W1", "name", "W1", "status", "C", "releasestatus", "1");
        DynamicObject wbs = save("pmts_wbs", "number", "W2", "name", "W2", "status", "A");
        DynamicObject copy = save("pmts_task", "number", "T1&V1", "status", "C");
        DynamicObject releasedTask = save("pmts_task", "number", "T1", "status", "C", "releasetask", copy);
        DynamicObject task = save("pmts_task", "number", "T2", "status", "A");
        ListView orders = new ListView("pmts_task");
        AbstractFormPlugin plugin = page("pmts_wbs", new TaskListPlugin());
        // The order list page is reached through this cache entry, and the test expects it to be
        // refreshed once per helper call.
        plugin.getPageCache().put("orderPageId", orders.getPageId());

        OperationResult wbsResult = TaskInvokeOperationHelper.deleteWbsColl("delete", "pmts_wbs", plugin, rows(releasedWbs, wbs));
        OperationResult taskResult = TaskInvokeOperationHelper.InvokeOperation("delete", "pmts_task", plugin, rows(releasedTask, task));

        // Only the unreleased rows are deleted. The released WBS (releasestatus "1") and the task
        // with a releasetask copy stay in the store with deletestatus "B".
        assertEquals(Collections.singletonList(wbs.getPkValue()), wbsResult.getSuccessPkIds());
        assertEquals(Collections.singletonList(task.getPkValue()), taskResult.getSuccessPkIds());
        assertEquals("B", load("pmts_wbs", releasedWbs.getPkValue()).getString("deletestatus"));
        assertEquals("B", load("pmts_task", releasedTask.getPkValue()).getString("deletestatus"));
        assertNull(load("pmts_wbs", wbs.getPkValue()));
        assertNull(load("pmts_task", task.getPkValue()));
        // Each call also runs one refresh on the plug-in's own page.
        assertEquals(Arrays.asList("refresh", "refresh"), view(plugin).getInvokedOperations());
        assertEquals(2, orders.getRefreshed());
    }

    @Test
    void statusOperationsRunOnTheInitRecordsEachRowWithItsOwnKey() {
        DynamicObject t1 = save("pmts_task", "number", "T1", "name", "T1", "status", "C");
        DynamicObject t2 = save("pmts_task", "number", "T2", "name", "T2", "status", "C");
        // copy1 and copy2 point back to T1 and T2 through initid.
        DynamicObject copy1 = save("pmts_task", "number", "T1&V1", "status", "C", "initid", t1.getPkValue());
        DynamicObject copy2 = save("pmts_task", "number", "T2&V1", "status", "C", "initid", t2.getPkValue());
        DynamicObject t3 = save("pmts_task", "number", "T3", "name", "T3", "status", "C");
        AbstractFormPlugin plugin = page("pmts_task", new TaskListPlugin());

        // Release is asked for on the two copies and T3, but it succeeds on T1, T2 and T3 because
        // each copy is replaced by its init record. The executed operation gets one selected row
        // per record, with row keys 0, 1 and 2.
        OperationResult result = TaskInvokeOperationHelper.InvokeOperation("release", "pmts_task", plugin, rows(copy1, copy2, t3));
        // Stopping also opens the stop-reason form, which receives the operation result and
        // returns through the "StopReason" callback.
        TaskInvokeOperationHelper.InvokeOperation("stoptask", "pmts_task", plugin, rows(t3));

        List<ListSelectedRow> selected = view(plugin).getExecuted().get(0).getListSelectedData();
        assertEquals(Arrays.asList(t1.getPkValue(), t2.getPkValue(), t3.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList(0, 1, 2), selected.stream().map(ListSelectedRow::getRowKey).collect(Collectors.toList()));
        assertEquals(Arrays.asList("任务发布成功。", "任务终止成功。"), view(plugin).getSuccessNotifications());
        FormShowParameter stop = view(plugin).getShownForms().get(0);
        assertEquals("pmts_task_stop", stop.getFormId());
        assertEquals(Collections.singletonList(t3.getPkValue()), ((OperationResult) stop.getCustomParam("opresult")).getSuccessPkIds());
        assertEquals("StopReason", stop.getCloseCallBack().getActionId());
    }

    @Test
    void theTaskDialogsOpenWithTheirParameters() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject task = save("pmts_task", "number", "T1", "name", "T1", "projectnum", project, "islcb", true);
        DynamicObject wbs = save("pmts_wbs", "number", "W1", "name", "W1");
        AbstractFormPlugin plugin = page("pmts_task", new TaskListPlugin());
        Map<String, Object> para = new HashMap<>();
        para.put("scheduletype", "3");

        TaskInvokeOperationHelper.InvokeCopyOperation(plugin, rows(task));
        TaskInvokeOperationHelper.InvokeFastdefinedCopyOperation(plugin, load("pmts_wbs", wbs.getPkValue()), new HashMap<>());
        // With scheduletype "3", the quick-add form for a task opens with the milestone caption;
        // for a WBS record it opens as "WBS".
        TaskInvokeOperationHelper.InvokeFastdefinedCopyOperation(plugin, load("pmts_task", task.getPkValue()), para);
        // The delete confirmation receives two data entries, with tasktype "C" and then "B".
        TaskInvokeOperationHelper.InvokeDeleteOperation(plugin, rows(task), rows(wbs));
        TaskInvokeOperationHelper.InvokePositionEdit(plugin, rows(task));
        TaskInvokeOperationHelper.InvokeDocumentEdit(plugin, rows(task));
        TaskInvokeOperationHelper.InvokeHsRsAllocation(plugin, rows(task));
        new TaskInvokeOperationHelper().InvokeTaskPreTaskView(plugin, Collections.singleton((Long) project.getPkValue()));

        List<FormShowParameter> shown = view(plugin).getShownForms();
        assertEquals(Arrays.asList("pmts_task", "pmts_wbs_insert", "pmts_task_insert", "pmts_deleteconfirm", "pmts_resetrelation",
            "pmts_task_document", "pmts_task_rsallocation", "pmts_task_pre_task_gantt"),
            shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        BaseShowParameter copy = (BaseShowParameter) shown.get(0);
        assertEquals(task.getPkValue(), copy.getPkId());
        assertEquals(OperationStatus.ADDNEW, copy.getStatus());
        assertEquals(Boolean.TRUE, copy.getCustomParam("iscopy"));
        assertEquals("WBS", shown.get(1).getCaption());
        assertEquals("里程碑", shown.get(2).getCaption());
        List<?> data = (List<?>) shown.get(3).getCustomParam("data");
        assertEquals(Arrays.asList("C", "B"), data.stream().map(m -> ((Map<?, ?>) m).get("tasktype")).collect(Collectors.toList()));
        assertEquals(task.getPkValue(), shown.get(4).getCustomParam("taskId"));
        // The document form gets the project id as a string, while the resource allocation form
        // below gets it as the pk value.
        assertEquals(project.getString("id"), shown.get(5).getCustomParam("projectid"));
        assertEquals(task.getString("id"), shown.get(6).getCustomParam("curtaskid"));
        assertEquals(project.getPkValue(), shown.get(6).getCustomParam("projectid"));
        assertEquals("Rsallocation", shown.get(6).getCloseCallBack().getActionId());
        assertEquals("pmts_task_pre_task_pc", ((ListShowParameter) shown.get(7)).getBillFormId());
        assertEquals(Collections.singleton(project.getPkValue()), shown.get(7).getCustomParam("projectids"));
    }

    @Test
    void theResourceCheckPassesOnlyWhenEveryResourceRowHasItsData() {
        DynamicObject user = save("bos_user", "number", "U1");
        DynamicObject complete = record("pmts_task", "number", "T1");
        row(complete, "hmresourcesentity", "hstype", "A", "hsusersys", user, "demandperson", 1,
            "demandbegdate", SimpleTaskCaculateHelperTest.jan(6), "demandendate", SimpleTaskCaculateHelperTest.jan(7));
        DynamicObject lacking = record("pmts_task", "number", "T2");
        row(lacking, "equipmententry", "equipmentnum", save("bd_equipment", "number", "E1"), "demandqty", 1);
        AbstractFormPlugin plugin = page("pmts_task", new TaskListPlugin());

        // The first check sees a task whose only row has its user, count and dates, and it shows
        // the success message.
        TaskInvokeOperationHelper.InvokeHsRssourceCheck(plugin, rows(save(complete)));
        // The second check also includes T2, whose equipment row has no demand dates. Instead of a
        // message, the check form opens with the ids of all checked tasks, the complete one
        // included.
        TaskInvokeOperationHelper.InvokeHsRssourceCheck(plugin, rows(complete, save(lacking)));

        assertEquals(Collections.singletonList("资源检查通过。"), view(plugin).getSuccessNotifications());
        FormShowParameter check = view(plugin).getShownForms().get(0);
        assertEquals("pmts_resourcecheck", check.getFormId());
        assertEquals(new HashSet<>(Arrays.asList(complete.getPkValue(), lacking.getPkValue())), check.getCustomParam("taskids"));
    }

    /** An audited default scheme of the org and a Gantt page filtered on the project (and plan type 9). */
    static AbstractFormPlugin schedulePage(DynamicObject project, boolean byType, boolean byWbs, AbstractFormPlugin... plugins) {
        DynamicObject org = save("bos_org", "number", "O1");
        // A default, audited ("C") and enabled scheme of the org; byType and byWbs set its
        // isbytype and isbywbs flags.
        save("pmts_taskscheme", "createorg", org, "isdefault", "1", "status", "C", "enable", "1", "isbytype", byType, "isbywbs", byWbs);
        AbstractFormPlugin plugin = page("pmts_task", plugins);
        // verifyOrg names the org whose scheme is looked up. The filter stored under the page id
        // supplies the project and plan type 9 that reach the progress form.
        plugin.getPageCache().put("verifyOrg", org.getString("id"));
        GanttBigObjectCache.put(plugin.getView().getPageId(), "filterStr",
            "{\"projectnum.id\":{\"value\":" + project.getPkValue() + "},\"plantype.id\":{\"value\":9}}");
        return plugin;
    }

    @Test
    void theScheduleJobOpensTheProgressFormForTheSelectedWbsAndItsSubtree() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject w1 = save("pmts_wbs", "number", "W1", "projectnum", project);
        DynamicObject w2 = save("pmts_wbs", "number", "W2", "projectnum", project, "parent", w1);
        DynamicObject w3 = save("pmts_wbs", "number", "W3", "projectnum", project, "parent", w2);
        save("pmts_wbs", "number", "W4", "projectnum", project);
        AbstractFormPlugin plugin = schedulePage(project, true, true, new TaskListPlugin(), new WorkTaskListPlugin());

        // Selecting W1 brings in its whole subtree, W2 and W3, but not the separate root W4.
        TaskInvokeOperationHelper.invokeNewTaskSchedule(plugin, rows(w1));

        FormShowParameter progress = view(plugin).getShownForms().get(0);
        assertEquals("pmts_taskprogress", progress.getFormId());
        assertEquals(project.getPkValue(), progress.getCustomParam("projectid"));
        assertEquals(9L, progress.getCustomParam("plantype"));
        assertEquals(new HashSet<>(Arrays.asList(w1.getPkValue(), w2.getPkValue(), w3.getPkValue())), progress.getCustomParam("wbsSet"));
        JSONObject jobInfo = JSON.parseObject((String) progress.getCustomParam("pmts_clientjobinfo"));
        // The job info names the click plug-in and, as close callback class, the registered
        // WorkTaskListPlugin.
        assertEquals("kd.pmc.pmts.formplugin.base.TaskScheduleClickPlugin", jobInfo.getString("clickClassName"));
        assertEquals(WorkTaskListPlugin.class.getName(), jobInfo.getJSONObject("closeCallBack").getString("className"));
        assertEquals("taskcloseback", progress.getCloseCallBack().getActionId());
    }

    @Test
    void theScheduleJobStopsOnAFailedCheckAndOpensWithoutATaskListPlugin() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject w1 = save("pmts_wbs", "number", "W1", "projectnum", project);
        DynamicObject w2 = save("pmts_wbs", "number", "W2", "projectnum", project);
        AbstractFormPlugin plugin = schedulePage(project, false, true, new TaskListPlugin());

        // Two selected nodes fail the one-node check. W1 alone opens the form with just W1, since
        // W2 is not under it here.
        TaskInvokeOperationHelper.invokeNewTaskSchedule(plugin, rows(w1, w2));
        TaskInvokeOperationHelper.invokeNewTaskSchedule(plugin, rows(w1));
        // With verifyOrg set to "1", the lookup of a default scheme fails with the second expected
        // message.
        plugin.getPageCache().put("verifyOrg", "1");
        TaskInvokeOperationHelper.invokeNewTaskSchedule(plugin, rows(w1));

        assertEquals(Arrays.asList("只能选择一个WBS节点来计算关键路径。", "无法计算默认关键路径计算方案，请选择其他组织。"),
            view(plugin).getErrorNotifications());
        FormShowParameter progress = view(plugin).getShownForms().get(0);
        assertEquals(Collections.singleton(w1.getPkValue()), progress.getCustomParam("wbsSet"));
        // Only TaskListPlugin is registered, so the close callback carries no class name.
        assertNull(progress.getCloseCallBack().getClassName());
    }

    @Test
    void validationMessagesNameTheFieldAndTheComboItem() {
        DynamicObject task = save("pmts_task", "number", "T1", "status", "A");

        // The message gives the field's caption and the caption of the expected combo item. An
        // item the field does not have yields an empty string.
        assertEquals("数据状态必须为已审核", TaskInvokeOperationHelper.addErrorInfo("release", task, "status", "C"));
        assertEquals("", TaskInvokeOperationHelper.addErrorInfo("release", task, "status", "X"));
        // propIsNull puts the field caption in quotes within its message.
        assertEquals("“计划开始时间”不能为空。", TaskInvokeOperationHelper.propIsNull(task, "planstartdate"));
    }
}
