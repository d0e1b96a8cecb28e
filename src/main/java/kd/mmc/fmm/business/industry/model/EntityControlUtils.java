/*
 * Reads a form's layout controls and moves values between a data model and the string form kept in
 * a BaseDataConfig. getControlApByEntityId loads the form's runtime metadata bound to its entity
 * metadata and returns its control list. findContrl, findParentContrl and setAllContrlVisbleFalse
 * all work on that list, matching keys and ids without regard to case. setDefaultValue and
 * getValue share one string format chosen by property type: a single base data field holds one
 * numeric id, a multi base data field holds ids joined by ";", and other fields hold their plain
 * value.
 */
package kd.mmc.fmm.business.industry.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.industry.model.bean.BaseDataConfig;

public class EntityControlUtils {
	
	/**
	 * The id looked up from the form number is used to read both the form and the entity runtime
	 * metadata. Binding the two before calling getItems lets the returned controls refer to entity
	 * fields.
	 */
	public static List<ControlAp<?>> getControlApByEntityId(String formId) {
        String idByNumber = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata)MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
        formMeta.bindEntityMetadata(entitymeta);
        return formMeta.getItems();
    }
	
	public static void setDefaultValue(IDataModel model, BaseDataConfig baseDataConfig) {
        String fieldtag = baseDataConfig.getFieldtag();
        // A dotted tag such as "entry.qty" is cut to its last segment "qty", because findProperty
        // and setValue take the bare field key. A tag that starts with a dot has indexOf 0 and is
        // left whole.
        if (fieldtag.indexOf(".") > 0) {
            String[] split = StringUtils.split(fieldtag, ".");
            fieldtag = split[split.length - 1];
        }
        DynamicObject dataEntity = model.getDataEntity();
        MainEntityType dataEntityType = (MainEntityType)dataEntity.getDataEntityType();
        // An unknown tag gives a property that matches no instanceof branch, so it falls to the
        // last branch and gets the plain default value.
        IDataEntityProperty property = dataEntityType.findProperty(fieldtag);
        if (property instanceof BasedataProp) {
            String value = baseDataConfig.getDefaultvalue_tag();
            if (StringUtils.isNotBlank(value)) {
                // A non-numeric id string throws NumberFormatException here. A blank tag value
                // leaves the field unchanged.
                long baseDataId = Long.parseLong(value);
                model.setValue(fieldtag, baseDataId);
            }
        }else if (property instanceof MulBasedataProp) {
        	String value = baseDataConfig.getDefaultvalue_tag();
        	if (StringUtils.isNotBlank(value)) {
        		String baseDataEntityId = null;
        		if (property instanceof MulBasedataProp){
        			baseDataEntityId =  ((MulBasedataProp)property).getBaseEntityId();
        		}
        		if (property instanceof BasedataProp){
        			baseDataEntityId =  ((BasedataProp)property).getBaseEntityId();
        		}
        		// The current collection is read only to borrow its row type. The new collection
        		// replaces the existing selection rather than adding to it.
        		DynamicObjectCollection mulBaseDataColDy = (DynamicObjectCollection) model.getValue(fieldtag);
        		DynamicObjectCollection mulDys = new DynamicObjectCollection();
        		// For example, "101;102" builds two rows whose fbasedataid holds base data objects
        		// with ids 101 and 102. An empty segment, as in "1;;2", fails in parseLong.
        		String[] split = value.split(";");
        		for (String s : split) {
        			DynamicObject obj = new DynamicObject(mulBaseDataColDy.getDynamicObjectType());
        			DynamicObject baseDataObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(baseDataEntityId));
        			baseDataObj.set("id", Long.parseLong(s));
        			obj.set("fbasedataid", baseDataObj);
        			mulDys.add(obj);
        		}
        		model.setValue(fieldtag, mulDys);
        	}
        }else if (property instanceof ComboProp || property instanceof BooleanProp) {
        	// Combo and boolean fields take the raw string from getDefaultvalue_tag, while all
        	// other fields take getDefaultvalue.
        	model.setValue(fieldtag, baseDataConfig.getDefaultvalue_tag());
        }else {
            model.setValue(fieldtag, baseDataConfig.getDefaultvalue());
        }
    }
	
	/**
	 * Returns null only for a null model or a blank tag. Otherwise the result is never null: an
	 * empty base data field or a null plain value gives "". Multi base data rows give their
	 * fbasedataid_id values joined by ";", which is the same format setDefaultValue parses, and an
	 * empty collection gives "".
	 */
	public static String getValue(IDataModel model, String fieldTag) {
        if (model == null || StringUtils.isBlank(fieldTag)) {
            return null;
        }
        if (fieldTag.indexOf(".") > 0) {
            String[] split = StringUtils.split(fieldTag, ".");
            fieldTag = split[split.length - 1];
        }
        DynamicObject dataEntity = model.getDataEntity();
        MainEntityType dataEntityType = (MainEntityType)dataEntity.getDataEntityType();
        IDataEntityProperty property = dataEntityType.findProperty(fieldTag);
        String result;
        Object value = model.getValue(fieldTag);
        if (property instanceof BasedataProp) {
            DynamicObject object = (DynamicObject)value;
            result = object == null ? "" : object.getString("id");
        }else if (property instanceof MulBasedataProp) {
        	DynamicObjectCollection objects = (DynamicObjectCollection)value;
        	List<String> ids = new ArrayList<>(objects.size());
        	for (DynamicObject object : objects) {
        		ids.add(object.getString("fbasedataid_id"));
        	}
        	result = String.join(";", ids);
        }else {
        	result = model.getValue(fieldTag) == null ? "" : model.getValue(fieldTag).toString();
        }
        return result;
	}
	
	/**
	 * Matches keys without regard to case, returns the first control that matches, and returns
	 * null when none does.
	 */
	public static ControlAp<?> findContrl(List<ControlAp<?>> allControlAp, String contrlKey) {
        for (ControlAp<?> controlAp : allControlAp) {
            String key = controlAp.getKey();
            if (StringUtils.equalsIgnoreCase(key, contrlKey)) {
                return controlAp;
            }
        }
        return null;
    }
	
	/**
	 * Adds the control's key, then recurses into the control whose id equals this control's parent
	 * id. The set ends up holding the control and every ancestor, stopping at a blank parent id or
	 * at a parent id that matches no control. A null control adds nothing.
	 */
	public static void findParentContrl(List<ControlAp<?>> allControlAp, ControlAp<?> contrl, Set<String> allShowContrl) {
        if (contrl == null) {
            return;
        }
        String contrlKey = contrl.getKey();
        allShowContrl.add(contrlKey);
        String parentId = contrl.getParentId();
        if (StringUtils.isBlank(parentId)) {
            return;
        }
        for (ControlAp<?> controlAp : allControlAp) {
            String id = controlAp.getId();
            if (StringUtils.equalsIgnoreCase(parentId, id)) {
                findParentContrl(allControlAp, controlAp, allShowContrl);
                return;
            }
        }
    }
	
	/**
	 * Collects every control key except the one equal to entityTypeName, ignoring case, and hides
	 * them all in one setVisible call. Using a set means a repeated key is passed only once.
	 */
	public static void setAllContrlVisbleFalse(IFormView view, String entityTypeName, List<ControlAp<?>> controlApByEntityId) {
        Set<String> initVisibleFalseKeys = new HashSet<>(controlApByEntityId.size());
        for (ControlAp<?> controlAp : controlApByEntityId) {
            String controlKey = controlAp.getKey();
            if (StringUtils.equalsIgnoreCase(entityTypeName, controlKey)) {
                continue;
            }
            initVisibleFalseKeys.add(controlKey);
        }
        view.setVisible(false, initVisibleFalseKeys.toArray(new String[0]));
    }
	
}
