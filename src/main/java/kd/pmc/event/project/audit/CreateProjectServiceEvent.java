/*
 * Creates or updates a bd_project master record for each pmpd_project named by the event that is
 * not yet flagged isbdproject. Each one is driven through save, submit and audit as needed. The
 * system record reuses the source project's primary key and copies its organisational, planning
 * and accounting fields. Afterwards each source is marked as synced and linked to that key. Any
 * operation that reports validation errors throws KDBizException, which stops processing of the
 * remaining projects.
 */
package kd.pmc.event.project.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.AbstractProjectServiceEvent;

public class CreateProjectServiceEvent extends AbstractProjectServiceEvent {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The base handler's return value is cast to long and returned unchanged as the event
        // result. The ids used in the filter below are the base class's field.
        long eventId = (long)super.handleEvent(evt);

        List<DynamicObject> dataEntities = new ArrayList<>(8);

        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache("pmpd_project", new QFilter[] {new QFilter("id", "in", ids),
                new QFilter("isbdproject", "=", Boolean.FALSE)});

        dynamicObjectMap.forEach((id, obj) -> {
            dataEntities.add(obj);
        });

        // The order matters. Flags are written only after every system project was created, so a
        // thrown validation error leaves all source records unflagged.
        createSysProject(dataEntities);
        updateSyncFlag(dataEntities);

        return eventId;
    }

    /**
     * 更新同步标志
     */
    protected void updateSyncFlag(List<DynamicObject> dataEntities) {
        for (DynamicObject project : dataEntities) {
            project.set("ispsync", Boolean.TRUE);
            // The link is the project's own key, because createSysProject gives the bd_project
            // record that same id.
            project.set("sysproject", project.getPkValue());
        }
        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
    }

    /**
     * 创建系统项目
     * 
     * @param dataEntities 前端项目DynamicObject
     */
    protected void createSysProject(List<DynamicObject> dataEntities) {

        for (DynamicObject project : dataEntities) {
            long pkValue = (long)project.getPkValue();
            // This existence check decides between updating the existing record and creating a new
            // one, and later which operations are run.
            boolean exists = QueryServiceHelper.exists("bd_project", new QFilter[] {new QFilter("id", "=", pkValue)});
            // 数据存在，直接load出来替换即可
            DynamicObject sysProject = BusinessDataServiceHelper.newDynamicObject("bd_project");
            if (exists) {
                sysProject = BusinessDataServiceHelper.loadSingle(pkValue, "bd_project");
            }
            // A non-zero key is forced onto the new record so both entities share one id. A zero
            // key leaves id assignment to the save.
            if (pkValue != 0) {
                sysProject.set("id", pkValue);
            }
            sysProject.set("createorg", project.get("createorg"));
            sysProject.set("useorg", project.get("useorg"));
            sysProject.set("org", project.get("org"));
            sysProject.set("number", project.get("number"));
            sysProject.set("name", project.get("name"));
            sysProject.set("group", project.get("pjtype"));
            sysProject.set("planbegindate", project.get("planstartdate"));
            sysProject.set("planenddate", project.get("planfinshdate"));
            sysProject.set("profitcenter", project.get("profitcenter"));
            sysProject.set("accountorg", project.get("accountorg"));
            sysProject.set("currency", project.get("currency"));
            sysProject.set("exratetable", project.get("exratetable"));
            sysProject.set("costcarrymethod", project.get("costcarrymethod"));
            sysProject.set("feecarrymethod", project.get("feecarrymethod"));
            sysProject.set("exchangetype", project.get("exchangetype"));
            sysProject.set("costobj", project.get("costobj"));
            sysProject.set("isplan", project.get("isplan"));
            sysProject.set("isinvoice", project.get("isinvoice"));
            sysProject.set("parent", project.get("parent"));
            sysProject.set("ctrlstrategy", '5');
            sysProject.set("enable", '1');
            sysProject.set("systemtype", "pmc");

            OperateOption operateOption = getOperateOption();
            // Existing records are first saved directly. Then status "A" gets submit followed by
            // audit, status "B" gets audit only, and any other status gets no operation beyond the
            // save.
            if (exists) {
                SaveServiceHelper.save(new DynamicObject[] {sysProject});
                String status = sysProject.getString("status");
                if (StringUtils.equals("A", status)) {
                    this.executeOperate(
                        OperationServiceHelper.executeOperate("submit", "bd_project", new Object[] {pkValue}, operateOption));
                    this.executeOperate(
                        OperationServiceHelper.executeOperate("audit", "bd_project", new Object[] {pkValue}, operateOption));
                } else if (StringUtils.equals("B", status)) {
                    this.executeOperate(
                        OperationServiceHelper.executeOperate("audit", "bd_project", new Object[] {pkValue}, operateOption));
                }
            } else {
                // 新建项目
                sysProject.set("status", "A");
                // New records go through the save operation rather than a direct save, then submit
                // and audit on the key the save assigned. Each step throws if it returns
                // validation errors.
                this.executeOperate(
                    OperationServiceHelper.executeOperate("save", "bd_project", new DynamicObject[] {sysProject}, operateOption));
                this.executeOperate(OperationServiceHelper.executeOperate("submit", "bd_project", new Object[] {sysProject.getPkValue()},
                    operateOption));
                this.executeOperate(OperationServiceHelper.executeOperate("audit", "bd_project",
                    new Object[] {sysProject.getPkValue()}, operateOption));
            }
        }
    }

    /**
     * 获取操作的选项
     * 
     * @return OperateOption
     */
    private OperateOption getOperateOption() {
        // 设置单据操作选项
        OperateOption option = OperateOption.create();
        // These options switch off warnings, interactive prompts, strict validation, validation
        // and workflow, and set ishasright to true. Together they let the chained operations
        // complete without user input.
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("WF", "false");
        option.setVariableValue("ishasright", "true");
        return option;
    }

    /**
     * Any non-empty error text becomes a KDBizException. Validation errors therefore abort the
     * whole event instead of being skipped.
     */
    protected void executeOperate(OperationResult operationResult) {
        String errorMsg = getErrorMsg(operationResult);
        if (StringUtils.isNotEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Each message is prefixed by its validator key with no separator. For example, key "k1" with
     * messages "a" and "b" gives "k1ak1b". No errors gives "", which executeOperate treats as
     * success.
     */
    protected String getErrorMsg(OperationResult operationResult) {
        StringBuilder errMsg = new StringBuilder();
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            String validatorKey = validateResult.getValidatorKey();
            allErrorInfo.forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                errMsg.append(validatorKey).append(message);
            });
        }
        return errMsg.toString();
    }
}
