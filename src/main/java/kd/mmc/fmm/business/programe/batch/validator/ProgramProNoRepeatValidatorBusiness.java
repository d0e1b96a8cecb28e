/*
 * Validates a recipe object's process entries ("entryentity") and component entries
 * ("groupentity") and returns every problem found as one concatenated message string; an empty
 * string means the object passed. validate runs the process check and then the component check on
 * the same object. Duplicate process numbers are detected by ProcessNoBusiness, and each row's
 * date pair is judged by ProgramBusiness.validateVal. The component check tests each row in a
 * fixed order and reports at most one problem per row.
 */
package kd.mmc.fmm.business.programe.batch.validator;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.fmm.business.programe.ProcessNoBusiness;
import kd.mmc.fmm.business.programe.ProgramBusiness;

/**
 * 配方工序分录及组件分录校验
 **/
public class ProgramProNoRepeatValidatorBusiness {
    /**
     * 校验方法
     */
    public String validate(DynamicObject programeObj){
        StringBuilder sb = new StringBuilder();
        // 工序分录校验
        // （1）判断分录工序号相同报错
        // (2)判断分录生效时间大于失效时间报错
        DynamicObjectCollection proEntryCol = programeObj.getDynamicObjectCollection("entryentity");
        // Process messages always come before component messages in the result, because the two
        // checks append in this order.
        sb.append(proEntryVal(proEntryCol));
        // 组件分录校验
        // (1)组件分录不能为空
        // (2)判断组件分录生效时间大于失效时间，报错
        String number = programeObj.getString("number");
        DynamicObjectCollection groupEntryCol = programeObj.getDynamicObjectCollection("groupentity");
        sb.append(groupEntryVal(number,groupEntryCol));
        return sb.toString();
    }

    /**
     * 工序校验
     */
    private String proEntryVal(DynamicObjectCollection proEntryCol){
        StringBuilder sb = new StringBuilder();
        // An absent or empty process collection is accepted silently. The component check treats
        // the same case as an error.
        if(proEntryCol == null || proEntryCol.isEmpty()){
            return "";
        }
        // （1）判断分录工序号相同报错
        ProcessNoBusiness proNoBusiness = new ProcessNoBusiness();
        String errorMsg = proNoBusiness.proNoRepeatVal(proEntryCol);
        if(errorMsg != null && !"".equals(errorMsg)){
            sb.append(errorMsg);
        }
        // (2)判断分录生效时间大于失效时间报错
        ProgramBusiness proBusiness = new ProgramBusiness();
        for(int i = 0;i < proEntryCol.size();i++){
            DynamicObject entryObj = proEntryCol.get(i);
            // 判断分录生效时间大于失效时间
            Date validate = entryObj.getDate("validate");
            Date invalidate = entryObj.getDate("invalidate");
            boolean isBetween = proBusiness.validateVal(validate,invalidate);
            if(!isBetween){
                // Row numbers in messages are 1-based, so the first entry (i = 0) is reported as
                // row 1.
                sb.append(String.format(ResManager.loadKDString("工序第\"%1$s\"行生效时间必须大于失效时间。", "ProgramProNoRepeatValidator_0", "mmc-fmm-opplugin", new Object[0])
                        , i+1));
            }
        }
        return sb.toString();
    }

    /**
     * 组件校验
     */
    private String groupEntryVal(String number,DynamicObjectCollection groupEntryCol){
        StringBuilder sb = new StringBuilder();
        // A null or empty component collection gives exactly one message naming the recipe number,
        // and the per-row checks are skipped.
        if(groupEntryCol == null || groupEntryCol.isEmpty()){
            sb.append(String.format(ResManager.loadKDString("配方“%1$s”物料分录为空，请修改。", "ProgramProNoRepeatValidator_4", "mmc-fmm-opplugin", new Object[0])
                        , number));
            return sb.toString();
        }
        ProgramBusiness proBusiness = new ProgramBusiness();
        for(int i = 0;i < groupEntryCol.size();i++){
            DynamicObject entryObj = groupEntryCol.get(i);
            // 判断组件分录生效时间大于失效时间，报错
            Date validate = entryObj.getDate("entryvaliddate");
            Date invalidate = entryObj.getDate("entryinvaliddate");
            boolean isBetween = proBusiness.validateVal(validate,invalidate);
            if(!isBetween){
                sb.append(String.format(ResManager.loadKDString("组件第“%1$s”行生效时间必须大于失效时间。", "ProgramProNoRepeatValidator_1", "mmc-fmm-opplugin", new Object[0])
                        , i+1));
                // Each failing check ends with continue, so a row reports only its first problem.
                // The order is: dates, then the stage check in ProgramBusiness.stageEntryVal, then
                // material, then numerator.
                continue;
            }
            String msg = proBusiness.stageEntryVal(entryObj);
            if(msg != null && !"".equals(msg)){
                sb.append(msg);
                continue;
            }
            // 生产类型不为C时组件物料不能为空
            String prodType = entryObj.getString("prodtype");
            DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
            // Rows whose prodtype is exactly "C" may leave the material empty. All other rows stop
            // here when it is missing.
            if(!"C".equals(prodType) && matObj == null){
                sb.append(String.format(ResManager.loadKDString("配方“%1$s”第“%2$s”行组件物料为空，请修改。", "ProgramProNoRepeatValidator_3", "mmc-fmm-opplugin", new Object[0])
                        , number,i+1));
                continue;
            }
             // The numerator must be non-null and strictly positive. For example, 0 or -1 each add
             // a message, while 0.5 passes.
             if (entryObj.getBigDecimal("entryqtynumerator") == null
                     || entryObj.getBigDecimal("entryqtynumerator").compareTo(BigDecimal.ZERO) <= 0) {
                // The material can only be null here for a "C" row, because other rows without
                // material already continued. In that case an empty string is shown as its number.
                sb.append(String.format(ResManager.loadKDString("配方“%1$s”第“%2$s”行组件物料“%3$s”的标准用量分子需大于0。", "ProgramProNoRepeatValidator_5", "mmc-fmm-opplugin", new Object[0])
                        , number,i+1,matObj == null ? "" : matObj.getString("number")));
            }
        }
        return sb.toString();
    }
}
