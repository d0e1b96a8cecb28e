/*
 * Declares the hooks run after a material replacement plan changes a BOM or a programe. Each
 * change has two forms: one takes the changed data objects, the other takes a form data model and
 * a row index.
 */
package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public interface IReplacePlanUpdateBomExt {

    public void afterUpdateBom(DynamicObject bom,DynamicObject bomentry,DynamicObject bomEnrtyMainObj,DynamicObject repObj);

    public void afterUpdateBomByForm(IDataModel model,DynamicObject bomEntryMainObj,DynamicObject repObj,int rowIndex);

    public void afterUpdatePrograme(DynamicObject programe,DynamicObject newGroupEntry,DynamicObject groupEntryMainObj,DynamicObject replacePlanRMEntry);

    public void afterUpdateProgrameByForm(IDataModel model,DynamicObject groupEntryMainObj,DynamicObject replacePlanRMEntry,int rowIndex);


}
