/*
 * Stand-in for the host platform: an operation of a form, run on the rows selected in a list. It
 * runs the operation of its key on the selected records of its entity (kd.bos.standin.Operations)
 * and records itself on the view it was given (a PlainView), so a run can read back what it ran on.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.standin.Operations;
import kd.bos.standin.PlainView;

public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final String type;
    private final LocaleString operateName;
    private String entityId;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private OperateOption option;
    private IFormView view;

    public FormOperate(String operateKey, String type, LocaleString operateName) {
        this.operateKey = operateKey;
        this.type = type;
        this.operateName = operateName;
    }

    public OperationResult execute() {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : listSelectedData) {
            pks.add(row.getPrimaryKeyValue());
        }
        if (view instanceof PlainView) {
            ((PlainView) view).getExecuted().add(this);
        }
        return Operations.execute(operateKey, entityId, pks.toArray(), option);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operation runs on the selected rows; the focus row is not read. */
    public void setListFocusRow(ListSelectedRow listFocusRow) {
    }

    /** The stand-in checks no rights, so the entity whose rights apply is not kept. */
    public void setPermissionEntityId(String permissionEntityId) {
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The stand-in runs every operation in the same process, so the remote flag is not kept. */
    @Override
    public void setRemoteInvoke(boolean remoteInvoke) {
    }
}
