/*
 * Copies the state of pmpd_project records onto the bd_project records that share their ids. After
 * the base class handles the event, the records selected by the inherited ids are loaded with
 * their prjstate. Their keys are gathered, the matching bd_project records are loaded, and each
 * gets prostatus from its source. All are then saved in one call.
 */
package kd.pmc.event.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 标准项目状态变更后与系统项目的状态保持一致
 */
@Deprecated
public class RsyncProjectStateServiceEvent extends AbstractProjectServiceEvent {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        super.handleEvent(evt);

        List<DynamicObject> dataEntities = new ArrayList<>(8);
        Set<Long> projectIds = new HashSet<>(8);

        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache("pmpd_project", "id,prjstate", new QFilter[] {new QFilter("id", "in", ids), null});

        dynamicObjectMap.forEach((key, obj) -> {
            dataEntities.add(obj);
        });

        // The keys collected here are the primary keys of the loaded source records, so only ids
        // that actually exist in pmpd_project are looked up in bd_project.
        for (DynamicObject project : dataEntities) {
            projectIds.add((Long)project.getPkValue());
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_project");
        DynamicObject[] bdProjects = BusinessDataServiceHelper.load(projectIds.toArray(), mainEntityType);
        if (null != bdProjects && bdProjects.length > 0) {
            for (DynamicObject bdProject : bdProjects) {
                // The source map is keyed by primary key, so each bd_project record finds its
                // state by its own id.
                bdProject.set("prostatus", dynamicObjectMap.get(bdProject.getLong("id")).get("prjstate"));
            }
        }
        // The save sits outside the length check, so it also runs when the load returned no
        // records.
        SaveServiceHelper.save(bdProjects);
        return evt;
    }
}
