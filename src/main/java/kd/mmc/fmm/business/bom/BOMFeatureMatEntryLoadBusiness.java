/*
 * Controls a feature-material tab on a BOM form and fills its entry rows from configuration
 * schemes. setFeatureEntryVisable shows featuremattab only when the type object's purpose and
 * configtype are both "B". showMatEntry reads the featuretype of the selected object and loads the
 * pdm_proconfigscheme records linked to it. It then rewrites the object's featurematentry
 * collection with one row per scheme material. Callers share one instance obtained through
 * getInstance.
 */
package kd.mmc.fmm.business.bom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BOMFeatureMatEntryLoadBusiness {

	private final static String BOMTYPE_PURPOSE = "purpose";
	private final static String BOMTYPE_CONFIGTYPE = "configtype";
	
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static BOMFeatureMatEntryLoadBusiness bomFeatureMatEntryLoadBusiness = null;

	private BOMFeatureMatEntryLoadBusiness() {
	}

	public static BOMFeatureMatEntryLoadBusiness getInstance() {

		if (bomFeatureMatEntryLoadBusiness == null) {
			bomFeatureMatEntryLoadBusiness = new BOMFeatureMatEntryLoadBusiness();
		}

		return bomFeatureMatEntryLoadBusiness;

	}

	public void setFeatureEntryVisable(IFormView fv, DynamicObject typeObj) {

		if (null == typeObj) {
			return;
		}

		String purpose = typeObj.getString(BOMTYPE_PURPOSE);
		String configType = typeObj.getString(BOMTYPE_CONFIGTYPE);
		// Any other pair hides the tab, including a null purpose or configtype.
		if ("B".equals(purpose) && "B".equals(configType)) {
			fv.setVisible(true, new String[] { "featuremattab" });
		} else {
			fv.setVisible(false, new String[] { "featuremattab" });
		}

		fv.updateView();

	}

	public void showMatEntry(DynamicObject selectedObj) {
		Map<Object, DynamicObject> retMap = this.loadFeatureMatList(selectedObj);
		// A null result means the selected object was null or had no featuretype, so the entry
		// collection is left untouched.
		if (null == retMap) {
			return;
		}
		this.showEntryList(selectedObj, retMap);
	}

	public Map<Object, DynamicObject> getFeatureMat(DynamicObject featureTypeObj) {
		if (null == featureTypeObj) {
			return null;
		}
		Set<Long> ids = new HashSet<Long>(1);
		ids.add(featureTypeObj.getLong("id"));
		return loadFeatureMat(ids);
	}
	
	public Map<Object, DynamicObject> getFeatureMat(Set<Long> featureTypeIds) {
		return loadFeatureMat(featureTypeIds);
	}

	private Map<Object, DynamicObject> loadFeatureMatList(DynamicObject selectedObj) {
		if (null == selectedObj) {
			return null;
		}

		DynamicObject featureTypeObj = selectedObj.getDynamicObject("featuretype");
		return getFeatureMat(featureTypeObj);

	}
	
	private Map<Object, DynamicObject> loadFeatureMat(Set<Long> ids) {
		// Keeps only schemes whose featureinfo.featuretype is one of the ids, with status "C" and
		// enable "1".
		QFilter filter = new QFilter("featureinfo.featuretype", "in", ids);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		filter = filter.and(status);
		filter = filter.and(enable);

		// The map is keyed as loadFromCache returns it, and only id, number, materielnum and the
		// feature type are read.
		Map<Object, DynamicObject> retMap = BusinessDataServiceHelper.loadFromCache("pdm_proconfigscheme",
				"id,number,materielnum,featureinfo.featuretype", new QFilter[] { filter });

		return retMap;
	}
	

	private void showEntryList(DynamicObject selectedObj, Map<Object, DynamicObject> dataMap) {

		if (null == dataMap) {
			return;
		}

		// 将数据放到前台界面中
		DynamicObjectCollection matEntry = selectedObj.getDynamicObjectCollection("featurematentry");

		// Existing rows are dropped first, so each call replaces the rows instead of appending to
		// them.
		matEntry.clear();

		Set<Map.Entry<Object, DynamicObject>> dataSet = dataMap.entrySet();

		DynamicObject matObj;
		DynamicObject matEntryObj;
		DynamicObject proConfigPlanObj;
		for (Map.Entry<Object, DynamicObject> mapEntry : dataSet) {
			proConfigPlanObj = mapEntry.getValue();
			// A null scheme ends the whole fill, not just this row, so rows added before it stay
			// and later entries are skipped.
			if (null == proConfigPlanObj) {
				return;
			}
			matObj = proConfigPlanObj.getDynamicObject("materielnum");

			matEntryObj = matEntry.addNew();
			matEntryObj.set("featuremat", matObj);
		}

	}

}
