/*
 * Static helpers for a BOM edit form that read the BOM type's purpose, config type, version and
 * validity settings together with the chosen material. They use these to write defaults,
 * visibility, enablement and must-input flags onto an IDataModel and IFormView, or to build
 * QFilters for lookup fields. Purpose "B" switches both header and entry rows from the
 * manufacturing-info material fields to the material-id fields, and the same test decides which
 * entry types and config properties are allowed. Several methods query bd_materialmftinfo,
 * bd_material or pdm_mftbom by material id and create organization. The class keeps no state, so
 * callers must pass the model and view of the same form, and row-level methods expect the row
 * index to exist already.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description BOM单编辑校验函数
 */
public class MFTBomEditbusiness {
    //BOM类型生产目的标识
    private static final String BOMTYPE_PURPOSE = "purpose";
    //BOM类型配置类型标识
    private static final String BOMTYPE_CONFIGTYPE = "configtype";
    //BOM类型有效期类型标识
    private static final String BOMTYPE_VALIDTIMETYPE = "validatetimetype";
    //BOM类型指定有效期标识
    private static final String BOMTYPE_SURETIME = "suretime";

    //私有化构造函数
    private MFTBomEditbusiness() {
    }

    /**
     * @Description 通过物料更改BOM表头的物料设置
     * @param dm      数据模型
     * @param createOrgObj  创建组织对象
     * @param matObj  物料对象
     */
    public static void setMaterialInfoByMaterial(final IDataModel dm, final DynamicObject createOrgObj, final DynamicObject matObj) {
        // Returns without touching the model when either the organization or the material is
        // missing, so the header keeps its previous value.
        if (createOrgObj == null || matObj == null) {
            return;
        }
        DynamicObject baseUnitObj = (DynamicObject) matObj.get("baseunit");
        dm.setValue("unit", baseUnitObj);

        final long orgId = createOrgObj.getLong("id");
        final long matId = matObj.getLong("id");
        // The base-data filter limits manufacturing-info records to those the create organization
        // may use. Combined with status C, enable 1 and masterid equal to the material's id, it
        // selects the record that is written into material below, whether or not one was found.
        final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId);
        final QFilter status = new QFilter("status", "=", "C");
        final QFilter enable = new QFilter("enable", "=", "1");
        final QFilter matFilter = new QFilter("masterid", "=", matId);
        final DynamicObject matInfo = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo",
                new QFilter[]{baseDataFilter, matFilter, status, enable});
        // The write is wrapped in beginInit/endInit so material is set in the model's init mode
        // rather than as an ordinary edit; the two calls must stay paired.
        dm.beginInit();
        dm.setValue("material", matInfo);
        dm.endInit();

    }

    /**
     * @Description 通过物料更改表体物料的设置
     * @param dm      数据模型
     * @param createOrgObj  创建组织对象
     * @param changeData 值改变事件
     * @param rowIndex
     */
    public static void setEntryMaterialInfoByMaterial(final IDataModel dm, final DynamicObject createOrgObj, final ChangeData changeData, final int rowIndex, IFormView fv) {
        // The new value is the material the user picked in the row; the cast assumes the changed
        // field holds a DynamicObject, and a cleared field (null) leaves the row unchanged.
        final Object newValue = changeData.getNewValue();
        if (createOrgObj == null || newValue == null) {
            return;
        }
        final DynamicObject matObj = (DynamicObject) newValue;
        final DynamicObject baseUnitObj = (DynamicObject) matObj.get("baseunit");
        final String configproperties = matObj.getString("configproperties");
        // Row defaults are written before the manufacturing-info lookup, so unit, jump level,
        // backflush "A" and issue mode "11010" apply even when no matching record exists.
        dm.setValue("entryunit", baseUnitObj, rowIndex);
        dm.setValue("entryisjumplevel", false, rowIndex);
        //设置是否倒冲默认值
        dm.setValue("entryisbackflush", "A", rowIndex);
        //设置发料方式默认值
        dm.setValue("entryissuemode", "11010", rowIndex);
        //同步物料的配置属性
        dm.setValue("configproperties", configproperties, rowIndex);
        //配置属性为3时，可选、优选标识置为否
        if ("3".equals(configproperties)) {
            dm.setValue("opt", false, rowIndex);
            dm.setValue("preferopt", false, rowIndex);
        }

        final long orgId = createOrgObj.getLong("id");
        final long matId = matObj.getLong("id");
        final QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId);
        final QFilter status = new QFilter("status", "=", "C");
        final QFilter enable = new QFilter("enable", "=", "1");
        final QFilter matFilter = new QFilter("masterid", "=", matId);


        // Same filter set as the header lookup: org-visible base data, matching masterid, status
        // C, enable 1.
        final DynamicObject matInfo = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo",
                new QFilter[]{orgFilter, matFilter, status, enable});

        // Only a found record supplies the material attribute; when that attribute is "10020", the
        // jump-level value written as false above is replaced with "1".
        if(matInfo!=null){
            String materialattr=matInfo.getString("materialattr");
            dm.setValue("entrymaterialattr",matInfo.getString("materialattr"),rowIndex);
            //物料属性为10020时设置为跳层
            if("10020".equals(materialattr)){
                dm.setValue("entryisjumplevel", "1", rowIndex);
            }
        }

        // entrymaterial is written in init mode even when matInfo is null, which clears the row's
        // manufacturing-info field.
        dm.beginInit();
        dm.setValue("entrymaterial", matInfo, rowIndex);
        dm.endInit();
    }

    /**
     * @param dm   数据模型
     * @Description 删除copentry分录中类型为10740或物料为空的行
     */
    public static void DeleteCOPENTRY(final IDataModel dm) {
        // Walks backward so deleting row i never shifts rows still to be visited. For example,
        // with rows 0 to 3 where rows 1 and 2 match, row 2 is removed and then row 1, leaving the
        // original rows 0 and 3; a forward loop would skip the row after each deletion.
        final DynamicObjectCollection entryCol = dm.getEntryEntity("copentry");
        if (entryCol != null) {
            for (int i = entryCol.size() - 1; i >= 0; i--) {
                final DynamicObject item = entryCol.get(i);
                if ("10740".equals(item.getString("copentrytype"))) {
                    dm.deleteEntryRow("copentry", i);
                } else if (item.get("copentrymaterialid") == null) {
                    dm.deleteEntryRow("copentry", i);
                }
            }
        }
    }

    /**
     * @param dm 界面模型
     * @Description 清空物料、版本及各分录数据
     */
    public static void reSetFormDFata(final IDataModel dm) {

        // Clears the header material ids and version, then removes every row of the four entries;
        // each null check covers an entry the form may not have.
        dm.setValue("materialid", null);
        dm.setValue("material", null);

        dm.setValue("version", null);
        final DynamicObjectCollection entryCol = dm.getEntryEntity("entry");
        final DynamicObjectCollection copEntryCol = dm.getEntryEntity("copentry");
        final DynamicObjectCollection qtyEntryCol = dm.getEntryEntity("qtyentry");
        final DynamicObjectCollection setEntryCol = dm.getEntryEntity("setupentry");
        if (entryCol != null) {
            dm.deleteEntryData("entry");
        }
        if (copEntryCol != null) {
            dm.deleteEntryData("copentry");
        }
        if (qtyEntryCol != null) {
            dm.deleteEntryData("qtyentry");
        }
        if (setEntryCol != null) {
            dm.deleteEntryData("setupentry");
        }


    }

    /**
     * @param view    界面视图
     * @param typeObj BOM类型
     * @Description 根据BOM类型的生产目的，将字段物料与字段用产品标识显示与隐藏
     */
    public static void matOrMatId(final DynamicObject typeObj, final IFormView view) {

        // typeObj must be non-null here, unlike most helpers. Purpose B shows materialid with its
        // name and model and makes it required; any other purpose, including a missing one, shows
        // material instead and moves the required flag to it.
        final BasedataEdit matEdit = view.getControl("material");
        final BasedataEdit matIdEdit = view.getControl("materialid");
        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        if ("B".equals(purpose)) {
            //目的为事务性生产
            view.setVisible(false, "material");
            view.setVisible(false, "materialname");
            view.setVisible(false, "materialmodel");
            view.setVisible(true, "materialid");
            view.setVisible(true, "materialidname");
            view.setVisible(true, "materialidmodel");
            matEdit.setMustInput(false);
            matIdEdit.setMustInput(true);
        } else {
            view.setVisible(true, "material");
            view.setVisible(true, "materialname");
            view.setVisible(true, "materialmodel");
            view.setVisible(false, "materialid");
            view.setVisible(false, "materialidname");
            view.setVisible(false, "materialidmodel");
            matEdit.setMustInput(true);
            matIdEdit.setMustInput(false);
        }
    }

    /**
     * @param view        界面视图
     * @param typeObj     BOM类型
     * @param dm          数据模型
     * @param isResetVal
     * @Description 判断表体物料或物料编码是否能够输入
     */
    public static void isEntryMatInfoEnable(final DynamicObject typeObj, final IFormView view, final IDataModel dm, final boolean isResetVal) {
        // Column visibility is applied to the whole grid first, then each existing row gets its
        // input state from setEntryFieldInput. featuretype and hasconfigrule are shown only when
        // purpose and config type are both B.
        final DynamicObjectCollection entryCol = dm.getEntryEntity("entry");
        if (typeObj == null) {
            return;
        }
        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        final String configType = typeObj.getString(BOMTYPE_CONFIGTYPE);
        if ("B".equals(purpose)) {
            //如果走事务性的生产
            view.setVisible(false, "entrymaterial");
            view.setVisible(false, "entrymaterialname_r");
            view.setVisible(false, "entrymaterialmodel_r");
            view.setVisible(true, "entrymaterialid");
            view.setVisible(true, "entrymatidname");
            view.setVisible(true, "entrymatidmodel");
            if ("B".equals(configType)) {
                view.setVisible(true, "featuretype");
                view.setVisible(true, "hasconfigrule");
            } else {
                view.setVisible(false, "featuretype");
                view.setVisible(false, "hasconfigrule");
            }
        } else {
            //如果走常规的生产
            view.setVisible(true, "entrymaterial");
            view.setVisible(true, "entrymaterialname_r");
            view.setVisible(true, "entrymaterialmodel_r");
            view.setVisible(false, "entrymaterialid");
            view.setVisible(false, "entrymatidname");
            view.setVisible(false, "entrymatidmodel");
            view.setVisible(false, "featuretype");
            view.setVisible(false, "hasconfigrule");
        }
        // With no rows, only the column visibility above is applied.
        if (entryCol == null || entryCol.isEmpty()) {
            return;
        }
        for (int i = 0; i < entryCol.size(); i++) {
            final DynamicObject entryObj = entryCol.get(i);
            setEntryFieldInput(entryObj, purpose, view, dm, isResetVal, i);

        }

    }

    /**
     * @Description 设置表体物料的输入状态
     * @param entryObj
     * @param purpose
     * @param view
     * @param dm
     * @param isResetVal
     * @param i
     */
    public static void setEntryFieldInput(final DynamicObject entryObj, final String purpose, final IFormView view, final IDataModel dm, final boolean isResetVal, final int i) {

        // Controls are fetched per row through getFlexControl, so every call affects only row i.
        final BasedataEdit entryMatInfoEdit = view.getFlexControl("entrymaterial", i);
        final BasedataEdit entryMatEdit = view.getFlexControl("entrymaterialid", i);
        final BasedataEdit entryfeatureEdit = view.getFlexControl("featuretype", i);

        // Under purpose B only entry types A and B are handled; any other type leaves the row's
        // enablement as it was. With isResetVal set, the field that becomes disabled is also
        // cleared, so switching a row from A to B drops its entrymaterialid, and switching from B
        // to A drops its featuretype.
        if ("B".equals(purpose)) {
            //设置表体中事务性的可录入性
            final String entryType = entryObj.getString("entrytype");
            //类型A：物料、版本可录入，配置特征不可录入
            if ("A".equals(entryType)) {
                view.setEnable(true, i, "entrymaterialid");
                view.setEnable(false, i, "featuretype");
                view.setEnable(true, i, "entryversion");
                if (isResetVal) {
                    dm.setValue("featuretype", null, i);
                }
            }
            //类型B：物料、版本不可录入，配置特征可录入
            if ("B".equals(entryType)) {
                view.setEnable(false, i, "entrymaterialid");
                view.setEnable(true, i, "featuretype");
                view.setEnable(false, i, "entryversion");
                if (isResetVal) {
                    dm.setValue("entrymaterialid", null, i);
                }
            }
        } else {
            // For other purposes only the must-input flags change; the enable state of the row's
            // fields is left as it was.
            entryMatEdit.setMustInput(false);
            entryMatInfoEdit.setMustInput(true);
            entryfeatureEdit.setMustInput(false);
        }

    }

    /**
     * @param dm          数据模型
     * @param changeData  值改变事件数据对象
     * @param rowIndex    行号
     * @Description 根据配置特征改变设置基本单位与发料方式
     */
    public static void setDefaultValueByFeatureType(final IDataModel dm, final ChangeData changeData, final int rowIndex) {
        // Mirrors the defaults used when an entry material changes, except that the unit comes
        // from the feature type's basicunit; a null new value, as when the feature type is
        // cleared, leaves the row untouched.
        final Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        final DynamicObject featureTypeObj = (DynamicObject) newValue;
        //设置默认的基本单位等于配置特征的基本单位
        final DynamicObject basicUnit = (DynamicObject) featureTypeObj.get("basicunit");
        dm.setValue("entryunit", basicUnit, rowIndex);
        //设置不越级 为false
        dm.setValue("entryisjumplevel", false, rowIndex);
        //设置是否倒冲默认值
        dm.setValue("entryisbackflush", "A", rowIndex);
        //设置发料方式默认值
        dm.setValue("entryissuemode", "11010", rowIndex);
    }

    /**
     * @param typeObj  BOM类型
     * @param matObj   物料
     * @Description 根据是否允许版本字段，创建版本过滤器
     */
    public static QFilter createVerFilter(final DynamicObject typeObj, final DynamicObject matObj) {
        // A null result means no restriction on the version lookup. For example, isversion true
        // with rule id 5, purpose B and material id 100 yields bomversionrule = 5 and material =
        // 100; isversion false with a purpose other than B yields null.
        if (typeObj == null || matObj == null) {
            return null;
        }
        //初始化过滤器
        QFilter ruleFilter = null;
        // When versions are enabled but no version rule is set, no rule condition is added, and
        // the material condition below, if any, stands alone.
        if (typeObj.getBoolean("isversion")) {
            //如果选择为启用版本
            //判断BOM版本规则
            final DynamicObject versionRuleObj = typeObj.getDynamicObject("versionrule");
            if (versionRuleObj != null) {
                final long ruleId = versionRuleObj.getLong("id");
                ruleFilter = new QFilter("bomversionrule", "=", ruleId);
            }
        }
        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        if ("B".equals(purpose)) {
            //如果是事务性生产
            final long matId = matObj.getLong("id");
            final QFilter matFilter = new QFilter("material", "=", matId);
            if (ruleFilter != null) {
                ruleFilter.and(matFilter);
            } else {
                ruleFilter = matFilter;
            }
        }
        return ruleFilter;
    }


    /**
     * @param matObj     物料
     * @param bomTypeObj BOM类型
     * @Description 过滤表体物料字段，排除本物料，事务性BOM按配置属性过滤
     */
    public static QFilter filterEntryMaterial(final DynamicObject matObj, final DynamicObject bomTypeObj) {
        if (matObj == null || bomTypeObj == null) {
            return null;
        }
        //过滤本行ID
        final long matId = matObj.getLong("id");
        // Excluding the header material's own id keeps a BOM from listing its own material as a
        // component. Under purpose B the allowed config properties are narrowed further: a
        // material with "3" allows only "" and "1"; otherwise "2" is added, and "3" is added too
        // unless config type is B. For example, config type A with material "1" allows "", "1",
        // "2" and "3".
        final QFilter filter = new QFilter("id", "!=", matId);
        final String purpose = bomTypeObj.getString(BOMTYPE_PURPOSE);
        final String configType = bomTypeObj.getString(BOMTYPE_CONFIGTYPE);
        if ("B".equals(purpose)) {
            final String configproperties = matObj.getString("configproperties");
            final List<String> list =new ArrayList<>(10);
            list.add("");
            list.add("1");
            if (!"3".equals(configproperties)) {
                //物料配置属性不为3时允许配置属性2
                list.add("2");
                //配置类型不为B时允许配置属性3
                if (!"B".equals(configType)) {
                    list.add("3");
                }
            }
            filter.and(new QFilter("configproperties", "in", list));
        }
        return filter;
    }

    /**
     * @param typeObj  BOM类型, 如BOM类型不是事务性且需配置特征，则将表体的类型字段设置为A并锁定
     * @param view
     * @param dm       数据模型
     */
    public static void setEntryType(final DynamicObject typeObj, final IFormView view, final IDataModel dm) {
        // When purpose and config type are both B, each row's entrytype stays editable and keeps
        // its value; in every other case every row is forced to "A" and locked. Only rows present
        // at call time are changed, so rows added later need the call again.
        final DynamicObjectCollection entryCol = dm.getEntryEntity("entry");
        if (typeObj == null || entryCol == null || entryCol.isEmpty()) {
            return;
        }
        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        final String configType = typeObj.getString(BOMTYPE_CONFIGTYPE);
        for (int i = 0; i < entryCol.size(); i++) {
            //如果类型为事务性可用BOM且需要配置特征，则类型可录入
            if ("B".equals(purpose)
                    && "B".equals(configType)) {
                view.setEnable(Boolean.TRUE, i, "entrytype");

            } else {
                dm.setValue("entrytype", "A", i);
                view.setEnable(Boolean.FALSE, i, "entrytype");
            }
        }
    }

    /**
     * @param typeObj   BOM类型
     * @param dm        数据模型
     * @Description 设置将有效期设置为指定的字段
     */
    public static void setValidateTime(final DynamicObject typeObj, final IDataModel dm, final int index) {
        // Only validity type B copies the type's suretime into the given row's entryvaliddate;
        // other types leave the row unchanged, and a missing suretime writes null.
        if (typeObj == null) {
            return;
        }
        final String validatetimetype = typeObj.getString(BOMTYPE_VALIDTIMETYPE);
        if ("B".equals(validatetimetype)) {
            final Date suretime = typeObj.getDate(BOMTYPE_SURETIME);
            dm.setValue("entryvaliddate", suretime, index);
        }
    }

    /**
     * @param dm        数据模型
     * @Description 判断BOM是否需要配置特征
     */
    public static boolean isConfigType(final IDataModel dm) {
        // Returns true exactly when the header type's purpose is B; the configtype field is not
        // read.
        final DynamicObject typeObj = dm.getValue("type") == null ? null : (DynamicObject) dm.getValue("type");
        if (typeObj == null) {
            return false;
        }
        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        if ("B".equals(purpose)) {
            return true;
        }
        return false;
    }

    /**
     * @Description 根据辅助属性是否可录入来设置是否必填
     */
    public static void setAuxpMustInput(final IFormView fv, final IDataModel dm,
                                        final boolean isAuxpMustInput, final int rowIndex, final String fieldName) {
        // A rowIndex of zero or more targets that row's cell, and a negative one targets the
        // header field. When input is not required, the value is cleared and the field is disabled
        // and made optional; otherwise the field is enabled and required and keeps its value. Only
        // the row branches call updateView to refresh the cell. fieldName must name a
        // flex field.
        if (!isAuxpMustInput) {
            if (rowIndex >= 0) {
                final FlexEdit fieldEdit = fv.getFlexControl(fieldName, rowIndex);
                dm.setValue(fieldName, null, rowIndex);
                fv.setEnable(false, rowIndex, new String[]{fieldName});
                fieldEdit.setMustInput(false);
                fv.updateView(fieldName, rowIndex);
                return;
            } else {
                final FlexEdit fieldEdit = fv.getControl(fieldName);
                dm.setValue(fieldName, null);
                fv.setEnable(false, new String[]{fieldName});
                fieldEdit.setMustInput(false);
                return;
            }

        }
        if (rowIndex >= 0) {
            final FlexEdit fieldEdit = fv.getFlexControl(fieldName, rowIndex);
            fv.setEnable(true, rowIndex, new String[]{fieldName});
            fieldEdit.setMustInput(true);
            fv.updateView(fieldName, rowIndex);
            return;
        }

        final FlexEdit fieldEdit = fv.getControl(fieldName);
        fv.setEnable(true, new String[]{fieldName});
        fieldEdit.setMustInput(true);
    }

    /**
     * @Description 设置每一行辅助属性的是否必录
     */
    public static void setEntryColAuxpMustImput(final IFormView fv, final IDataModel dm,
                                                final String entryName, final DynamicObject typeObj, final String matfieldName, final String fieldName) {
        // Each row is judged by its own material, read from matfieldName, against the shared BOM
        // type and the header create organization, which is read again on every pass. The
        // collection is used without a null check, so entryName must name an entry on the form.
        final DynamicObjectCollection entryCol = dm.getEntryEntity(entryName);
        if (entryCol.isEmpty()) {
            return;
        }
        for (int i = 0; i < entryCol.size(); i++) {
            final DynamicObject entryObj = entryCol.get(i);
            final DynamicObject entryMatObj = entryObj.getDynamicObject(matfieldName);
            final DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject) dm.getValue("createorg");
            final boolean isAuxpMustInput = isAuxpMustInput(entryMatObj, typeObj, createOrgObj);
            setAuxpMustInput(fv, dm, isAuxpMustInput, i, fieldName);
        }
    }

    /**
     * @Description 主物料辅助属性是否必填
     */
    public static boolean isAuxpMustInput(final DynamicObject matInfoObj, final DynamicObject typeObj, final DynamicObject createOrgObj) {

        // Returns true only when the material uses auxiliary properties, at least one auxiliary
        // row affects planning, and the manufacturing info marks BOM auxiliary properties as
        // required; purpose B always gives false.
        if (matInfoObj == null || typeObj == null) {
            return false;
        }
        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        if ("B".equals(purpose)) {
            //事务性：辅助属性不启用
            return false;
        }

        boolean isbompauxattmust = false;
        DynamicObject matObj = null;
        // Accepts either a bd_materialmftinfo record, whose flag is read directly and whose master
        // material comes from masterid, or a material. For a material, the info is looked up by
        // masterid and createorg only, with no status or enable filter, so createOrgObj must be
        // non-null on that path; when no info is found the flag stays false.
        final String entityName = matInfoObj.getDynamicObjectType().getName();
        if ("bd_materialmftinfo".equals(entityName)) {
            isbompauxattmust = matInfoObj.getBoolean("isbompauxattmust");
            matObj = matInfoObj.getDynamicObject("masterid");
        } else {
            //传入为物料时，按创建组织查找物料生产信息
            matObj = matInfoObj;
            final QFilter matfilter = new QFilter("masterid", "=", matInfoObj.getLong("id"));
            final QFilter orgfilter = new QFilter("createorg", "=", createOrgObj.getLong("id"));
            final DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo",
                    "id,isbompauxattmust", new QFilter[]{matfilter, orgfilter});
            if (materialInfo != null) {
                isbompauxattmust = materialInfo.getBoolean("isbompauxattmust");
            }
        }

        //辅助属性启用逻辑：物料中启用辅助属性，且至少有一个辅助属性参与计划，并且生产信息中BOM辅助属性必录

        final QFilter matFilter = new QFilter("id", "=", matObj.getLong("id"));
        // Only the fields the check needs are loaded, through the cache. For example, isuseauxpty
        // true with auxiliary rows whose isaffectplan is false and true, plus a required flag of
        // true, returns true; the same material with the flag false returns false.
        final DynamicObject loadMatObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                "id,isuseauxpty,auxptyentry.isaffectplan", new QFilter[]{matFilter});

        final boolean isuseauxpty = loadMatObj.getBoolean("isuseauxpty");
        if (!isuseauxpty) {
            return false;
        }
        final DynamicObjectCollection auxpCol = loadMatObj.getDynamicObjectCollection("auxptyentry");
        boolean flag = false;
        for (final DynamicObject auxpObj : auxpCol) {
            final boolean isaffectplan = auxpObj.getBoolean("isaffectplan");
            if (isaffectplan) {
                flag = true;
                break;
            }
        }
        if (flag && isbompauxattmust) {
            //辅助属性启用，并且有计划属性，BOM行是需要录入
            return true;
        }
        return false;
    }


    /**
     * @Description 生产目的为C时配置编码必填，否则不必填并清空配置编码
     */
    public static void showConfigCode(final IFormView fv, final IDataModel dm) {
        // Purpose C makes configuredcode required. Any other purpose makes it optional and clears
        // it, and a missing type leaves both the flag and the value as they are.
        final BasedataEdit configcodeEdit = fv.getControl("configuredcode");
        final DynamicObject typeObj = (DynamicObject) dm.getValue("type");
        if (typeObj == null) {
            return;
        }
        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        if ("C".equals(purpose)) {
            configcodeEdit.setMustInput(true);
        } else {
            configcodeEdit.setMustInput(false);
            dm.setValue("configuredcode", null);
        }
    }

    /**
     * @Description 是否启用版本
     */
    public static boolean setBOMVersionMustInput(final IFormView fv, final DynamicObject product, DynamicObject bomType) {

        // Version becomes required when either the BOM type enables versions or the material
        // enables material versions, and the method returns that same decision. The type is
        // reloaded from the cache with only isversion, so a partly loaded type object still yields
        // the flag.
        final BasedataEdit verEdit = fv.getControl("version");
        Boolean isenablematerialversion = MFTBomEditbusiness.isEnableMaterialVersion(product);
        //启用版本
        if (null != bomType) {
            bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), bomType.getDataEntityType().getName(), "isversion");
        }
        final Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(bomType, "isversion");
        if (isVersion || isenablematerialversion) {
            verEdit.setMustInput(true);
            return true;
        } else {
            verEdit.setMustInput(false);
            return false;
        }
    }

    // 判断是否启用物料版本
    public static Boolean isEnableMaterialVersion(final DynamicObject material) {
        // Either a manufacturing-info record or a material is accepted: when masterid holds a
        // DynamicObject, the master material is checked instead. A null material, a missing type
        // or an empty property list all return false.
        if (null == material) {
            return false;
        }
        final Object masterid = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
        DynamicObject mater = material;
        if (masterid instanceof DynamicObject) {
            mater = (DynamicObject) masterid;
        }
        final DynamicObjectType type = mater.getDynamicObjectType();
        if (null == type) {
            return false;
        }
        final DataEntityPropertyCollection properties = type.getProperties();
        if (properties == null || properties.isEmpty()) {
            return false;
        }
        // When the loaded object lacks the isenablematerialversion property, as found by searching
        // the property list's text, the material is reloaded from bd_material with just that field
        // before the flag is read.
        if (!properties.toString().contains("isenablematerialversion")) {
            mater = BusinessDataServiceHelper.loadSingle(mater.getPkValue(), "bd_material", "isenablematerialversion");
        }
        return DynamicObjDataUtil.getDynamicObjectBooleanData(mater, "isenablematerialversion");
    }

    /**
     * A selected co-product info writes its master material into copentrymaterialid at rowIndex,
     * which is unboxed and so must be non-null. A null info clears the field through the overload
     * of setValue that takes no row.
     */
    public static void updateCopEntryMatId(IDataModel dm, DynamicObject copMatInfoObj, Integer rowIndex){
        if(copMatInfoObj==null){
            dm.setValue("copentrymaterialid",null);
            return;
        }
        DynamicObject copMatObj = copMatInfoObj.getDynamicObject("masterid");
        dm.setValue("copentrymaterialid",copMatObj,rowIndex.intValue());
    }

    //insertRowIndex 插入行号，currentRowIndex 当前行号
    public static void setEntryTypeDefault(int insertRowIndex, int currentRowIndex, RowDataEntity[] rowDatas, IDataModel dm) {
        // The source row is the one after insertRowIndex when that index is zero or more,
        // otherwise currentRowIndex; for example, an insert at 2 reads row 3's entrytype. That
        // value, as text, is then copied to every row listed in rowDatas.
        int rowIndex = currentRowIndex;
        if(insertRowIndex>=0){
            rowIndex = insertRowIndex + 1;
        }
        // 获取当前行的类型
        String entryType = String.valueOf(dm.getValue("entrytype", rowIndex));
        if(rowDatas==null){
            return;
        }
        for (int i = 0; i < rowDatas.length; i++) {
            RowDataEntity rowData = rowDatas[i];
            dm.setValue("entrytype", entryType, rowData.getRowIndex());
        }
    }

    /**
     * 调整BOM分录数据后，对该分录的物料更新是否有bom的标识
     * @param dm
     */
    public static void setHasEntryBom(final IDataModel dm){
        // Collects the distinct material ids of the rows and queries pdm_mftbom for records
        // visible to the create organization, enabled, with status C and one of those materials.
        // Each row whose material matches a returned BOM gets hasbom set to true; no row is ever
        // set to false here. For example, rows with materials 10, 20 and 10, and a BOM only for
        // 10, mark rows 0 and 2.
        DynamicObjectCollection entryCol=dm.getEntryEntity("entry");
        final DynamicObject createOrgObj= (DynamicObject) dm.getValue("createorg");
        if(createOrgObj==null){
            return;
        }
        final Set<Long> entryMatSet=new HashSet<>(64);
        for(final DynamicObject entryObj:entryCol){
            final DynamicObject entryMat= entryObj.getDynamicObject("entrymaterialid");
            if(entryMat==null){
                continue;
            }
            entryMatSet.add(entryMat.getLong("id"));
        }
        // With no organization or no row materials, the method returns before any query is run.
        if(entryMatSet.isEmpty()){
            return;
        }

        final QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",createOrgObj.getLong("id"));
        final QFilter matFilter=new QFilter("materialid","in",entryMatSet);
        final QFilter enable=new QFilter("enable","=","1");
        final QFilter status=new QFilter("status","=","C");
        final QFilter[] filters={matFilter,ids,enable,status};

        final String selectFields="id,materialid,version,configuredcode,auxproperty";
        final DynamicObjectCollection existCol= QueryServiceHelper.query("pdm_mftbom",selectFields,filters);

        long entryMatId=0;
        for(int i=0;i<entryCol.size();i++){
            final DynamicObject entryObj=entryCol.get(i);
            final DynamicObject entryMatObj=entryObj.getDynamicObject("entrymaterialid");
            if(entryMatObj==null){
                continue;
            }
            entryMatId=entryMatObj==null?0:entryMatObj.getLong("id");
            for(final DynamicObject existObj:existCol){
                final long existMatId = existObj.getLong("materialid");
                if(entryMatId == existMatId){
                    dm.setValue("hasbom",true,i);
                }
            }
        }
    }

    /**
     * 分录存在子分录数据时，设置有配置规则标识
     * @param dm
     */
    public static void setHasEntryConfigRule(final IDataModel dm){
        // Marks hasconfigrule on every row that has any sub-entry rows; rows without them keep
        // their current value.
        final DynamicObjectCollection entryCol=dm.getEntryEntity("entry");
        for (int i = 0; i < entryCol.size(); i++) {
            final DynamicObject entry= entryCol.get(i);
            final DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
            if(!subEntrys.isEmpty()){
                dm.setValue("hasconfigrule",true,i);
            }
        }
    }

    /**
     * Stricter than setHasEntryConfigRule: returns true only when some sub row carries a
     * chararuleno, so an empty sub-entry, or sub rows without a rule number, give false. rowIndex
     * must be a valid row of entry.
     */
    public static boolean checkHasEntryConfigRule(final IDataModel dm, final int rowIndex) {

        final DynamicObject entry= dm.getEntryEntity("entry").get(rowIndex);
        final DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
        for (final DynamicObject subentry : subEntrys) {
            // 如果有任何一条规则，则返回 true
            if(subentry.get("chararuleno")!=null){
                return true;
            }
        }

        return false;
    }
    /**
     * A null type returns without touching replacenonum; otherwise the field is enabled exactly
     * when issurereplace is true.
     */
    public static void setReplacenoEnable(final DynamicObject typeObj, final IFormView fv) {
        if (typeObj == null) {
            return;
        }
        //按BOM类型的issurereplace控制替代编号是否可录入
        final boolean isSureReplace = typeObj.getBoolean("issurereplace");
        fv.setEnable(isSureReplace, new String[]{"replacenonum"});
    }

    //判断表体是否需要版本号：物料启用版本，或非联副产品且BOM类型启用版本
    public static boolean isEntryMaterialVersion(final DynamicObject materialMft, final DynamicObject bomType, final boolean isCop) {
        // Material versions enabled always gives true. Otherwise a co-product row gives false, and
        // a main-entry row follows the BOM type's isversion. For example, versions off on the
        // material, isCop false and isversion true gives true; the same case with isCop true gives
        // false. A null material or type gives false.
        if(materialMft==null||bomType==null){
            return false;
        }
        //物料启用版本特性
        final Boolean isenablematerialversion = isEnableMaterialVersion(materialMft);
        //BOM类型启用版本特性
        final Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(bomType, "isversion");

        // 物料未启用版本
        if (isenablematerialversion == false) {
            if (isCop == false) {
                // 判断bom版本
                if (isVersion == true) {
                    return true;
                }

                // bom版本判断失败
                return false;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * 根据BOM类型生成物料过滤条件
     * @param typeObj BOM类型
     * @return QFilter属性过滤信息
     */
    public static QFilter getMaterialIdFilter(final DynamicObject typeObj){
        // A null type gives a null filter, which means no restriction; otherwise the type's
        // purpose and config type pick the filter.
        QFilter filter = null;
        if (typeObj == null){
            return filter;
        }

        final String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        final String configType = typeObj.getString(BOMTYPE_CONFIGTYPE);

        return getMaterialIdFilterByPurpose(purpose, configType);
    }

    /**
     * 依据生产目的设置不同的物料控件过滤内容
     * @param purpose    生产目的
     * @param configType 配置类型，仅当生产目的=B时有效
     * @return
     */
    public static QFilter getMaterialIdFilterByPurpose(final String purpose, final String configType){
        // Only purpose B restricts the material lookup, allowing config property "2", plus "3"
        // unless config type is B; every other purpose returns null. Unlike filterEntryMaterial,
        // "" and "1" are not allowed here.
        QFilter filter = null;

        if ("B".equals(purpose)){
            final List<String> list=new ArrayList<>(10);
            list.add("2");
            //配置类型不为B时允许配置属性3
            if (!"B".equals(configType)){
                list.add("3");
            }

            filter = new QFilter("configproperties", "in", list);
        }

        return filter;
    }
}
