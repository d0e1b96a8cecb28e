/*
 * Checks at submit time that each component row's effective window lies inside the window of the
 * process row it is assigned to. Any messages from ProgramProEntryValBusiness.parentProNoVal on
 * the process entries are prepended. Process rows are indexed by primary key, and component rows
 * find their process through "proentryid". All messages are concatenated, and an empty result
 * means the check passed.
 */
package kd.mmc.fmm.business.programe.batch.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.fmm.business.programe.ProgramProEntryValBusiness;

/**
 * 配方提交校验
 **/
public class ProgramSubmitValidatorBusiness {
    /**
     * 校验方法
     */
    public String validate(DynamicObject programeObj){
        StringBuilder sb = new StringBuilder();
        Map<String, DynamicObject> processEntryMap = new HashMap<>(16);
        ProgramProEntryValBusiness business = new ProgramProEntryValBusiness();
        DynamicObjectCollection proEntryCol = programeObj.getDynamicObjectCollection("entryentity");
        String msg = business.parentProNoVal(proEntryCol);
        if(msg != null && !"".equals(msg)){
            sb.append(msg);
        }
        // Keys are the primary key converted with String.valueOf, so they match the string read
        // from "proentryid". Rows with duplicate keys overwrite earlier ones.
        for(DynamicObject entryEntity : proEntryCol){
            processEntryMap.put(String.valueOf(entryEntity.getPkValue()), entryEntity);
        }
        DynamicObjectCollection materialEntryEntities = programeObj.getDynamicObjectCollection("groupentity");
        int materialEntryEntitiesSize = materialEntryEntities.size();
        for (int i = 0; i < materialEntryEntitiesSize; i++) {
            DynamicObject materialEntryEntity = materialEntryEntities.get(i);
            String processEntryId = materialEntryEntity.getString("proentryid");
            DynamicObject processEntry = processEntryMap.get(processEntryId);
            // A component whose proentryid matches no process row is not checked.
            if (processEntry != null) {
                // 工序分录行生效、失效时间
                Date processEffectiveTime = processEntry.getDate("validate");
                Date processExpirationTime = processEntry.getDate("invalidate");
                // 组件分录行生效、失效时间
                Date materialEffectiveTime = materialEntryEntity.getDate("entryvaliddate");
                Date materialExpirationTime = materialEntryEntity.getDate("entryinvaliddate");
                // If any of the four dates is null, the row is skipped rather than reported.
                if (processEffectiveTime != null && processExpirationTime != null
                        && materialEffectiveTime != null && materialExpirationTime != null) {
                    // The component must start no earlier and end no later than its process. For
                    // example, a process running days 1–30 with a component running days 5–35
                    // fails on the expiry date.
                    if (materialEffectiveTime.compareTo(processEffectiveTime) < 0 || materialExpirationTime.compareTo(processExpirationTime) > 0) {
                        // 组件的生失效时间必须在对应工序的生失效时间范围内
                        int processSeq = processEntry.getInt("seq");
                        // {0} is the 1-based component row, and {1} is the process row's own "seq"
                        // value, not its position in the map.
                        sb.append(ResManager.loadKDString("“工序投料及产出分录”第{0}行，“生/失效时间”不在分配的“工序分录”第{1}行的“生/失效时间”范围内，请调整。",
                                "ProgramSubmitValidator_0", "mmc-fmm-opplugin", new Object[]{i+1,processSeq}));
                    }
                }
            }
        }
        return sb.toString();
    }
}
