/*
 * Stand-in for the host platform: the show parameter of a form over one record: the record's pk,
 * the status it opens in.
 */
package kd.bos.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private OperationStatus status;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The stand-in checks no rights, so the entity whose rights apply is not kept. */
    public void setPermissionEntityId(String permissionEntityId) {
    }
}
