/*
 * Stand-in for the host platform: pushes (BOTP conversions). The stand-in knows no rule's field
 * map: each selected source record gives one target record carrying the source's fields of the
 * same name (entries with new rows), status A and its link to the source (sourcebilltype,
 * sourcebillid). With auto save each target is saved through the save operation; a target that
 * fails it, or a source record that is not in the store, fails its source's report and the push.
 */
package kd.bos.servicehelper.botp;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.Operations;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        int failed = 0;
        for (ListSelectedRow row : args.getSelectedRows()) {
            SourceBillReport report = new SourceBillReport();
            result.getBillReports().add(report);
            DynamicObject source = DataStore.load(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                report.setFailMessage("No " + args.getSourceEntityNumber() + " record with id " + row.getPrimaryKeyValue() + ".");
                failed++;
                continue;
            }
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            DynamicObject values = (DynamicObject) new CloneUtils(false, true).clone(source);
            for (Map.Entry<String, Object> field : values.getValues().entrySet()) {
                if (!"masterid".equals(field.getKey()) && !"status".equals(field.getKey())) {
                    target.set(field.getKey(), field.getValue());
                }
            }
            target.set("status", "A");
            target.set("sourcebilltype", args.getSourceEntityNumber());
            target.set("sourcebillid", source.getPkValue());
            if (args.isAutoSave()) {
                OperationResult saved = Operations.execute("save", args.getTargetEntityNumber(), new DynamicObject[] {target},
                    OperateOption.create());
                if (!saved.isSuccess()) {
                    StringBuilder message = new StringBuilder();
                    for (OperateErrorInfo error : saved.getAllErrorInfo()) {
                        message.append(error.getMessage());
                    }
                    report.setFailMessage(message.toString());
                    failed++;
                    continue;
                }
            }
            result.getTargets().add(target);
        }
        if (failed > 0) {
            result.setSuccess(false);
            result.setMessage(failed + " of " + args.getSelectedRows().size() + " source records made no target. ");
        }
        return result;
    }
}
