/*
 * Stand-in for the host platform's operation service: save, submit (status B), audit (C),
 * unsubmit and unaudit (back to A) and delete on records of the in-memory store, each behind the
 * validator the platform runs first (a unique number on save, the status an operation starts
 * from). A record that fails stays as it was and its error goes to the result. Other operations
 * (app operations whose plug-ins are not here) run as a save.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;

/**
 * Each record is checked by validate and, only if it passes, changed by apply; one failure marks
 * the whole result unsuccessful, but the remaining records still run. The pk overload loads the
 * records, runs the array overload, then reports each pk the store lacks. Delete is exempt from
 * that check because a record it removed no longer exists. The option argument is never read.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String operation, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject record : records) {
            String error = validate(operation, entity, record);
            if (error != null) {
                ValidateResult validateResult = new ValidateResult(operation + "validator");
                validateResult.addErrorInfo(new OperateErrorInfo(record.getPkValue(), error));
                result.getValidateResult().addValidateError(validateResult);
                result.setSuccess(false);
                continue;
            }
            apply(operation, entity, record);
            result.getSuccessPkIds().add(record.getPkValue());
        }
        return result;
    }

    public static OperationResult execute(String operation, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>(QueryEngine.load(entity, pks));
        OperationResult result = execute(operation, entity, records.toArray(new DynamicObject[0]), option);
        for (Object pk : pks) {
            if (!DataStore.exists(entity, pk) && !"delete".equals(operation)) {
                ValidateResult validateResult = new ValidateResult(operation + "validator");
                validateResult.addErrorInfo(new OperateErrorInfo(pk, "No " + entity + " record with id " + pk + "."));
                result.getValidateResult().addValidateError(validateResult);
                result.setSuccess(false);
            }
        }
        return result;
    }

    private static String validate(String operation, String entity, DynamicObject record) {
        String status = record.getString("status");
        boolean blank = status == null || status.trim().isEmpty();
        switch (operation) {
            case "submit":
                return blank || "A".equals(status) ? null : "Only a saved record (status A) can be submitted; status is " + status + ".";
            case "audit":
                return "B".equals(status) ? null : "Only a submitted record (status B) can be audited; status is " + status + ".";
            case "unsubmit":
                return "B".equals(status) ? null : "Only a submitted record (status B) can be unsubmitted; status is " + status + ".";
            case "unaudit":
                return "C".equals(status) ? null : "Only an audited record (status C) can be unaudited; status is " + status + ".";
            case "delete":
                return "C".equals(status) ? "An audited record cannot be deleted." : null;
            default:
                String number = record.getString("number");
                if (number == null || number.trim().isEmpty()) {
                    return null;
                }
                for (DynamicObject other : QueryEngine.find(entity, new QFilter("number", "=", number).toArray())) {
                    if (!QFilter.same(other.getPkValue(), record.getPkValue())) {
                        return "The number " + number + " is already used by another " + entity + " record.";
                    }
                }
                return null;
        }
    }

    private static void apply(String operation, String entity, DynamicObject record) {
        List<String> toA = Arrays.asList("unsubmit", "unaudit");
        if ("delete".equals(operation)) {
            DataStore.delete(entity, record.getPkValue());
            return;
        }
        if ("submit".equals(operation)) {
            record.set("status", "B");
        } else if ("audit".equals(operation)) {
            record.set("status", "C");
        } else if (toA.contains(operation)) {
            record.set("status", "A");
        }
        DataStore.save(record);
    }
}
