/*
 * Stand-in for the sibling module: the messages of a failed operation as one text, one message
 * per line (the operation's message first when it has one).
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OrderMergeHelper {

    public static String getOperationResultErrorInfos(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            messages.add(result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            messages.add(info.getMessage());
        }
        return String.join("\n", messages);
    }
}
