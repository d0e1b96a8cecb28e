/*
 * Stand-in for the sibling module: the service a Gantt page calls to make a plan version. The page
 * keeps in GanttBigObjectCache under its page id "entityVersionMap", the plan entities with the
 * name of their version field; getResourcePlanList gives the whole records of those entities that
 * belong to the project the page filters on (projectnum.id) and to no version (the live plan).
 */
package kd.bd.mpdm.common.gantt.service;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public interface GanttVersionCreateService {

    void createVersion(DynamicObject version, IFormView formView);

    void setVersionPlans(Map<String, DynamicObject[]> resourcePlanMap, IFormView formView, DynamicObject version);

    @SuppressWarnings("unchecked")
    default Map<String, DynamicObject[]> getResourcePlanList(IFormView formView) {
        Object projectId = GanttUtils.getFilterValue("projectnum.id", formView.getPageId());
        Map<String, String> entityVersionMap = (Map<String, String>) GanttBigObjectCache.get(formView.getPageId(), "entityVersionMap");
        Map<String, DynamicObject[]> resourcePlanMap = new HashMap<>(entityVersionMap.size());
        for (Map.Entry<String, String> entityVersion : entityVersionMap.entrySet()) {
            String versionField = entityVersion.getValue() + ".id";
            QFilter[] filters = new QFilter[] {new QFilter("projectnum.id", "=", projectId),
                new QFilter(versionField, "is null", null).or(versionField, "=", 0)};
            Object[] ids = QueryServiceHelper.query(entityVersion.getKey(), "id", filters).stream().map(row -> row.get("id")).toArray();
            resourcePlanMap.put(entityVersion.getKey(), BusinessDataServiceHelper.load(ids,
                MetadataServiceHelper.getDataEntityType(entityVersion.getKey())));
        }
        return resourcePlanMap;
    }
}
