/*
 * The start: plays the platform's part for one project audit. It saves an organisation, a user and
 * an audited pmpd_project in the stand-in store, fires the project-audit event at the two service
 * plug-ins the event centre calls for it, and prints the bd_project and pmts_task_code records
 * that came back.
 */
package kd.pmc.example;

import java.util.Collections;
import java.util.Date;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.audit.CreateProjectServiceEvent;
import kd.pmc.event.project.audit.CreateTaskCodeServiceEvent;

/**
 * Sets up an organisation, a user and an already audited project, raises the project-audit event
 * for that project, and prints what the two event plug-ins produced. The organisation and user are
 * saved first so that their primary keys can be put into the request context and onto the project.
 * The project is saved twice because its masterid must hold its own primary key. The same event
 * object goes to both plug-ins in turn, and the records they create are then read back by the
 * project's key.
 */
public class ProjectAuditStart {

    public static void main(String[] args) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG01");
        org.set("name", "Assembly plant");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "U01");
        user.set("name", "Planner");
        SaveServiceHelper.save(new DynamicObject[] {org, user});
        // The casts assume the saved records have Long primary keys, as the context setters take
        // Long.
        RequestContext.get().setCurrUserId((Long)user.getPkValue());
        RequestContext.get().setOrgId((Long)org.getPkValue());

        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        project.set("number", "PRJ-001");
        project.set("name", "Line retrofit");
        project.set("createorg", org);
        project.set("useorg", org);
        project.set("org", org);
        project.set("planstartdate", new Date());
        // The 30L keeps the arithmetic in long: 30 × 24 × 3600 × 1000 is 2,592,000,000
        // milliseconds, which is more than the int maximum of 2,147,483,647.
        project.set("planfinshdate", new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        project.set("isbdproject", Boolean.FALSE);
        project.set("jobcodeprefix", "LR");
        project.set("jobcodepreincre", 10);
        project.set("status", "C");
        project.set("auditor", user);
        project.set("auditdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {project});
        // The project's own primary key becomes its masterid, and the second save stores it.
        project.set("masterid", project.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {project});

        // The business key is the project id as decimal text, because AbstractProjectServiceEvent
        // reads each key back with Long.parseLong.
        EntityEvent event = new EntityEvent(1L, "pmpd_project",
            Collections.singletonList(String.valueOf(project.getPkValue())), "audit");
        new CreateProjectServiceEvent().handleEvent(event);
        new CreateTaskCodeServiceEvent().handleEvent(event);

        // The bd_project record is looked up by the same primary key as the pmpd_project record.
        System.out.println("bd_project: " + BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project"));
        // Task codes are matched on their project field, which holds the project's primary key.
        System.out.println("pmts_task_code: " + BusinessDataServiceHelper.loadSingle("pmts_task_code",
            "number,name,project,taskstring,taskstep,initdata,positionnumber,status",
            new QFilter("project", "=", project.getPkValue()).toArray()));
    }
}
