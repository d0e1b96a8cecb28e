/*
 * Derives task dates from predecessor links and shifts segmented tasks. getCalTime turns one
 * predecessor row into a reference time: the predecessor's plan start or end, or its segments'
 * outer bounds, plus the delay. calDateByPreTask takes the latest such time across rows and builds
 * a start and end from the task's plan time. setSubTaskData lays out a task's segments from a new
 * start and keeps the gaps between them. Durations are plan time multiplied by the unit and added
 * to epoch milliseconds.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.pmc.pmts.common.util.DateCalUtils;

import org.apache.commons.lang.StringUtils;

public class PmtsTaskDelayHelper {
    /**
     * Only rows with a positive time count, because the maximum starts at 0; on a tie the first
     * row reaching the maximum wins. The map stays empty when no row qualifies or when the winning
     * row has a blank relation.
     */
    public static Map<String, Date> calDateByPreTask(DynamicObjectCollection prepositiontaskentry, BigDecimal plantime, DynamicObject selfObject){
        Map<String, Date> map = new HashMap<String, Date>();
        // This factor turns plan time and delay into milliseconds, matching the division by 1000
        // to seconds in getCalTime.
        BigDecimal unit = PmtsTaskValueHelper.getUnit(null);
        int size = prepositiontaskentry.size();
        //最大时间对应的前置任务索引
        int index = -1;
        //最大时间
        Long maxTime = 0L;
        for(int i=0;i<size;i++){
            DynamicObject object = prepositiontaskentry.get(i);
            Long time = getCalTime(object, unit, selfObject);
            if(time > maxTime){
                maxTime = time;
                index = i;
            }
            for(int j=i+1;j<size;j++){
                DynamicObject jobject = prepositiontaskentry.get(j);
                Long jtime = getCalTime(jobject, unit, selfObject);
                if(jtime > maxTime){
                    index = j;
                    maxTime = jtime;
                }
            }
        }
        if((index != -1|| size==1) && maxTime > 0){
            long start = 0;
            long end = 0;
            // The relation of the row that produced the latest time decides whether that time
            // becomes the start or the end.
            DynamicObject object = prepositiontaskentry.get(size==1?0: index);
            if(object != null){
                String relation = object.getString("taskrelation");
                if(StringUtils.isBlank(relation)){
                    return map;
                }
                switch (relation) {
                    // Relations 1 and 3 anchor the start at the latest time and add the duration;
                    // 2 and 4 anchor the end and subtract it. With latest time T, plan time 2 and
                    // unit u, relation 1 gives T to T+2u and relation 2 gives T−2u to T.
                    case "1":
                        //完成开始
                        start = maxTime;
                        end = start + plantime.multiply(unit).longValue();
                        break;
                    case "2":
                        //完成完成
                        end = maxTime;
                        start = end - plantime.multiply(unit).longValue();
                        break;
                    case "3":
                        //开始开始
                        start = maxTime;
                        end = start + plantime.multiply(unit).longValue();
                        break;
                    case "4":
                        //开始完成
                        end = maxTime;
                        start = end - plantime.multiply(unit).longValue();
                        break;
                    default:
                        break;
                }
                Date planstartdate = new Date(start);
                Date planenddate = new Date(end);
                map.put("planstartdate", planstartdate);
                map.put("planenddate", planenddate);
            }
        }
        return map;
    }

    /**
     * 根据数据获取时间
     * @param object 前置任务分录行
     * @param unit 工时换算单位
     * @param selfObject 当前任务
     * @return 按前置关系和延滞计算的时间，无法计算时为0
     */
    public static Long getCalTime(DynamicObject object, BigDecimal unit, DynamicObject selfObject) {
        // Returns 0 when the row has no predecessor task.
        DynamicObject preobject = object.getDynamicObject("prepositiontask");
        if(preobject == null){
            return 0L;
        }
        boolean ishave = false;
        DataEntityPropertyCollection dataEntityProperties = preobject.getDynamicObjectType().getProperties();
        // The predecessor reference may be loaded without its plan-time property. If no property
        // name contains plantime, the full object is fetched through PmtsTaskValueHelper.
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            if (dataEntityProperty.getName().contains("plantime")) {
                ishave = true;
                break;
            }
        }
        // 没有取到plantime 再查一次
        if (!ishave) {
            preobject = PmtsTaskValueHelper.getDynamicObject(preobject);
        }
        // A task listed as its own predecessor uses the in-memory selfObject, so its current edits
        // count.
        if(selfObject != null && (preobject.getLong("id")==selfObject.getLong("id"))){
            //取最新的数据
            preobject = selfObject;
        }
        if(preobject.getBigDecimal("plantime") == null) {
            return 0L;
        }
        //秒
        long seconds = preobject.getBigDecimal("plantime").multiply(unit).divide(new BigDecimal(1000)).longValue();
        // Plan time times unit, divided by 1000, gives the seconds that getStartEndDate combines
        // with the stored plan dates.
        DynamicObjectCollection subsectionentry = preobject.getDynamicObjectCollection("subsectionentry");
        Date startDate = preobject.getDate("planstartdate");
        Date endDate = preobject.getDate("planenddate");
        // 前置任务关系
        String prerelation = object.getString("taskrelation");
        // 延滞
        BigDecimal predelayed = object.getBigDecimal("predelayed");
        Map<String, Date> dateMap = PmtsTaskValueHelper.getStartEndDate(startDate, endDate, seconds);
        // For a segmented predecessor, the first segment's start and the last segment's end
        // replace the dates from getStartEndDate.
        if(!subsectionentry.isEmpty()){
            //设置分段日期
            DynamicObject firstSubTask = subsectionentry.get(0);
            DynamicObject lastSubTask = subsectionentry.get(subsectionentry.size()-1);
            dateMap.put("planstartdate", firstSubTask.getDate("subplanstartdate"));
            dateMap.put("planenddate", lastSubTask.getDate("subsubplanenddate"));
        }

        if(StringUtils.isBlank(prerelation) || dateMap.isEmpty() ){
            return 0L;
        }
        Long time = 0L;
        // Relations 1 and 2 measure from the predecessor's end, and 3 and 4 from its start, each
        // shifted by delay times unit. An end at E with delay 1 gives E+u; an unknown relation
        // returns 0.
        switch (prerelation) {
            case "1":
                //完成开始
                time = (dateMap.get("planenddate").getTime()+predelayed.multiply(unit).longValue());
                break;
            case "2":
                //完成完成
                time = (dateMap.get("planenddate").getTime()+predelayed.multiply(unit).longValue());
                break;
            case "3":
                //开始开始
                time = (dateMap.get("planstartdate").getTime()+predelayed.multiply(unit).longValue());
                break;
            case "4":
                //开始完成
                time = (dateMap.get("planstartdate").getTime()+predelayed.multiply(unit).longValue());
                break;
            default:
                break;
        }
        return time;
    }

    /**
     * Passes 0 as both the calendar id and the organisation id.
     */
    public static void setSubTaskData(DynamicObject dynamicObject, Map<String, Date> dateMap){
        setSubTaskData(dynamicObject, dateMap, 0L, 0L);
    }

    /**
     * Moves every segment so the first starts at the planstartdate in dateMap, while each segment
     * keeps its own plan time on the calendar and the gaps between consecutive segments stay the
     * same.
     */
    public static void setSubTaskData(DynamicObject dynamicObject, Map<String, Date> dateMap, Long calendarId, Long createOrgId){
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("subsectionentry");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Date newplanstartdate = null;
        Date newplanenddate = null;
        // Gaps are measured from the old dates before any segment is rewritten; key i holds the
        // gap between the end of segment i−1 and the start of segment i.
        Map<Integer, Long> intervalMap = new HashMap<>(dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size()-1; i++) {
            DynamicObject preDyn = dynamicObjects.get(i);
            DynamicObject nextDyn = dynamicObjects.get(i + 1);
            long intervalTime = nextDyn.getDate("subplanstartdate").getTime() - preDyn.getDate("subsubplanenddate").getTime();
            intervalMap.put(i + 1, intervalTime);
        }
        int size = dynamicObjects.size();
        for(int i=0;i<size;i++){
            DynamicObject subObject = dynamicObjects.get(i);
            if(i == 0){
                // 第一段取传入的开始时间
                if(!dateMap.isEmpty()){
                    newplanstartdate = dateMap.get("planstartdate");
                }
            }else{
                // Each later segment starts one stored gap after the newly computed end of the
                // previous one. Old segments ending on day 3 and restarting on day 5 keep a
                // two-day gap after the new first end.
                newplanstartdate = new Date(newplanenddate.getTime() + intervalMap.getOrDefault(i, 0L));
            }
            // Each segment's end comes from its own new start and its subplantime through
            // calEndTimeByCalendar.
            newplanenddate = DateCalUtils.calEndTimeByCalendar(newplanstartdate, subObject.getBigDecimal("subplantime"), null, calendarId, createOrgId);
            subObject.set("subplanstartdate", newplanstartdate);
            subObject.set("subsubplanenddate", newplanenddate);
        }
    }
}
