/*
 * Handles editing on the super-BOM form's component entry and its option-control panel.
 * showTabPage copies the focused entry row into panel fields whose names carry a tab suffix. For
 * the option tab it also decides which panel fields are editable. changeOptVal reacts to edits of
 * those _optctl fields by updating enable states and defaults and validating the minimum and
 * maximum quantities. It then writes the new value back to the same-named entry field of the
 * current row. fieldMustInput makes optioncontrol required depending on the header material's
 * configproperties.
 */
package kd.mmc.fmm.business.bom;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.mmc.fmm.common.util.MMCUtils;

public class MFTSuperBomEditBusiness {

    /**
     * 显示选配置、组件特征页签信息
     * @param entryRowIndex 位置信息
     * @param tabPageKey tabPageKey
     */
    public static void showTabPage(IFormView fv,IDataModel dm, int entryRowIndex,String tabPageKey) {
        // Any other tab key leaves the suffix empty, so the unsuffixed fields entryseq,
        // entrymaterial and entryunit are written.
        String suffix = "";//字段后缀
        if("tabpage_matchctlentry".equals(tabPageKey)){//选配置、工艺控制
            suffix = "_optctl";
        }
        if("tabpage_chararule".equals(tabPageKey)){//组件特征
            suffix = "_rulctl";
        }
        //动态对象
        DynamicObject entryObj = dm.getEntryRowEntity("entry",entryRowIndex);
        dm.beginInit();
        // The panel shows a 1-based row number, e.g. index 0 shows 1.
        dm.setValue("entryseq"+suffix,entryRowIndex + 1);
        dm.setValue("entrymaterial"+suffix,entryObj.get("entrymaterialid"));
        dm.setValue("entryunit"+suffix,entryObj.get("entryunit"));
        dm.endInit();
        // Only the option tab gets its option fields and enable states refreshed; the
        // characteristic tab gets only the three shared fields.
        if("_optctl".equals(suffix)) {//选配置、工艺控制
            showMatchCtlEntry(fv,dm,suffix,entryObj, entryRowIndex);
        }
        fv.updateView("tabpage_matchctlentry");
        fv.updateView("fsp_chararule");
    }

    /**
     * 显示选配置页签信息
     */
    private static void showMatchCtlEntry(IFormView fv,IDataModel dm,String suffix, DynamicObject entryObj, int entryRowIndex) {
        dm.beginInit();
        dm.setValue("opt"+suffix,entryObj.get("opt"));
        dm.setValue("preferopt"+suffix,entryObj.get("preferopt"));
        dm.setValue("mutuexcopt"+suffix,entryObj.get("mutuexcopt"));
        dm.setValue("qtyopt"+suffix,entryObj.get("qtyopt"));
        dm.setValue("maxqtyopt"+suffix,entryObj.get("maxqtyopt"));
        dm.setValue("minqtyopt"+suffix,entryObj.get("minqtyopt"));
        dm.endInit();
        // The material is read through the data model for this row. Without one, the panel values
        // are already filled, but the enable states are left as they were.
        DynamicObject entryMatObj = (DynamicObject)dm.getValue("entrymaterialid",entryRowIndex);
        if(entryMatObj == null){
            fv.showErrorNotification(ResManager.loadKDString("请先填写组件编码。","MFTSuperBomEditBusiness_0",
                    "mmc-fmm-business",new Object[0]));
            return;
        }
        String configProperties = entryMatObj.getString("configproperties");
        // For configproperties "3" the opt and preferopt panel fields are locked and cleared;
        // other values re-enable both.
        if ("3".equals(configProperties)) {
            fv.setEnable(Boolean.FALSE, new String[]{"opt_optctl"});
            fv.setEnable(Boolean.FALSE, new String[]{"preferopt_optctl"});
            dm.setValue("preferopt_optctl", Boolean.valueOf(false));
            dm.setValue("opt_optctl", Boolean.valueOf(false));
            fv.updateView("fpl_opt");//禁用要刷新
        } else {
            fv.setEnable(true, new String[]{"opt_optctl"});
            fv.setEnable(true, new String[]{"preferopt_optctl"});
        }
        Object opt = entryObj.get("opt");
        // An explicit false opt also locks and clears preferopt, matching updateOptCtl; a null opt
        // leaves the state set above.
        if(StringUtils.isNotBlank(opt) && !(Boolean) opt){
            fv.setEnable(Boolean.FALSE, new String[]{"preferopt_optctl"});
            dm.setValue("preferopt_optctl", false);
        }
        // The cast expects qtyopt_optctl to hold a non-null Boolean; the min and max quantity
        // fields are editable only while it is true.
        if(!(Boolean)dm.getValue("qtyopt_optctl")){
            fv.setEnable(Boolean.FALSE, new String[]{"minqtyopt_optctl"});
            fv.setEnable(Boolean.FALSE, new String[]{"maxqtyopt_optctl"});
        }else{
            fv.setEnable(Boolean.TRUE, new String[]{"minqtyopt_optctl"});
            fv.setEnable(Boolean.TRUE, new String[]{"maxqtyopt_optctl"});
        }
    }

    /**
     * 选配置、工艺控制变更
     */
    public static void changeOptVal(
            IFormView fv, IDataModel dm, String propertyName, int entryRowIndex, ChangeData changeSet) {
        String valideMessage = "";
        switch (propertyName) {
            case "opt_optctl":
                updateOptCtl(fv, dm, changeSet);
                break;
            case "qtyopt_optctl":
                setQtyOptEnable(fv, changeSet);
                defaultQtyOpt(fv, dm, entryRowIndex, changeSet);
                break;
            case "maxqtyopt_optctl":
                valideMessage = checkOptQtyMessage(fv, entryRowIndex, changeSet,propertyName);
                break;
            case "minqtyopt_optctl":
                valideMessage = checkOptQtyMessage(fv, entryRowIndex, changeSet,propertyName);
                break;
            case "preferopt_optctl":
                updateFirstChoose(fv , entryRowIndex , changeSet );
                break;
            default:
                break;
        }
        // A failed quantity check returns here, so the entry row keeps its old value while the
        // panel field has already been reverted.
        if (valideMessage.length() > 0) {
            fv.showTipNotification(valideMessage);
            return;
        }

        // Write-back targets the entry's current row, not entryRowIndex, and strips the suffix,
        // e.g. maxqtyopt_optctl becomes maxqtyopt.
        int rowNum = dm.getEntryCurrentRowIndex("entry");
        String entryFieldName = propertyName.replace("_optctl","");
        DynamicObjectCollection col = dm.getEntryEntity("entry");
        DataEntityPropertyCollection properties = col.get(rowNum).getDataEntityType().getProperties();
        // Panel fields with no matching property on the entry row are not copied.
        if(properties.containsKey(entryFieldName)){
            dm.setValue(entryFieldName,dm.getValue(propertyName),rowNum);
        }
    }

    /**
     * 更新首选物料标志
     */
    private static void updateFirstChoose(IFormView fv , int entryRowIndex , ChangeData changeSet ){
        IDataModel dm = fv.getModel();
        // Unchecking needs nothing here; changeOptVal's write-back stores false on the current
        // row.
        boolean firstChoose = (boolean)changeSet.getNewValue();
        if(!firstChoose){
            return;
        }
        DynamicObjectCollection supBomEntryCol = dm.getEntryEntity("entry");
        // Keeps at most one row preferred by clearing every row and then setting the edited one,
        // e.g. checking row 2 clears the flag on row 0.
        for(DynamicObject supBomEntry : supBomEntryCol ){
            supBomEntry.set("preferopt",false);
        }
        DynamicObject entryObj = supBomEntryCol.get(entryRowIndex);
        entryObj.set("preferopt",true);

    }
    
    private static void updateOptCtl(IFormView fv,IDataModel dm,ChangeData changeSet) {
        Object propValueObj = changeSet.getNewValue();
        if(StringUtils.isNotBlank(propValueObj) && (Boolean) propValueObj){
            fv.setEnable(true, new String[]{"preferopt_optctl"});
        }else{
            fv.setEnable(Boolean.FALSE, new String[]{"preferopt_optctl"});
            // Unchecking opt also clears preferopt_optctl, so the preferred flag never stays on
            // while opt is off.
            dm.setValue("preferopt_optctl", false);
        }
    }

    private static void setQtyOptEnable(IFormView fv,ChangeData changeSet) {
        Object propValueObj = changeSet.getNewValue();
        if(StringUtils.isNotBlank(propValueObj) && (Boolean) propValueObj){
            fv.setEnable(true, new String[]{"minqtyopt_optctl"});
            fv.setEnable(true, new String[]{"maxqtyopt_optctl"});
        }else{
            fv.setEnable(Boolean.FALSE, new String[]{"minqtyopt_optctl"});
            fv.setEnable(Boolean.FALSE, new String[]{"maxqtyopt_optctl"});
        }
        fv.updateView("minqtyopt_optctl");
        fv.updateView("maxqtyopt_optctl");
    }

    private static void defaultQtyOpt(IFormView fv,IDataModel dm, int entryRowIndex, ChangeData changeSet) {
        Object propValueObj = changeSet.getNewValue();
        // Turning quantity control off zeroes both limits. Turning it on fills them only when both
        // are still 0, e.g. entryqty 2 with limits 0 and 0 gives min 2 and max 2. Existing
        // non-zero limits are kept.
        if(!(Boolean) propValueObj ){
            dm.setValue("minqtyopt_optctl",BigDecimal.ZERO);
            dm.setValue("maxqtyopt_optctl",BigDecimal.ZERO);
        }else{
            BigDecimal maxQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "maxqtyopt_optctl");
            BigDecimal minQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "minqtyopt_optctl");
            BigDecimal entryqty = MMCUtils.getDataModelBigDecimalData(dm, "entryqty",entryRowIndex);

            if(maxQtyOpt.compareTo(BigDecimal.ZERO) == 0 && minQtyOpt.compareTo(BigDecimal.ZERO) == 0){
                dm.setValue("maxqtyopt_optctl",entryqty);
                dm.setValue("minqtyopt_optctl",entryqty);
            }
        }
    }

    /**
     * 校验选配置数量控制
     */
    private static String checkOptQtyMessage(
            IFormView fv, int entryRowIndex, ChangeData changeSet, String propertyName) {
        String errMessage = "";
        IDataModel dm = fv.getModel();
        BigDecimal maxQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "maxqtyopt_optctl");
        BigDecimal minQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "minqtyopt_optctl");
        // Equal limits pass. With min 5 and max 3 the check fails, the edited field is put back to
        // its old value and the message names row entryRowIndex + 1.
        if(minQtyOpt.compareTo(maxQtyOpt) > 0){
            dm.beginInit();
            dm.setValue(propertyName, changeSet.getOldValue());
            dm.endInit();
            fv.updateView(propertyName);
            errMessage = String.format(ResManager.loadKDString("组件第%s行,选配控制“最小数量”大于“最大数量”"
                                ,"MFTSuperBomEditBusiness_1","mmc-fmm-business"
                                ,new Object[0])
                        ,entryRowIndex + 1);
        }
        return errMessage;
    }

    public static void fieldMustInput(IFormView fv, IDataModel dm ) {

        // The control is fetched first; the method then returns with no change when the header has
        // no material or the material has no masterid.
        FieldEdit optioncontrolEdit = fv.getControl("optioncontrol");
        DynamicObject matInfoObj = (DynamicObject) dm.getValue("material");
        if(matInfoObj == null){
            return;
        }
        DynamicObject matObj = matInfoObj.getDynamicObject("masterid");
        if(matObj == null){
            return;
        }
        String configproperties = matObj.getString("configproperties");
        // For "3" optioncontrol becomes required and defaults to 'A'; otherwise it is cleared and
        // made optional.
        if("3".equals(configproperties)){//选配
            optioncontrolEdit.setMustInput(true);
            dm.setValue("optioncontrol",'A');
        }else{
            dm.setValue("optioncontrol",null);
            optioncontrolEdit.setMustInput(false);
        }
    }
}
