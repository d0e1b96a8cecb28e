/*
 * Moves quantities still waiting for assignment on plan group rows onto a process row when the
 * plan is submitted. checkAutoAssignBySubmit builds the prompt that names which kinds of component
 * still have open amounts. autoAssignBySubmit then does the move: product types A, B and C go to
 * the last process by process number, all other types go to the first, and an appointed process
 * takes every type. A row that meets an existing row with the same process and group id is merged
 * into it and removed, otherwise it takes the process itself. Stage rows follow their group row
 * through updateStageEntry, which keeps the stagesourceid links between stage rows consistent.
 */
package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;

/**
 * 方案单自动分配工具类
 */
public class ProgramAutoAssignUtils {



    /**
     * 自动分配显示信息
     */
    public static String checkAutoAssignBySubmit(DynamicObjectCollection groupEntry){
        // An absent or empty collection yields an empty prompt.
        if(groupEntry == null || groupEntry.isEmpty()){
            return "";
        }

        int size = groupEntry.size();
        StringBuilder msg = new StringBuilder();
        // Each flag lets its message appear at most once, however many rows of that kind have open
        // amounts.
        boolean isExistA = false, isExistB = false;
        for(int i = 0; i < size; i++){
            DynamicObject entry = groupEntry.get(i);

            String prodType = entry.getString("prodtype");
            BigDecimal unAssignQty = entry.getBigDecimal("assignnumerator");

            // Only rows with a positive main open amount count here; stage rows are not checked,
            // unlike in autoAssignBySubmit.
            if(unAssignQty.compareTo(BigDecimal.ZERO) > 0){
                // Once the A/B/C message is written, later A/B/C rows fall through to the D test
                // and fail it, so they add nothing.
                if(!isExistA && ("A".equals(prodType) || "B".equals(prodType) || "C".equals(prodType))){
                    isExistA = true;
                    // Separates the second message from the first, so with both kinds present the
                    // result is two lines, ordered by which kind's row came first.
                    if(msg.length() > 1){
                        msg.append("\r\n");
                    }
                    msg.append(ResManager.loadKDString("存在联副产品/中间品组件的待分配量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到最后一道工序？若不自动分配，请手工分配后再提交。", "ProgramAutoAssignUtils_01", "mmc-fmm-business"));
                }else if(!isExistB && "D".equals(prodType)){
                    isExistB = true;
                    if(msg.length() > 1){
                        msg.append("\r\n");
                    }
                    msg.append(ResManager.loadKDString("存在材料组件的待分配量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到第一道工序？若不自动分配，请手工分配后再提交。", "ProgramAutoAssignUtils_02", "mmc-fmm-business"));
                }
            }
        }
        return msg.toString();
    }

    /**
     * 自动分配公共方法
     *
     * @param model 实体
     */
    public static String autoAssignBySubmit(DynamicObject model){
        // Same as the two-argument form with no appointed process, so the first and last processes
        // come from the model's process rows.
        return autoAssignBySubmit(model, null);
    }

    /**
     * 自动分配公共方法
     *
     * @param model 实体
     */
    public static String autoAssignBySubmit(DynamicObject model, DynamicObject appointOp){
        DynamicObjectCollection groupColl = model.getDynamicObjectCollection("groupentity");
        int size = groupColl.size();
        DynamicObject lastOp = null, firstOp = null;

        //最后一道工序、第一道工序
        lastOp = getAssignOp(model, true);
        // Both calls sort the model's process rows by processno in place, so the entryentity order
        // changes as a side effect.
        firstOp = getAssignOp(model, false);

        //指定工序
        if(appointOp != null){
            // A given process replaces both targets, so every product type is sent to it.
            lastOp = appointOp;
            firstOp = appointOp;
        }

        //组织
        DynamicObject createOrg = model.getDynamicObject("createorg");

        //生成ID
        ORM orm = ORM.create();
        // One fresh id per group row, indexed like the loop below, used as the group id of rows
        // that have none; ids are drawn even for rows that will be skipped.
        long[] pks = orm.genLongIds("fmm_programassign", size);

        //需要删除
        List<DynamicObject> delList = new ArrayList<>(16);

        ProgramBusiness business = new ProgramBusiness();
        boolean isProRate = business.isProRate(createOrg);
        for(int i = 0; i < size; i++){
            DynamicObject entry = groupColl.get(i);

            String prodType = entry.getString("prodtype");
            BigDecimal unAssignQty = entry.getBigDecimal("assignnumerator");
            String proEntryId = entry.getString("proentryid");
            String proType = entry.getString("prodtype");
            // A row whose main open amount is zero still takes part when any of its stage rows has
            // an open amount; its quantity and rate then move by zero.
            boolean hasStageAssign = hasStageEntry(entry);

            //待分配量等于0不参与自动分配
            if(unAssignQty.compareTo(BigDecimal.ZERO) <= 0 && !hasStageAssign){
                continue;
            }

            //已经分配了工序不用自动分配。
            if(proEntryId != null && !"".equals(proEntryId)){
                // A row that already names a process is left alone, which also means the current
                // row can never match itself in getSameAssign, since that only returns rows with a
                // process.
                continue;
            }

            BigDecimal unAssignRate = entry.getBigDecimal("tobeassignrate");//待分配用量比例
            BigDecimal unAssignProRate = entry.getBigDecimal("unassignentryprorate");//待分配联产品

            //工序
            DynamicObject assignOp = ("A".equals(prodType) || "B".equals(prodType) || "C".equals(prodType)) ? lastOp : firstOp;

            // With no process rows and no appointed process both targets are null, and the row
            // keeps its open amounts.
            if(assignOp != null){
                String groupEntryId = entry.getString("groupid");
                if(groupEntryId == null || "".equals(groupEntryId)){
                    // pks[i] still lines up with this row because removals wait until after the
                    // loop, so groupColl positions do not shift.
                    groupEntryId = String.valueOf(pks[i]);
                }
                //分配组
                DynamicObject sameEntry = getSameAssign(groupColl, assignOp, groupEntryId);
                // Merge case: a row already assigned to this process with the same group id
                // absorbs the open quantity and rate, e.g. 10 assigned plus 4 open gives 14; the
                // current row is queued for removal instead of being updated.
                if(sameEntry != null){//同一工序对同一物料分配
                    //分配用量
                    sameEntry.set("qtynumerator", sameEntry.getBigDecimal("qtynumerator").add(unAssignQty));
                    //分配比例
                    sameEntry.set("assignrate", sameEntry.getBigDecimal("assignrate").add(unAssignRate));

                    //分配联副产品
                    if(isProRate && ("A".equals(proType) || "B".equals(proType))){
                        // Co-product rate moves only for types A and B, and only when isProRate is
                        // true for the creating organisation; type C rows move no co-product rate.
                        sameEntry.set("assignentryprorate", sameEntry.getBigDecimal("assignentryprorate").add(unAssignProRate));
                        sameEntry.set("unassignentryprorate", BigDecimal.ZERO);
                    }

                    //工序状态
                    sameEntry.set("prodstage", assignOp.get("prostatge"));
                    //工序描述
                    sameEntry.set("groupstatgedesc", assignOp.get("prostatgedesc"));
                    //工序类型
                    sameEntry.set("stage", assignOp.get("isstage"));

                    //需要删除
                    delList.add(entry);
                }else{
                    //分配用量
                    entry.set("qtynumerator", entry.getBigDecimal("qtynumerator").add(unAssignQty));
                    //分配比例
                    entry.set("assignrate", entry.getBigDecimal("assignrate").add(unAssignRate));
                    //分配联副产品
                    if(isProRate && ("A".equals(proType) || "B".equals(proType))){
                        entry.set("assignentryprorate", entry.getBigDecimal("assignentryprorate").add(unAssignProRate));
                        entry.set("unassignentryprorate", BigDecimal.ZERO);
                    }

                    //重置待分配数量
                    entry.set("assignnumerator", BigDecimal.ZERO);
                    // Open amount and rate are zeroed only in this branch; a merged row is removed
                    // instead, so its open values never need resetting.
                    entry.set("tobeassignrate", BigDecimal.ZERO);

                    //分配工序
                    entry.set("proentryid", String.valueOf(assignOp.get("id")));

                    //工序状态
                    entry.set("prodstage", assignOp.get("prostatge"));
                    //工序描述
                    entry.set("groupstatgedesc", assignOp.get("prostatgedesc"));
                    //工序类型
                    entry.set("stage", assignOp.get("isstage"));

                    //分配ID
                    entry.set("groupid", groupEntryId);

                    //工序号
                    entry.set("entryprono", assignOp.get("processno"));
                }

                //更新阶梯用量
                updateStageEntry(groupColl, entry, sameEntry);
            }
        }

        //需要删除
        if(!delList.isEmpty()){
            // Removal is deferred so that indices into groupColl and pks stay aligned while the
            // loop runs.
            for(DynamicObject delEntry : delList){
                groupColl.remove(delEntry);
            }
        }

        // Always returns an empty string; the result says nothing about what was assigned.
        return "";
    }

    // region 阶梯用量

    /**
     * 阶梯用量是否存在待分配量
     */
    private static boolean hasStageEntry(DynamicObject groupEntry){
        // True as soon as one stage row has a positive open amount; a null group row gives false.
        boolean retFlag = false;
        if(groupEntry == null){
            return retFlag;
        }
        DynamicObjectCollection stageCol = groupEntry.getDynamicObjectCollection("stageentity");
        int size = stageCol.size();
        for(int i = 0; i < size; i++){
            DynamicObject stageObj = stageCol.get(i);
            BigDecimal toBeAssignQty = stageObj.getBigDecimal("assignstagenumerator");
            if(toBeAssignQty.compareTo(BigDecimal.ZERO) > 0){
                retFlag = true;
                break;
            }
        }
        return retFlag;
    }

    /**
     * 自动分配阶梯用量
     */
    private static void updateStageEntry(DynamicObjectCollection groupColl, DynamicObject groupEntryObj, DynamicObject sameGroupEntry){
        if(groupEntryObj == null){
            return;
        }
        DynamicObjectCollection stageEntryCol = groupEntryObj.getDynamicObjectCollection("stageentity");
        int size = stageEntryCol.size();
        ORM orm = ORM.create();
        // One id per stage row by position; only rows handled by the final branch below use
        // theirs.
        long[] stageIds = orm.genLongIds(stageEntryCol.getDynamicObjectType(), size);
        for(int i = 0; i < size; i++){
            DynamicObject stageObj = stageEntryCol.get(i);
            BigDecimal toBeAssignQty = stageObj.getBigDecimal("assignstagenumerator");
            if(toBeAssignQty.compareTo(BigDecimal.ZERO) > 0){
                BigDecimal toBeAssignFixRate = stageObj.getBigDecimal("assginstagefixscrap");

                //查找是否存在相同阶梯
                DynamicObject sameStageObj = getSameStageEntry(sameGroupEntry, stageObj);
                if(sameStageObj != null){
                    //累加已分配
                    sameStageObj.set("assignedstagenumerator", sameStageObj.getBigDecimal("assignedstagenumerator").add(toBeAssignQty));
                    sameStageObj.set("assginedstagefixscrap", sameStageObj.getBigDecimal("assginedstagefixscrap").add(toBeAssignFixRate));
                    //重置
                    sameStageObj.set("assignstagenumerator", BigDecimal.ZERO);
                    sameStageObj.set("assginstagefixscrap", BigDecimal.ZERO);
                }else if(sameGroupEntry != null){
                    //新增
                    addStageObj(sameGroupEntry, stageObj);
                }else{
                    // Reached when the group row was assigned in place: the stage row adds its
                    // open values to assigned, gets a new source id and type B, and every stage
                    // row that pointed at its id is pointed at the new id.
                    String sourceId = String.valueOf(stageIds[i]);
                    //不需要增加新行，只需要异动当前行
                    //待分配转为已分配
                    stageObj.set("assignedstagenumerator", stageObj.getBigDecimal("assignedstagenumerator").add(toBeAssignQty));
                    stageObj.set("assginedstagefixscrap", stageObj.getBigDecimal("assginedstagefixscrap").add(toBeAssignFixRate));
                    //重置
                    stageObj.set("assignstagenumerator", BigDecimal.ZERO);
                    stageObj.set("assginstagefixscrap", BigDecimal.ZERO);

                    stageObj.set("stagesourceid", sourceId);
                    stageObj.set("stagetype", "B");

                    //更新sourceid
                    String stageEntryId = stageObj.getString("id");
                    updateSourceId(groupColl, stageEntryId, sourceId);
                }
            }
        }
    }

    /**
     *更新sourceId
     */
    private static void updateSourceId(DynamicObjectCollection groupColl, String stageEntryId, String newSourceId){
        // Nothing is relinked when the collection is empty or the stage id is blank.
        if(groupColl == null || groupColl.isEmpty() || stageEntryId == null || "".equals(stageEntryId)){
            return;
        }

        // Scans the stage rows of every group row, so links held on any group row are rewritten.
        for(DynamicObject grouObj : groupColl){
            DynamicObjectCollection stageCol = grouObj.getDynamicObjectCollection("stageentity");
            for(DynamicObject stageObj : stageCol){
                String sourceId = stageObj.getString("stagesourceid");
                if(stageEntryId.equals(sourceId)){
                    stageObj.set("stagesourceid", newSourceId);
                }
            }
        }
    }

    /**
     * 增加阶梯
     */
    private static void addStageObj(DynamicObject sameGroupEntry, DynamicObject stageObj){
        DynamicObjectCollection stageCol = sameGroupEntry.getDynamicObjectCollection("stageentity");
        // The new row is appended to the target group row's stages and filled property by property
        // from the source stage row.
        DynamicObject newStageObj = stageCol.addNew();
        DataEntityPropertyCollection properties = newStageObj.getDataEntityType().getProperties();
        ORM orm = ORM.create();
        long stageId = orm.genLongId(newStageObj.getDataEntityType());
        for(IDataEntityProperty property : properties){
            String fieldName = property.getName();
            if("id".equals(fieldName)){
                // A newly generated id keeps the copy distinct from its source.
                newStageObj.set(fieldName, stageId);
            }else if("assignedstagenumerator".equals(fieldName)){
                // The source's open amounts become the copy's assigned amounts and the copy's open
                // amounts start at zero, e.g. 5 open and 1 scrap on the source give 5 assigned and
                // 1 assigned scrap.
                newStageObj.set(fieldName, stageObj.getBigDecimal("assignstagenumerator"));
            }else if("assginedstagefixscrap".equals(fieldName)){
                newStageObj.set(fieldName, stageObj.getBigDecimal("assginstagefixscrap"));
            }else if("assignstagenumerator".equals(fieldName) || "assginstagefixscrap".equals(fieldName)){
                newStageObj.set(fieldName, BigDecimal.ZERO);
            }else if("stagesourceid".equals(fieldName)){
                // Pointing stagesourceid at the source row's id lets getSameStageEntry find this
                // copy the next time the same source stage is merged.
                newStageObj.set(fieldName, stageObj.get("id"));
            }else{
                // All other fields copy unchanged; both rows come from stageentity collections, so
                // the same property names apply.
                newStageObj.set(fieldName, stageObj.get(fieldName));
            }
        }
    }

    /**
     * 查找同阶梯
     */
    private static DynamicObject getSameStageEntry(DynamicObject sameGroupEntry, DynamicObject stageObj){
        DynamicObject retObj = null;
        if(sameGroupEntry == null || stageObj == null){
            return retObj;
        }

        String stageEntryId = stageObj.getString("id");
        DynamicObjectCollection stageEntryCol = sameGroupEntry.getDynamicObjectCollection("stageentity");
        int size = stageEntryCol.size();
        for (int i = 0; i < size; i++){
            DynamicObject stageEntry = stageEntryCol.get(i);
            String sourceId = stageEntry.getString("stagesourceid");
            // The first match wins, and a stage row without an id never matches.
            if(stageEntryId != null && stageEntryId.equals(sourceId)){
                retObj = stageEntry;
                break;
            }
        }
        return retObj;
    }

    //endregion

    /**
     * 查找同分配组
     */
    private static DynamicObject getSameAssign(DynamicObjectCollection groupColl, DynamicObject assignOp, String groupId){
        DynamicObject groupEntry = null;
        String proEntryId = assignOp.getString("id");

        for(int i = 0; i < groupColl.size(); i++){
            DynamicObject entryObj = groupColl.get(i);
            String groupProEntryId = entryObj.getString("proentryid");
            String groupEntryId = entryObj.getString("groupid");
            // Both the process id and the group id must be non-empty and equal, so rows not yet
            // assigned to a process are never returned.
            if(groupProEntryId != null && !"".equals(groupProEntryId) && groupEntryId != null && !"".equals(groupEntryId)
                    && groupProEntryId.equals(proEntryId) && groupEntryId.equals(groupId)){

                groupEntry = entryObj;
                break;
            }
        }
        return groupEntry;
    }

    public static DynamicObject getAssignOp(DynamicObject model, boolean isLast){
        DynamicObjectCollection entryColl = model.getDynamicObjectCollection("entryentity");

        if(entryColl != null && !entryColl.isEmpty()){
            // Sorts the model's own process rows ascending by processno in place; the sort is
            // stable, so rows with equal numbers keep their order.
            Collections.sort(entryColl, Comparator.comparingInt(o -> o.getInt("processno")));
            // isLast picks the highest process number, otherwise the lowest; null is returned when
            // there are no process rows.
            return entryColl.get(isLast ? entryColl.size() - 1 : 0);
        }
        return null;
    }

}
