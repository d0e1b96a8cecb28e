/*
 * Runs list-style operations on project tasks and WBS records and opens the dialogs that go with
 * them: copy, delete confirmation, stop reason, relation reset, documents, resource allocation,
 * resource check and schedule calculation. deleteWbsColl and InvokeOperation turn records into
 * selected list rows and execute the operation looked up by entity id and key. Before executing,
 * they pull out records being deleted that carry a release mark; those records are saved directly
 * with deletestatus B through updateDeleteStatus. For status keys, createInitDataRow selects a
 * task's initid record in place of the task. Dialog results return to the calling plugin through
 * CloseCallBack action ids such as confirmdelete, StopReason or taskcloseback.
 * invokeNewTaskSchedule checks the default scheme, the page filter and the WBS selection before
 * showJobForm and dispatch open the progress form.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.common.consts.TaskInvokeOperationConst;
import kd.pmc.pmts.common.helper.PmtsResourceHelper;

public class TaskInvokeOperationHelper {

    /**
     * Operation keys for which createInitDataRow selects a task by its initid instead of its own
     * pk. The static block fills it once when the class loads.
     */
    public static final Set<String> RELEASE_BIZSTATUS = new HashSet<>();

    static {
        RELEASE_BIZSTATUS.add("confirm");
        RELEASE_BIZSTATUS.add("unconfirm");
        RELEASE_BIZSTATUS.add("release");
        RELEASE_BIZSTATUS.add("unrelease");
        RELEASE_BIZSTATUS.add("start");
        RELEASE_BIZSTATUS.add("unstart");
        RELEASE_BIZSTATUS.add("stoptask");
        RELEASE_BIZSTATUS.add("restarttask");
        RELEASE_BIZSTATUS.add("done");
        RELEASE_BIZSTATUS.add("undone");
    }

    private static Log logger = LogFactory.getLog(TaskInvokeOperationHelper.class);

    /**
     * Executes operation opKey of entity entityid on the given WBS records as if they were
     * selected rows of a list. A null or empty collection returns null and shows no message.
     * Records that isUpdateWbsDeleteStatus picks out are never passed to the operation; they are
     * marked and saved first. If no rows remain, an empty OperationResult is returned without
     * executing.
     */
    public static OperationResult deleteWbsColl(String opKey, String entityid, AbstractFormPlugin plugin, DynamicObjectCollection wbsColl) {
        IFormView view = plugin.getView();
        if (CollectionUtils.isEmpty(wbsColl)) {
            return null;
        }
        ListSelectedRowCollection listdatas = new ListSelectedRowCollection();
        // Row key counter, incremented only when a row is added, so the rows keep keys 0..n-1 in
        // the order of the collection.
        int i = 0;
        List<DynamicObject> updateDeleteStatus = new ArrayList<>();
        for (DynamicObject wbs : wbsColl) {
            // Example: with opKey delete and releasestatus 1 the record goes to updateDeleteStatus
            // and gets no row; with any other key or status it becomes a selected row.
            if (isUpdateWbsDeleteStatus(wbs, opKey)) {
                updateDeleteStatus.add(wbs);
                continue;
            }
            ListSelectedRow row = new ListSelectedRow(wbs.getPkValue());
            row.setBillStatus(wbs.getString("status"));
            row.setEntryPkLongType(false);
            row.setPkLongType(true);
            row.setSubEntryPkLongType(false);
            // WBS rows take their main org from createorg, while task rows in InvokeOperation take
            // it from useorg.
            row.setMainOrgId(wbs.getLong("createorg.id"));
            row.setName(wbs.getString("name"));
            row.setNumber(wbs.getString("number"));
            row.setRowKey(i);
            row.setSelected(true);
            i++;
            listdatas.add(row);
        }
        // This save happens before the operation executes, so these records carry deletestatus B
        // whatever the operation's outcome is.
        updateDeleteStatus(updateDeleteStatus.toArray(new DynamicObject[0]));
        // The operation comes from form metadata for this entity and key, and the cast requires it
        // to be a FormOperate.
        FormOperate operate = (FormOperate) FormMetadataCache.getFormOperation(entityid, opKey);
        operate.setListSelectedData(listdatas);
        // With no rows, an empty ListSelectedRow becomes the focus row, so the operate never gets
        // a null focus row.
        operate.setListFocusRow((listdatas.isEmpty()) ? new ListSelectedRow() : listdatas.get(0));
        operate.setPermissionEntityId(null);
        operate.setEntityId(entityid);
        OperateOption operateOption = OperateOption.create();
        // Only when called from a ListView: the current selections of its filtercontainerap
        // control are serialized to Base64 and passed as the option variable filterSelectedValues.
        if (view instanceof ListView) {
            FilterContainer filterContainer = view.getControl("filtercontainerap");
            if (filterContainer != null) {
                operateOption.setVariableValue("filterSelectedValues", SerializationUtils.serializeToBase64(filterContainer.getSelectedValues()));
            }
        }
        // These option variables are set on every call, whatever the view. The app id comes from
        // the view's show parameter.
        operateOption.setVariableValue("isListViewOp4Mutex", "true");
        operateOption.setVariableValue("bos_support_bigdata_aysn", String.valueOf(true));
        operateOption.setVariableValue("SpecialDataPerm_CurrentAppId", view.getFormShowParameter().getAppId());
        operateOption.setVariableValue("bos_bigdata_aysn", String.valueOf(true));
        operate.setOption(operateOption);
        operate.setView(view);
        // Remote invoke can only be switched on when the operate also implements IEntityOperate.
        if (operate instanceof IEntityOperate) {
            IEntityOperate entityOperate = (IEntityOperate) operate;
            entityOperate.setRemoteInvoke(true);
        }
        // execute is skipped when every record went to updateDeleteStatus, which also keeps the
        // operation from running on an empty selection.
        OperationResult result = (listdatas.isEmpty()) ? new OperationResult() : operate.execute();

        // After delete, the view refreshes whether or not the operation succeeded. If the page
        // cache holds orderPageId, that list page is refreshed as well, and its actions are pushed
        // through this view by sendFormAction.
        if (operate.getOperateKey().equals("delete")) {
            view.invokeOperation("refresh");

            String orderPageId = view.getPageCache().get("orderPageId");
            if (StringUtils.isNotEmpty(orderPageId)) {
                IListView orderView = (IListView) view.getView(orderPageId);
                orderView.refresh();
                view.sendFormAction(orderView);
            }
        }
        return result;
    }

    /**
     * True only when opKey is delete and releasestatus is exactly the string 1; a null status
     * never matches.
     */
    private static boolean isUpdateWbsDeleteStatus(DynamicObject wbs, String opKey) {
        String releaseStatus = wbs.getString("releasestatus");
        if (releaseStatus != null && StringUtils.equals("delete", opKey) && StringUtils.equals("1", releaseStatus)) {
            return true;
        }
        return false;
    }

    /**
     * Task version of deleteWbsColl. An empty or null collection shows a tip and returns null.
     * Rows can be replaced by initid rows from createInitDataRow. After execution, stoptask,
     * donothing-type and delete operations each get their follow-up.
     */
    public static OperationResult InvokeOperation(String opKey, String entityid, AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (CollectionUtils.isEmpty(taskColl)) {
            view.showTipNotification(TaskInvokeOperationConst.getMsgContainTask());
            return null;
        }
        ListSelectedRowCollection listdatas = new ListSelectedRowCollection();
        int i = 0;
        List<DynamicObject> updateDeleteStatus = new ArrayList<>();
        for (DynamicObject task : taskColl) {
            // The delete check runs before createInitDataRow, so a task picked out for deletion
            // never becomes an init-record row.
            if (isUpdateDeleteStatus(task, opKey)) {
                updateDeleteStatus.add(task);
                continue;
            }
            // A non-null row means the task has an initid and opKey is in RELEASE_BIZSTATUS; that
            // row stands in for the task's own row.
            ListSelectedRow initRow = createInitDataRow(task, opKey, i);
            if (initRow != null) {
                listdatas.add(initRow);
                i++;
                continue;
            }
            ListSelectedRow row = new ListSelectedRow(task.getPkValue());
            row.setBillStatus(task.getString("status"));
            row.setEntryPkLongType(false);
            row.setPkLongType(true);
            row.setSubEntryPkLongType(false);
            row.setMainOrgId(task.getLong("useorg.id"));
            row.setName(task.getString("name"));
            row.setNumber(task.getString("number"));
            row.setRowKey(i);
            row.setSelected(true);
            i++;
            listdatas.add(row);
        }
        updateDeleteStatus(updateDeleteStatus.toArray(new DynamicObject[0]));
        FormOperate operate = (FormOperate) FormMetadataCache.getFormOperation(entityid, opKey);
        operate.setListSelectedData(listdatas);
        operate.setListFocusRow((listdatas.isEmpty()) ? new ListSelectedRow() : listdatas.get(0));
        operate.setPermissionEntityId(null);
        operate.setEntityId(entityid);
        OperateOption operateOption = OperateOption.create();
        if (view instanceof ListView) {
            FilterContainer filterContainer = view.getControl("filtercontainerap");
            if (filterContainer != null) {
                operateOption.setVariableValue("filterSelectedValues", SerializationUtils.serializeToBase64(filterContainer.getSelectedValues()));
            }
        }
        operateOption.setVariableValue("isListViewOp4Mutex", "true");
        operateOption.setVariableValue("bos_support_bigdata_aysn", String.valueOf(true));
        operateOption.setVariableValue("SpecialDataPerm_CurrentAppId", view.getFormShowParameter().getAppId());
        operateOption.setVariableValue("bos_bigdata_aysn", String.valueOf(true));
        operate.setOption(operateOption);
        operate.setView(view);
        if (operate instanceof IEntityOperate) {
            IEntityOperate entityOperate = (IEntityOperate) operate;
            entityOperate.setRemoteInvoke(true);
        }
        OperationResult result = (listdatas.isEmpty()) ? new OperationResult() : operate.execute();

        // The stop-reason form opens only when at least one pk succeeded, and it receives the
        // whole result, failures included.
        if (operate.getOperateKey().equals("stoptask") && result.getSuccessPkIds().size() > 0) {
            showTaskStopForm(plugin, result);
        }

        // For operations of type donothing, the success message fills the localized template with
        // the operation's localized name, and the view refreshes. This happens only when the
        // result both asks to show a message and succeeded.
        if (operate.getType().equals("donothing") && result.isShowMessage() && result.isSuccess()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("任务%s成功。", "TaskInvokeOperationHelper_0", "mmc-fmm-business", new Object[0]), new Object[]{operate.getOperateName().getLocaleValue()}));
            view.invokeOperation("refresh");
        }

        // Same delete follow-up as in deleteWbsColl: refresh this view, then the cached order page
        // if its id is present.
        if (operate.getOperateKey().equals("delete")) {
            view.invokeOperation("refresh");

            String orderPageId = view.getPageCache().get("orderPageId");
            if (StringUtils.isNotEmpty(orderPageId)) {
                IListView orderView = (IListView) view.getView(orderPageId);
                orderView.refresh();
                view.sendFormAction(orderView);
            }
        }
        return result;
    }

    /**
     * Only the first task is copied; any others in the collection are ignored. The collection must
     * be non-null. The view must be a ListView, because showCopyDataForm casts it.
     */
    public static void InvokeCopyOperation(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showTipNotification(TaskInvokeOperationConst.getMsgContainTask());
            return;
        }
        showCopyDataForm(view, taskColl.get(0).getPkValue(), plugin);
    }

    /**
     * The insert form is chosen by the record's entity name: pmts_task gives pmts_task_insert and
     * pmts_wbs gives pmts_wbs_insert. Any other entity opens nothing. The para map is modified by
     * the callee.
     */
    public static void InvokeFastdefinedCopyOperation(AbstractFormPlugin plugin, DynamicObject dyn, Map<String, Object> para) {
        IFormView view = plugin.getView();
        if ("pmts_task".equals(dyn.getDataEntityType().getName())) {
            showCopyDataForm(view, dyn.getPkValue(), plugin, "pmts_task_insert", para);
        } else if ("pmts_wbs".equals(dyn.getDataEntityType().getName())) {
            showCopyDataForm(view, dyn.getPkValue(), plugin, "pmts_wbs_insert", para);
        }
    }

    /**
     * Nothing is deleted here. The modal pmts_deleteconfirm form receives every selected task and
     * WBS as custom param data, and its answer returns to the plugin as confirmdelete. Both
     * collections must be non-null; the form opens when either one has records.
     */
    public static void InvokeDeleteOperation(AbstractFormPlugin plugin, DynamicObjectCollection taskColl, DynamicObjectCollection wbsColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0 && wbsColl.size() <= 0) {
            view.showTipNotification(TaskInvokeOperationConst.getMsgContainTask());
            return;
        }
        List<Map<String, Object>> customParam = packageCustomParam(taskColl, wbsColl);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pmts_deleteconfirm");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("data", customParam);
        fsp.setCloseCallBack(new CloseCallBack(plugin, "confirmdelete"));
        view.showForm(fsp);
    }

    /**
     * Each record becomes a map holding tasktype, number, name, the record itself and its entity
     * name. Tasks come first, then WBS. Example: one task with islcb true, one without, and one
     * WBS give tasktypes C, A, B in that order.
     */
    private static List<Map<String, Object>> packageCustomParam(DynamicObjectCollection taskColl, DynamicObjectCollection wbsColl) {
        List<Map<String, Object>> res = new ArrayList<>(16);
        for (DynamicObject task : taskColl) {
            Map<String, Object> item = new HashMap<>();

            boolean islcb = task.getBoolean("islcb");
            if (islcb) {
                item.put("tasktype", "C");
            } else {
                item.put("tasktype", "A");
            }
            item.put("number", task.getString("number"));
            item.put("name", task.getString("name"));
            item.put("taskentity", task);
            item.put("taskentitytype", "pmts_task");
            res.add(item);
        }
        for (DynamicObject wbs : wbsColl) {
            Map<String, Object> item = new HashMap<>();
            item.put("tasktype", "B");
            item.put("number", wbs.getString("number"));
            item.put("name", wbs.getString("name"));
            item.put("taskentity", wbs);
            item.put("taskentitytype", "pmts_wbs");
            res.add(item);
        }
        return res;
    }

    /**
     * Builds the message "<field display name> must be <item name>". Here propName must resolve to
     * a ComboProp, and status is the combo value to look up. If no combo item has that value, the
     * result is the empty string. If several items match, the last one wins.
     */
    public static String addErrorInfo(String opKey, DynamicObject task, String propName, String status) {
        String entityid = task.getDataEntityType().getName();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);

        ComboProp props = (ComboProp) BillFieldEntityHelper.findPropertys(mainEntityType, propName).get(propName);

        FormOperate operate = (FormOperate) FormMetadataCache.getFormOperation(entityid, opKey);

        operate.getOperateName().getLocaleValue();
        List<ValueMapItem> items = props.getComboItems();

        String errorMsg = "";

        StringBuilder sbbler;
        // Example: with items A named Saved and C named Audited and status C, the message fills
        // %1$s with the field's display name and %2$s with Audited.
        for (ValueMapItem valueMapItem : items) {
            if (valueMapItem.getValue().equals(status)) {
                sbbler = new StringBuilder();
                sbbler.append(String.format(ResManager.loadKDString("%1$s必须为%2$s", "TaskInvokeOperationHelper_2", "mmc-fmm-business", new Object[0]), new Object[]{props.getDisplayName().getLocaleValue(), valueMapItem.getName()}));
                errorMsg = sbbler.toString();
            }
        }
        return errorMsg;
    }

    /**
     * Returns the localized "may not be empty" message for propName. The property's display name
     * is passed as the argument of the resource string.
     */
    public static String propIsNull(DynamicObject task, String propName) {
        String entityid = task.getDataEntityType().getName();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        String propCNName = BillFieldEntityHelper.findPropertys(mainEntityType, propName).get(propName).getDisplayName().getLocaleValue();
        StringBuilder sbbler = new StringBuilder();
        sbbler.append(ResManager.loadKDString("“%1$s”不能为空。", "TaskInvokeOperationHelper_3", "mmc-fmm-business", new Object[]{propCNName}));
        String errorMsg = sbbler.toString();
        return errorMsg;
    }


    /**
     * Opens the modal pmts_task_stop form. The custom param opresult carries the executed
     * OperationResult, and the answer returns to the plugin as StopReason.
     */
    private static void showTaskStopForm(AbstractFormPlugin plugin, OperationResult result) {
        IFormView view = plugin.getView();
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_task_stop");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "StopReason");
        showParameter.setCloseCallBack(callback);
        showParameter.setCustomParam("opresult", result);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    /**
     * The view must be a ListView, and the list's own entity type becomes the form id. The form
     * opens in a new main tab in ADDNEW status with the source pk, and the custom params set
     * iscopy to true and isCopyRelateEntity to false. Its close returns to the plugin as close.
     */
    private static void showCopyDataForm(IFormView view, Object id, AbstractFormPlugin plugin) {
        ListView listview = (ListView) view;
        String entityTypeId = listview.getEntityTypeId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPermissionEntityId(null);
        baseShowParameter.setFormId(entityTypeId);
        baseShowParameter.getOpenStyle().setTargetKey("tabap");
        baseShowParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.getCustomParams().put("iscopy", Boolean.valueOf(true));
        baseShowParameter.getCustomParams().put("isCopyRelateEntity", Boolean.valueOf(false));
        baseShowParameter.setCloseCallBack(new CloseCallBack(plugin, "close"));
        baseShowParameter.setPkId(id);
        view.showForm(baseShowParameter);
    }


    /**
     * Opens the given insert form modally in ADDNEW status. The copy flags are written into the
     * caller's para, and all of para is then merged into the custom params, so the caller sees
     * both keys afterwards.
     */
    private static void showCopyDataForm(IFormView view, Object id, AbstractFormPlugin plugin, String entityTpye, Map<String, Object> para) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPermissionEntityId(null);
        baseShowParameter.setFormId(entityTpye);
        baseShowParameter.getOpenStyle().setTargetKey("tabap");
        baseShowParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        para.put("iscopy", Boolean.valueOf(true));
        para.put("isCopyRelateEntity", Boolean.valueOf(false));

        // scheduletype is compared as a string: 1 gives the project-task caption and 3 the
        // milestone caption. Other values, or non-String values such as an Integer 1, keep the
        // form's default caption.
        if ("pmts_task_insert".equals(entityTpye) && "1".equals(para.get("scheduletype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("项目任务", "TaskInvokeOperationHelper_4", "mmc-fmm-business", new Object[0]));
        } else if ("pmts_task_insert".equals(entityTpye) && "3".equals(para.get("scheduletype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("里程碑", "TaskInvokeOperationHelper_5", "mmc-fmm-business", new Object[0]));
        }
        if ("pmts_wbs_insert".equals(entityTpye)) {
            // The WBS insert form always gets the plain caption WBS, whatever scheduletype is.
            baseShowParameter.setCaption("WBS");
        }

        // Because putAll comes after the defaults, any other key in para overrides a custom param
        // of the same name.
        baseShowParameter.getCustomParams().putAll(para);
        baseShowParameter.setCloseCallBack(new CloseCallBack(plugin, "close"));
        baseShowParameter.setPkId(id);
        view.showForm(baseShowParameter);
    }

    /**
     * Shows an OK/Cancel confirmation made of two localized lines joined by CRLF. The answer
     * reaches the plugin under callback id selfdelete.
     */
    private static void showDeleteConfirmForm(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        String message = ResManager.loadKDString("删除选中记录后，将无法恢复。", "TaskInvokeOperationHelper_6", "mmc-fmm-business", new Object[0]) + "\r\n" + ResManager.loadKDString("确定删除？", "TaskInvokeOperationHelper_7", "mmc-fmm-business", new Object[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("selfdelete", plugin);
        view.showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    public static void InvokeAlterTaskNumber(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
    }

    /**
     * Uses only the first task. An empty collection shows an error rather than a tip. The modal
     * pmts_resetrelation form gets that task's pk as taskId, and its answer returns as
     * ResetRelation.
     */
    public static void InvokePositionEdit(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showErrorNotification(TaskInvokeOperationConst.getMsgSelectOne());
            return;
        }
        DynamicObject task = taskColl.get(0);
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_resetrelation");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "ResetRelation");

        showParameter.setCloseCallBack(callback);

        showParameter.setCustomParam("taskId", task.getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * The id and projectnum.id of the first task are passed as strings. Both must be non-null,
     * because toString is called on them before the form opens.
     */
    public static void InvokeDocumentEdit(AbstractFormPlugin plugin, DynamicObjectCollection taskcoll) {
        IFormView view = plugin.getView();
        if (taskcoll.size() <= 0) {
            view.showErrorNotification(TaskInvokeOperationConst.getMsgSelectOne());
            return;
        }
        Object curid = taskcoll.get(0).get("id").toString();
        Object projectid = taskcoll.get(0).get("projectnum.id").toString();

        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_task_document");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "DocumentEdit");

        showParameter.setCloseCallBack(callback);

        showParameter.setCustomParam("taskId", curid);
        showParameter.setCustomParam("projectid", projectid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * Checks the preconditions for the schedule calculation, then hands off to showJobForm. The
     * org id comes from the page cache key verifyOrg, and the filter JSON from GanttBigObjectCache
     * under this page id. A scheme must exist with that createorg, isdefault 1, status C and
     * enable 1. Each failed check shows an error and returns.
     */
    @SuppressWarnings("all")
    public static void invokeNewTaskSchedule(AbstractFormPlugin plugin, DynamicObjectCollection wbss) {
        IFormView view = plugin.getView();
        // verifyOrg must be a decimal string in the page cache; otherwise Long.parseLong throws
        // before any check runs.
        Long orgid = Long.parseLong(plugin.getPageCache().get("verifyOrg"));

        String filtersStr = (String) GanttBigObjectCache.get(plugin.getView().getPageId(), "filterStr");
        // Each filter key maps to a map whose value entry holds the chosen id; the plantype and
        // projectnum values are read from it below.
        Map<String, Map> filterMap = SerializationUtils.fromJsonString(filtersStr, Map.class);

        QFilter orgfilter = new QFilter("createorg", "=", orgid);
        QFilter deffilter = new QFilter("isdefault", "=", "1");
        QFilter stfilter = new QFilter("status", "=", "C");
        QFilter ebfilter = new QFilter("enable", "=", "1");

        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("pmts_taskscheme", new QFilter[]{orgfilter, deffilter, stfilter, ebfilter});
        long scmId = 0L;
        long plantype = 0L;
        Set<Long> wbsSet = new HashSet<>();

        if (!dyMap.isEmpty()) {
            // Both streams take the first entry of the same map, so the scheme id and scheme
            // object belong to one entry. When several schemes match, the map's iteration order
            // decides which one is used.
            scmId = dyMap.entrySet().stream().mapToLong(e -> (Long) e.getKey()).findFirst().getAsLong();
            DynamicObject dyObj = dyMap.entrySet().stream().map(e -> e.getValue()).findFirst().get();
            if (dyObj.getBoolean("isbytype")) {
                // Every key containing plantype is parsed, so the last one wins. Example: an entry
                // plantype with value 123 gives plantype 123. With no such key, plantype stays 0
                // and the check below stops.
                for (Map.Entry<String, Map> m : filterMap.entrySet()) {

                    if (m.getKey().contains("plantype")) {
                        Map<String, Object> mm = m.getValue();
                        String value = mm.get("value").toString();
                        plantype = Long.parseLong(value);
                        continue;
                    }
                }
                if (plantype == 0L) {
                    view.showErrorNotification(ResManager.loadKDString("计划类型不符，无法进行关键路径计算，请按照计划类型进行区分。", "TaskInvokeOperationHelper_8", "mmc-fmm-business", new Object[0]));
                    return;
                }
            }


            // A by-WBS scheme needs exactly one selected WBS. Its project and id feed getWbsNodes,
            // and wbsSet becomes that WBS plus all its descendants. Without this flag, wbsSet
            // stays empty.
            if (dyObj.getBoolean("isbywbs")) {
                if (wbss.isEmpty()) {
                    String msg = ResManager.loadKDString("请选中一个WBS节点，按照WBS计算关键路径。", "TaskInvokeOperationHelper_9", "mmc-fmm-business", new Object[0]);
                    view.showErrorNotification(msg);
                    return;
                }
                if (wbss.size() > 1) {
                    String msg = ResManager.loadKDString("只能选择一个WBS节点来计算关键路径。", "TaskInvokeOperationHelper_10", "mmc-fmm-business", new Object[0]);
                    view.showErrorNotification(msg);
                    return;
                }
                long projectid = wbss.get(0).getDynamicObject("projectnum").getLong("id");
                long curwbsid = wbss.get(0).getLong("id");
                wbsSet = getWbsNodes(projectid, curwbsid);
            }

            // The project id comes from the filter keys containing projectnum, not from the
            // selected WBS. A missing key leaves 0 and stops with an error.
            long projectid = 0L;
            for (Map.Entry<String, Map> m : filterMap.entrySet()) {

                if (m.getKey().contains("projectnum")) {
                    Map<String, Object> mm = m.getValue();
                    String value = mm.get("value").toString();
                    projectid = Long.parseLong(value);
                    continue;
                }
            }
            if (projectid == 0L) {
                String msg = ResManager.loadKDString("无法计算当前项目，请检查输入信息。", "TaskInvokeOperationHelper_12", "mmc-fmm-business", new Object[0]);
                view.showErrorNotification(msg);
                return;
            }


            // Returning here keeps the no-scheme message below for the case where no default
            // scheme was found.
            showJobForm(plugin, orgid.longValue(), scmId, projectid, wbsSet, plantype);
            return;
        }
        String msg = ResManager.loadKDString("无法计算默认关键路径计算方案，请选择其他组织。", "TaskInvokeOperationHelper_11", "mmc-fmm-business", new Object[0]);
        view.showErrorNotification(msg);
    }

    /**
     * Builds the job info: localized caption, background and stop allowed, and
     * TaskScheduleClickPlugin as the click class. The close callback targets the first plugin on
     * the view whose name contains WorkTaskList, so the job result goes to that plugin as
     * taskcloseback rather than to the caller.
     */
    private static void showJobForm(AbstractFormPlugin plugin, long orgid, long scmId, long projectid, Set<Long> wbsSet, long plantype) {
        JobFormInfo jobFormInfo = new JobFormInfo(null);
        IFormView view = plugin.getView();
        jobFormInfo.setParentPageId(plugin.getView().getPageId());
        FormViewPluginProxy service = view.getService(FormViewPluginProxy.class);
        IFormPlugin workTaskList = service.getPlugIns().stream().filter(p -> p.getPluginName().contains("WorkTaskList")).findFirst().orElse(null);
        if (Objects.isNull(workTaskList)) {
            logger.info("---------插件为空" + view.getEntityId());
        }
        CloseCallBack closeCallBack = new CloseCallBack(workTaskList, "taskcloseback");
        String capstr = ResManager.loadKDString("任务进度计算", "TaskInvokeOperationHelper_15", "mmc-fmm-business", new Object[0]);
        jobFormInfo.setCaption(capstr);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(Boolean.valueOf(true));
        jobFormInfo.setCanStop(Boolean.valueOf(true));
        jobFormInfo.setClickClassName("kd.pmc.pmts.formplugin.base.TaskScheduleClickPlugin");
        dispatch(jobFormInfo, view, orgid, scmId, projectid, wbsSet, plantype);
    }

    /**
     * Opens the modal pmts_taskprogress form, which uses the job info's caption and close
     * callback, so both must be set first. The job info goes in as JSON under pmts_clientjobinfo.
     * Org, scheme, project, WBS set and plan type go in as separate custom params. Root and parent
     * page ids are taken from the view.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view, long orgid, long scmId, long projectid, Set<Long> wbsSet, long plantype) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmts_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(jobFormInfo.getCaption());
        showParameter.getCustomParams().put("ServiceAppId", "pmts");
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("pmts_clientjobinfo", jobInfoStr);

        showParameter.getCustomParams().put("orgid", Long.valueOf(orgid));
        showParameter.getCustomParams().put("scmId", Long.valueOf(scmId));
        showParameter.getCustomParams().put("projectid", Long.valueOf(projectid));
        showParameter.getCustomParams().put("wbsSet", wbsSet);
        showParameter.getCustomParams().put("plantype", Long.valueOf(plantype));

        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * Loads every WBS of the project with its parent id, gathers all descendants of cwbsid, adds
     * cwbsid itself, drops one 0 entry if present and removes duplicates. Example: WBS 10 with
     * children 11 and 12, where 12 has child 13, gives {10, 11, 12, 13}.
     */
    private static Set<Long> getWbsNodes(long projectid, long cwbsid) {
        DynamicObjectCollection pmts_wbs = QueryServiceHelper.query("pmts_wbs", "id,parent.id as parentid", (new QFilter("projectnum.id", "=", Long.valueOf(projectid))).toArray());
        List<Long> childids = new ArrayList<>(2);
        List<Long> cids = new ArrayList<>(1);
        cids.add(Long.valueOf(cwbsid));
        findChildIds(cids, pmts_wbs, childids);
        childids.add(Long.valueOf(cwbsid));
        childids.remove(Long.valueOf(0L));
        return childids.stream().collect(Collectors.toSet());
    }

    /**
     * Works level by level. Each call appends the rows whose parentid is in pids, then recurses
     * with those ids, and stops when a level finds no children. Parent links must not form a
     * cycle, or the recursion never ends.
     */
    private static void findChildIds(List<Long> pids, DynamicObjectCollection pmts_wbs, List<Long> childids) {
        List<Long> childs = pmts_wbs.stream().filter(w -> pids.contains(Long.valueOf(w.getLong("parentid")))).map(w -> Long.valueOf(w.getLong("id"))).collect(Collectors.toList());
        childids.addAll(childs);
        if (!childs.isEmpty()) {
            findChildIds(childs, pmts_wbs, childids);
        }
    }

    public static void InvokeTaskSchedule(AbstractFormPlugin plugin) {
    }

    /**
     * Uses only the first task, and a task whose id string is 0 is rejected with an error.
     * projectid is optional and becomes a Long by parsing its string form. The modal
     * pmts_task_rsallocation form returns as Rsallocation.
     */
    public static void InvokeHsRsAllocation(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showErrorNotification(TaskInvokeOperationConst.getMsgSelectOne());
            return;
        }
        Object curid = taskColl.get(0).get("id").toString();
        Object projectid = taskColl.get(0).get("projectnum.id");
        if ("0".equals(curid)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请重新选择一行任务。", "TaskInvokeOperationHelper_14", "mmc-fmm-business", new Object[0]));
            return;
        }
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_task_rsallocation");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "Rsallocation");

        showParameter.setCloseCallBack(callback);

        showParameter.setCustomParam("curtaskid", curid);
        if (projectid != null) {
            showParameter.setCustomParam("projectid", Long.valueOf(Long.parseLong(projectid.toString())));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * Instance method, unlike the rest of this class. It opens the pmts_task_pre_task_gantt list,
     * with pmts_task_pre_task_pc as bill form, in a new main tab. pageFrom is always set, and
     * projectids only when the set is non-empty. The map replaces any existing custom params.
     */
    public void InvokeTaskPreTaskView(AbstractFormPlugin plugin, Set<Long> projectIdSet) {
        IFormView view = plugin.getView();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("pmts_task_pre_task_gantt");
        listShowParameter.setBillFormId("pmts_task_pre_task_pc");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("pageFrom", "pmts_task_gantt");
        if (CollectionUtils.isNotEmpty(projectIdSet)) {
            customParams.put("projectids", projectIdSet);
        }

        listShowParameter.setCustomParams(customParams);
        view.showForm(listShowParameter);
    }

    /**
     * Task pks are gathered into a set, so duplicates collapse. If queryNoDataTask returns
     * nothing, a success notification is shown and no form opens. Otherwise pmts_resourcecheck
     * opens with the task ids, not with the query result.
     */
    public static void InvokeHsRssourceCheck(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showErrorNotification(ResManager.loadKDString("请定义至少一行任务。", "TaskInvokeOperationHelper_16", "mmc-fmm-business", new Object[0]));
            return;
        }
        Set<Object> taskids = taskColl.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        Map<Object, Set<Map<String, Object>>> res = PmtsResourceHelper.queryNoDataTask(taskids);
        if (res.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("资源检查通过。", "TaskInvokeOperationHelper_17", "mmc-fmm-business", new Object[0]));
            return;
        }
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_resourcecheck");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "resourcecheck");

        showParameter.setCloseCallBack(callback);

        showParameter.setCustomParam("taskids", taskids);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * True for the delete key whenever releasetask holds any non-null value; other keys always
     * give false.
     */
    private static boolean isUpdateDeleteStatus(DynamicObject task, String opKey) {
        Object releasetask = task.get("releasetask");
        if (releasetask != null && StringUtils.equals("delete", opKey)) {
            return true;
        }
        return false;
    }

    /**
     * Every record gets deletestatus B, and all are saved in one call. Callers reach this even
     * when the array is empty.
     */
    private static void updateDeleteStatus(DynamicObject[] tasks) {
        for (DynamicObject task : tasks) {
            task.set("deletestatus", "B");
        }
        SaveServiceHelper.save(tasks);
    }

    // For status operations, a task with an initial record is selected by that record's id
    private static ListSelectedRow createInitDataRow(DynamicObject task, String opKey, int rowKey) {
        // Example: a task with initid 5001 and opKey release gives a row with pk 5001 that carries
        // the task's status, name, number and useorg. An initid of 0, or a key outside
        // RELEASE_BIZSTATUS such as delete, gives null.
        long initid = task.getLong("initid");
        if (initid != 0L && RELEASE_BIZSTATUS.contains(opKey)) {
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(initid));
            row.setBillStatus(task.getString("status"));
            row.setEntryPkLongType(false);
            row.setPkLongType(true);
            row.setSubEntryPkLongType(false);
            row.setMainOrgId(task.getLong("useorg.id"));
            row.setName(task.getString("name"));
            row.setNumber(task.getString("number"));
            row.setRowKey(rowKey);
            row.setSelected(true);
            return row;
        }
        return null;
    }
}
