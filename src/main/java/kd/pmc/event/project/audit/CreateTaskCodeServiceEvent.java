/*
 * Builds a task-code rule (pmts_task_code) for each project named by a business event. The event
 * is serialised to JSON and read back as a map, which supplies the entity number and the record
 * ids. The matching records are loaded and passed to createTaskCodeRule. Projects that already
 * have a rule, or lack a positive increment or a prefix, are skipped, and all new rules are saved
 * together.
 */
package kd.pmc.event.project.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreateTaskCodeServiceEvent implements IEventServicePlugin {

    /**
     * 调用标准项目创建对应的工序号规则。 并且将生成好工序号规则的数据保存到数据库中。
     * 
     * @param evt 业务事件，由事件系统推送。
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The event id is returned on every path, including the early exits when the JSON, the
        // map, the keys or the loaded records are missing.
        long eventId = evt.getEventId();
        String evtStr = SerializationUtils.toJsonString(evt);
        if (StringUtils.isEmpty(evtStr)) {
            return eventId;
        }
        Map evtMap = SerializationUtils.fromJsonString(evtStr, HashMap.class);
        if (evtMap == null) {
            return eventId;
        }
        // 待生成工序号规则的数据
        List<Long> ids = new ArrayList<>(8);
        // 从事件推送数据中获取需要为其工序号规则的数据id
        List<String> businesskeys = (List)evtMap.get("businesskeys");
        if(businesskeys == null) {return eventId;}
        // Each key is parsed with Long.parseLong, so a non-numeric key throws
        // NumberFormatException and the event fails.
        businesskeys.forEach(id -> ids.add(Long.parseLong(id)));
        // 获取要为其创建工序号规则的数据标识
        String entityNumber = (String)evtMap.get("entityNumber");
        // 通过上述获得的标识，去数据库查询到相应的dataset
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache(entityNumber, new QFilter[] {new QFilter("id", "in", ids)});
        // An empty load result returns before any rule is built or saved.
        if (dynamicObjectMap != null && !dynamicObjectMap.isEmpty()) {
            // 要为其生成工序号规则的dataentity
            List<DynamicObject> dataEntities = new ArrayList<>(8);
            // 转换得到dataentity
            dynamicObjectMap.forEach((id, obj) -> {
                dataEntities.add(obj);
            });
            // 根据传入的数据生成工序号规则并保存
            createTaskCodeRule(dataEntities);
        }else{
            return eventId;
        }
        return evt.getEventId();
    }

    /**
     * 调用标准项目创建对应的工序号规则。 并且将生成好工序号规则的数据保存到数据库中。
     * 
     * @param dataEntities 项目dataobject
     */
    private void createTaskCodeRule(List<DynamicObject> dataEntities) {
        // 创建集合存放待生成的工序号
        List<DynamicObject> codes = new ArrayList<>(8);
        // 任务编码规则筛选器
        QFilter[] qs = new QFilter[1];
        // 遍历每一个传来的项目
        for (DynamicObject data : dataEntities) {
            // 在任务编码筛选器中规定筛选出项目ID等于当前传来的项目的任务编码
            qs[0] = new QFilter("project.id", "=", data.get("masterid"));
            // 已存在任务编码则跳过
            if (QueryServiceHelper.exists("pmts_task_code", qs)) {
                // Existence is checked by the project's masterid, so rerunning the event never
                // creates a second rule for the same project.
                continue;
            }
            // 创建任务编码
            DynamicObject taskcode = BusinessDataServiceHelper.newDynamicObject("pmts_task_code");
            // 判断工序号规则中的属性是否符合规范
            if (data.get("jobcodepreincre") != null && data.getInt("jobcodepreincre") > 0
                    && data.get("jobcodeprefix") != null && !data.getString("jobcodeprefix").equals("")) {
                // 取值步长
                int step = data.getInt("jobcodepreincre");
                // 步长的位数 + 后三位流水号的位数
                int steplength = String.valueOf(step).length() + 3;
                // Only projects with a positive jobcodepreincre and a non-empty jobcodeprefix
                // reach here. Others are dropped silently, without an error.
                taskcode.set("number", data.getString("number"));
                taskcode.set("name", data.getString("name") + "_" + data.getString("number"));
                taskcode.set("project", data);
                taskcode.set("taskstring", data.getString("jobcodeprefix"));
                taskcode.set("taskstep", step);
                taskcode.set("initdata", step);
                // Width is the step's digit count plus three. Step 10 gives 2 + 3 = 5, and step 5
                // gives 4. The initial value equals the step.
                taskcode.set("positionnumber", steplength);
                taskcode.set("maxvalue", 0);
                taskcode.set("status", "C");
                taskcode.set("enable", "1");
                // Creator and create time come from the project's auditor and audit date, not from
                // the current user or clock.
                taskcode.set("creator", data.getDynamicObject("auditor"));
                taskcode.set("createtime", data.getDate("auditdate"));
                codes.add(taskcode);
            }
        }
        // All rules are saved in one batch. When every project was skipped, an empty array is
        // passed.
        SaveServiceHelper.save(codes.toArray(new DynamicObject[codes.size()]));
    }
}
