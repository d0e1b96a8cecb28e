/*
 * Default implementation of the replacement-plan extension hooks. Every callback returns at once
 * without reading or changing its arguments, so registering it leaves BOM and programe updates
 * exactly as the caller made them.
 */
package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 物料替代方案面向bom进行变更时后续扩展策略
 */
public class ReplacePlanUpdateBomExtPlugin implements IReplacePlanUpdateBomExt  {

    /**面向bom进行物料替代，在更新bom为单据时触发
     * @param bom 变更的bom
     * @param bomentry 变更的bom分录
     * @param bomEnrtyMainObj bom对应的物料主文件信息
     * @param repObj 替代方案对应数据包
     */
    @Override
    public void afterUpdateBom(DynamicObject bom, DynamicObject bomentry, DynamicObject bomEnrtyMainObj, DynamicObject repObj) {

    }

    /**面向bom进行物料替代，在更新待编辑表单对应bom数据时触发
     * @param model 单据模型
     * @param bomEntryMainObj bom主文件对应物料
     * @param repObj 替代方案对应数据包
     * @param rowIndex 更新操作在单据上对应行号
     */
    @Override
    public void afterUpdateBomByForm(IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, int rowIndex) {

    }

    /**
     * Programe counterpart of afterUpdateBom, taking the new group entry and the replacement plan
     * entry; this default does nothing.
     */
    @Override
    public void afterUpdatePrograme(DynamicObject programe, DynamicObject newGroupEntry, DynamicObject groupEntryMainObj, DynamicObject replacePlanRMEntry) {
    }

    /**
     * Form-model counterpart of afterUpdatePrograme, addressed by row index; also a no-op here.
     */
    @Override
    public void afterUpdateProgrameByForm(IDataModel model, DynamicObject groupEntryMainObj, DynamicObject replacePlanRMEntry, int rowIndex) {

    }

}
