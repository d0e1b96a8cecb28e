/*
 * Validates one program record after a batch modification, in three stages, and stops at the first
 * stage that reports anything. The stages are the duplicate check, then the submit checks for
 * status "B" or "C", then the per-row data check. The returned text holds all messages collected,
 * and an empty string means the record passed.
 */
package kd.mmc.fmm.business.programe.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.fmm.business.programe.batch.validator.ProgramProNoRepeatValidatorBusiness;
import kd.mmc.fmm.business.programe.batch.validator.ProgramSubmitValidatorBusiness;
import kd.mmc.fmm.business.programe.batch.validator.ProgrameDataValidatorBusiness;

/**
 * @Description : 批量修改校验
 */
public class ProgrameBatchValidatorBusiness {

    /**
     * 批量修改校验，涉及重复校验，提交、审核状态下重新校验提交逻辑，以及数据单行校验
     *
     * @return 返回校验信息，为空表示校验通过
     */
    public static String validator(DynamicObject dataEntity) {
        StringBuilder sb = new StringBuilder();
        String status = dataEntity.getString("status");

        // 校验重复性
        ProgramProNoRepeatValidatorBusiness programProNoRepeatValidatorBusiness = new ProgramProNoRepeatValidatorBusiness();
        sb.append(programProNoRepeatValidatorBusiness.validate(dataEntity));
        // A duplicate message returns at once, so the submit and data checks never run on a
        // duplicated record.
        if (sb.length() != 0) {
            return sb.toString();
        }

        // 重新提交、审核，校验提交逻辑
        if ("B".equals(status) || "C".equals(status)) {
            ProgramSubmitValidatorBusiness programSubmitValidatorBusiness = new ProgramSubmitValidatorBusiness();
            sb.append(programSubmitValidatorBusiness.validate(dataEntity));
        }

        // 存在校验信息则直接返回
        if (sb.length() != 0) {
            return sb.toString();
        }

        // 批量修改，数据单行校验
        ProgrameDataValidatorBusiness programeDataValidatorBusiness = new ProgrameDataValidatorBusiness();
        // initData is given this same record, as a one-element array, before validate is called on
        // it.
        programeDataValidatorBusiness.initData(new DynamicObject[]{dataEntity});

        sb.append(programeDataValidatorBusiness.validate(dataEntity));

        return sb.toString();
    }
}
