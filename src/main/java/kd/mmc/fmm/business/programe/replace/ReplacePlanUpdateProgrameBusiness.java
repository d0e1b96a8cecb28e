/*
 * Applies a material replacement plan to selected rows of a product formula (fmm_programe) and
 * saves the formula. updatePrograme takes a distributed lock per formula and validates the plan
 * against the formula. It then does one of three things: type A adds replacement rows, B or D
 * delete the old replacement rows and add new ones, and any other type only deletes them. Adding
 * writes the plan's settings onto the selected main rows and copies them to rows that share a
 * groupid. It then inserts replacement rows whose quantities are scaled from the main row, and
 * expands the BOM of any inserted row whose material attribute is "10020". Every helper edits the
 * formula's groupentity collection in memory, and savePrograme persists it once at the end.
 */
package kd.mmc.fmm.business.programe.replace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.business.replace.ReplacePlanBaseBusiness;
import kd.mmc.fmm.common.bom.bean.Fraction;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;
import kd.mmc.fmm.common.util.IDGenerator;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * 替代方案将替代规则运用于所有选中分录
 */
public class ReplacePlanUpdateProgrameBusiness extends ReplacePlanBaseBusiness {

    private static final Log log = LogFactory.getLog(ReplacePlanUpdateProgrameBusiness.class);

    /**
     * 运用替代方案到产品配方
     *
     * @param updateType      A表示新增替代，B、D表示调整替代，其他表示删除替代
     */
    public JSONObject updatePrograme(Long programeId, Set<Long> groupEntryIdSet, String replaceGroupNo,
                                     Long replacePlanId, String updateType) {
        log.info("mmc_fmm_UpdateProgrameReplacePlanBusiness_updatePrograme:programeId=" + programeId
                + ",replaceGroupNo =" + replaceGroupNo + ",replacePlanId = " + replacePlanId + ",groupEntryIdSet="
                + groupEntryIdSet.toString());
        // The plan is loaded before the lock is taken, so only the formula load and the steps
        // after it run under the lock.
        DynamicObject replacePlan = getReplacePlan(replacePlanId);
        String msg = "";
        String msg_tag = "";
        JSONObject resultData = buildResultData("", true, "");
        // There is one lock key per formula id, so two updates on the same formula run one after
        // the other while updates on different formulas can run in parallel. The finally block
        // releases the lock on every path, including the early error returns inside the try.
        String lockKeys = "mmc.fmm.materialreplaceplanUpdate_" + programeId;
        DLock lock = DLock.create(lockKeys, lockKeys);
        lock.lock();
        try {
            DynamicObject programe = BusinessDataServiceHelper.loadSingle(programeId, "fmm_programe");
            log.info("mmc_fmm_UpdateProgrameReplacePlanBusiness_updatePrograme:programe.number="
                    + programe.getString("number") + ",programe.status =" + programe.getString("status")
                    + ",replacePlan.number = " + (replacePlan == null ? null : replacePlan.getString("number")));
            DynamicObject bomRepConfig = getBomRepConfig();

            log.info("mmc_fmm_UpdateProgrameReplacePlanBusiness_updatePrograme:updateType=" + updateType);
            // Only adding and adjusting are pre-checked; the delete branch at the end runs without
            // checkProgrameAndReplacePlan. A non-empty message aborts the call before the formula
            // rows are changed.
            if ("A".equals(updateType) || "B".equals(updateType) || "D".equals(updateType)) { //新增替代、调整
                // 检查是否需要替代，替代方案能否用于产品配方
                msg = checkProgrameAndReplacePlan(replacePlan, programe, groupEntryIdSet, updateType);
                if (!StringUtils.isEmpty(msg)) {
                    return buildResultData(msg, false, msg);
                }
            }

            if ("A".equals(updateType)) {
                // 判断规则的主料和替代方案的主料是否一致，若不一致，新增替代时报错提示：产品配方物料信息分录上的替代主料与本方案的不匹配，无法新增替代
                int priority = checkIsFullMatch(groupEntryIdSet, replacePlan, "B");
                // checkIsFullMatch returns the priority at which the plan's main materials match
                // the selected rows, or a negative value when they do not match. That priority
                // selects the main materials and replacement rows that addProgrameReplacePlan
                // uses.
                if (priority < 0) {
                    msg = ResManager.loadKDString("产品配方物料信息分录上的替代主料与本方案的不匹配，无法新增替代。",
                            "UpdateProgrameReplacePlanBusiness_04", "mmc-fmm-business");
                    return buildResultData(msg, false, msg);
                }
                //运用替代方案到产品配方 新增替代
                resultData = addProgrameReplacePlan(programe, groupEntryIdSet, replaceGroupNo, replacePlan,
                        bomRepConfig, priority, new HashMap<>());
            } else if ("B".equals(updateType) || "D".equals(updateType)) {
                //获取之前该替代组号下的替代方案
                DynamicObject oldReplacePlan = getOldReplacePlan(programe, groupEntryIdSet);
                // Adjusting needs the plan currently stored on the selected rows, because
                // deleteEntryReplacePlan removes the replacement rows created from that plan;
                // without it there is nothing to adjust.
                if (oldReplacePlan == null) {
                    msg = ResManager.loadKDString("产品配方物料信息分录上无替代方案，请刷新后处理。",
                            "UpdateProgrameReplacePlanBusiness_05", "mmc-fmm-business");
                    return buildResultData(msg, false, msg);
                }
                //先删除替代用料，保留主料 再新增替代
                Map<String, Long> entryIdOldMap = deleteEntryReplacePlan(programe, replaceGroupNo, oldReplacePlan,
                        bomRepConfig, groupEntryIdSet);
                // 判断规则的主料和替代方案的主料是否一致，若不一致，调整替代处理时报错提示：产品配方物料信息分录上的主物料与本替代方案的主物料不匹配，不进行更新处理
                int priority = checkIsFullMatch(groupEntryIdSet, replacePlan, "B");
                // This check runs after the old replacement rows were removed in memory. On
                // failure the method returns before savePrograme is reached.
                if (priority < 0) {
                    msg = ResManager.loadKDString("产品配方物料信息分录上的主物料与本替代方案的主物料不匹配，不进行更新处理。",
                            "UpdateProgrameReplacePlanBusiness_06", "mmc-fmm-business");
                    return buildResultData(msg, false, msg);
                }
                // entryIdOldMap lets the new replacement rows take over the ids of the rows
                // deleted above when their material keys match; see setProgrameEntryIdByOld.
                resultData = addProgrameReplacePlan(programe, groupEntryIdSet, replaceGroupNo, replacePlan,
                        bomRepConfig, priority, entryIdOldMap);
                log.info("mmc_fmm_UpdateProgrameReplacePlanBusiness_updatePrograme:priority=" + priority);
            } else {
                //删除替代用料，保留主料
                deleteEntryReplacePlan(programe, replaceGroupNo, replacePlan, bomRepConfig, groupEntryIdSet);
            }
            // addProgrameReplacePlan reports validation failures through resultData rather than by
            // throwing, and such a result skips saving the formula.
            if (isError(resultData)) {
                return resultData;
            }
            // savePrograme returns an empty string on success and a localized message otherwise.
            // On success the caller gets resultData from the add step, or the default success
            // object after a plain deletion.
            msg = savePrograme(programe);
            if (StringUtils.isEmpty(msg)) {
                return resultData;
            }
            return buildResultData(msg, false, msg);
        } catch (Exception e) {
            log.error(e);
            msg = getSimpleExceptionString(e);
            msg_tag = getExceptionString(e);
            return buildResultData(msg, false, msg_tag);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 运用替代方案到产品配方
     * 1）更新选中主料分录的替代信息，并同步到相同分组的分录.
     * 2）按比例新增替代物料分录，替代物料为虚拟件时展开BOM.
     */
    private JSONObject addProgrameReplacePlan(DynamicObject programe, Set<Long> groupEntryIdSet, String replaceGroupNo,
                                              DynamicObject replacePlan, DynamicObject bomRepConfig, int priority, Map<String, Long> entryIdOldMap) {
        // The plan's replacement materials are checked for validity against the formula's creating
        // organization before any row is touched. A non-empty message ends the add step.
        String checkMaterialMsg = checkMaterialValidData(replacePlan, programe);
        if (checkMaterialMsg.length() > 0) {
            return buildResultData(checkMaterialMsg, false, checkMaterialMsg);
        }
        // isAdvanceRep chooses where the per-row replacement settings come from: in advanced mode
        // from the plan's main-material entry and rep2mainMap, otherwise from the plan header.
        boolean isAdvRep = isAdvanceRep();

        DynamicObjectCollection groupEntryColl = programe.getDynamicObjectCollection("groupentity");
        String errorString = "";

        // These are the plan's main-material entries and its replacement-material entries. In
        // advanced mode the replacement list is replaced by a list rebuilt for one priority.
        DynamicObjectCollection mmEntryColl = getReplacePlanMMEntry(replacePlan);
        DynamicObjectCollection repEntryColl = getReplacePlanRMEntry(replacePlan);
        //key=分录ID,value=替代主料
        Map<Long, DynamicObject> rep2mainMap = new HashMap<>(mmEntryColl.size());
        // rep2mainMap is handed to rebuildRepMatEntryColl. Outside advanced mode it stays empty,
        // and addProgrameEntry reads its values (mainObj) only when isAdvRep is true.
        if (isAdvRep) {
            repEntryColl = rebuildRepMatEntryColl(replacePlan, priority, rep2mainMap);
        }


        //优先级分组
        Map<Integer, List<DynamicObject>> priorityMap = buildPriorityDataSet(mmEntryColl);

        // One ORM instance creates all new row objects in this call.
        ORM orm = ORM.create();

        // bomMole and bomDone hold the quantity fraction of the selected row recognised as the
        // expression main material, and mole and deno hold the plan's fraction for that row. They
        // stay zero if no selected row qualifies, and the later bomDone > 0 test then skips adding
        // replacement rows.
        DynamicObject programeGroupEntry = null;
        BigDecimal bomMole = BigDecimal.ZERO;
        BigDecimal bomDone = BigDecimal.ZERO;
        BigDecimal mole = BigDecimal.ZERO;
        BigDecimal deno = BigDecimal.ZERO;
        DynamicObject replacePlanMMEntry = null;
        // rows collects every selected row and mainRows those flagged as main replaced material.
        // The first row of mainRows, or else of rows, becomes the anchor: replacement rows are
        // inserted after it and inherit its process and parent fields.
        List<DynamicObject> rows = new ArrayList<>(10);
        List<DynamicObject> mainRows = new ArrayList<>(10);
        // The extension plugin proxy is passed down to every new row so that extensions can adjust
        // the row after it is created.
        PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin = genExtPluginProxy();

        //获取优先级字段及分录
        Map<Integer, DynamicObject> repPriorityMap = getRepEntrtPriorityMap(repEntryColl, isAdvRep);
        //获取相关优先级的主料
        List<DynamicObject> mainList = priorityMap.get(priority);

        //表达式替代物料
        DynamicObject groupEntryReplacePlanMMRow = null;
        //主料匹配的键
        Map<String, DynamicObject> replacePlanMMEntryMap = getReplacePlanMainMaterialKeys(mainList, bomRepConfig);

        //更新替代分组下的分录替代信息
        for (int i = 0; i < groupEntryColl.size(); i++) {
            groupEntryColl.get(i).set("seq", i + 1);
            // seq has just been set to index plus one for every row. The anchor's seq read later
            // therefore equals its position plus one, which is the insertion index directly after
            // it.
            Long entryId = groupEntryColl.get(i).getLong("id");
            if (groupEntryIdSet.contains(entryId)) {
                programeGroupEntry = groupEntryColl.get(i);
                DynamicObject bomReplacePlan = programeGroupEntry.getDynamicObject("entryreplaceplan");
                // The plan's main-material entry is found through the key that genKeysByEntry
                // builds from this row under bomRepConfig. Null means the plan has no matching
                // main material.
                replacePlanMMEntry = getReplacePlanMMEntryByEntry(programeGroupEntry, replacePlanMMEntryMap, bomRepConfig);

                DynamicObject materialMaster = programeGroupEntry.getDynamicObject("entrymaterial");
                boolean isReplaceMM = false;
                // When several selected rows qualify, the last one becomes
                // groupEntryReplacePlanMMRow and is also the source of bomMole and bomDone below.
                if (replacePlanMMEntry != null) {
                    isReplaceMM = checkIsReplace(replacePlanMMEntry, mainList, isAdvRep);
                    if (isReplaceMM) { //表达式主替物料
                        groupEntryReplacePlanMMRow = programeGroupEntry;
                    }
                }

                // A selected row that already carries a plan is refused, because the displayed
                // data no longer matches the stored state.
                if (bomReplacePlan != null) {
                    String msg = ResManager.loadKDString("产品配方物料信息分录已进行替代处理，请刷新后重新操作。",
                            "UpdateProgrameReplacePlanBusiness_09", "mmc-fmm-business");
                    return buildResultData(msg, false, msg);
                }
                // Every selected row must match a main material of the plan. The first row that
                // does not aborts the call; the message names the formula number, the row seq, the
                // material and the plan number.
                if (replacePlanMMEntry == null) {
                    errorString = String.format(ResManager.loadKDString(
                                    "产品配方编码：%1$s第“%2$s”行分录物料“%3$s”，无法在替代方案“%4$s”中找到对应的主物料数据，请检查数据。",
                                    "UpdateProgrameReplacePlanBusiness_08", "mmc-fmm-business"),
                            programe.getString("number"),
                            programeGroupEntry.get("seq"),
                            materialMaster.getString("number"),
                            replacePlan.getString("number"));
                    return buildResultData(errorString, false, errorString);
                }
                // In advanced mode the main-material flag comes from the plan entry's isreplace;
                // otherwise it is the result of checkIsReplace.
                programeGroupEntry.set("entryisreplaceplanmm", isAdvRep
                        ? replacePlanMMEntry.get("isreplace") : isReplaceMM);

                programeGroupEntry.set("entryreplaceplan", replacePlan);
                programeGroupEntry.set("entryreplacegroup", replaceGroupNo);
                // Selected rows are marked as not being replacement rows. addProgrameEntry sets
                // true on the rows it creates, and the mainRows test below relies on this value.
                programeGroupEntry.set("entryisreplace", false);
                programeGroupEntry.set("reppriority", replacePlanMMEntry.get("priority"));
                programeGroupEntry.set("entryreplacestra", replacePlan.get("replacestra"));
                programeGroupEntry.set("entryreplacemethod", isAdvRep
                        ? replacePlanMMEntry.get("entryreplacemethod") : replacePlan.get("replacemethod"));
                // Outside advanced mode, replace-by-number is off and the group and kitting
                // classes are empty strings.
                programeGroupEntry.set("entryrepbynum", isAdvRep ? replacePlanMMEntry.get("repbynum") : false);
                programeGroupEntry.set("entrygrouprepclass", isAdvRep ? replacePlanMMEntry.get("grouprepclass") : "");
                programeGroupEntry.set("entrykittingrepclass", isAdvRep ? replacePlanMMEntry.get("kittingrepclass") : "");
                programeGroupEntry.set("entryreplaceratio", replacePlanMMEntry.get("replaceratio"));
                programeGroupEntry.set("entrybyratio", isAdvRep
                        ? replacePlanMMEntry.get("entrybyratio") : replacePlan.get("byratio"));


                // This row's quantity fraction and the plan's main fraction feed the ratio
                // arithmetic that sizes the replacement rows.
                if (isReplaceMM) { //表达式替代物料
                    bomMole = programeGroupEntry.getBigDecimal("entryqtynumerator");
                    bomDone = programeGroupEntry.getBigDecimal("entryqtydenominator");
                    mole = replacePlanMMEntry.getBigDecimal("mole");
                    deno = replacePlanMMEntry.getBigDecimal("deno");
                }
                rows.add(programeGroupEntry);
                // entryisreplace was set to false just above, so this test selects exactly the
                // rows whose entryisreplaceplanmm is true.
                if (!programeGroupEntry.getBoolean("entryisreplace") && programeGroupEntry.getBoolean("entryisreplaceplanmm")) {
                    mainRows.add(programeGroupEntry);
                }
            }
        }

        // The anchor is a main replaced row if there is one, otherwise the first selected row in
        // collection order.
        if (!mainRows.isEmpty()) {
            programeGroupEntry = mainRows.get(0);
        } else if (!rows.isEmpty()) {
            programeGroupEntry = rows.get(0);
        }

        //相同分组的同步变更
        setValueBySameGroup(groupEntryIdSet, groupEntryColl);
        // execStringIdSet and execIdSet make sure that id reuse from entryIdOldMap happens at most
        // once per material key and once per old id across all replacement rows of this call.
        Set<Long> execIdSet = new HashSet<>(16);
        Set<String> execStringIdSet = new HashSet<>(16);

        // replacePlanMMEntry holds the value from the last selected row processed. It is non-null
        // once any selected row was found, because a null match returns earlier.
        if (replacePlanMMEntry != null) {
            List<DynamicObject> xnList = new ArrayList<>(16);
            //entryqtynumerator/bomDone 分摊到替代分录
            if (programeGroupEntry != null && bomDone.compareTo(BigDecimal.ZERO) > 0) {
                // addIndex counts every inserted replacement row across all priorities, so the
                // rows land one after another directly after the anchor.
                int addIndex = 0;
                // Example: an anchor at index 2 has seq 3, so the first replacement row is
                // inserted at index 3 and the next at index 4. savePrograme renumbers seq
                // afterwards.
                int bomSeq = programeGroupEntry.getInt("seq");
                //按替代优先级分组处理
                for (Map.Entry<Integer, DynamicObject> repEntrys : repPriorityMap.entrySet()) {
                    // repPriorityMap holds one reference replacement entry per priority. Its ratio
                    // is the base against which the other entries of the same priority are scaled.
                    int repPriorityKey = repEntrys.getKey();
                    DynamicObject repEntryKey = repEntrys.getValue();
                    //替代主料比例
                    BigDecimal repMainmole = getReplaceMaterialEntryMole(repEntryKey);
                    BigDecimal repMaindeno = getReplaceMaterialEntryDeno(repEntryKey);
                    // The fraction for the reference entry of this priority is computed by
                    // MMCUtils.replaceMultiply from three inputs: the entry's ratio
                    // (repMainmole/repMaindeno), the anchor row's quantity (bomMole/bomDone) and
                    // the plan's main fraction (mole/deno).
                    Fraction newFraction = MMCUtils.replaceMultiply(repMainmole, bomMole,
                            deno, repMaindeno, bomDone, mole);
                    BigDecimal newMainMole = newFraction.getMole();
                    BigDecimal newMainDone = newFraction.getDone();

                    //循环替代用料清单
                    for (int j = 0; j < repEntryColl.size(); j++) {
                        DynamicObject repEntry = repEntryColl.get(j);
                        int repPriority = repEntry.getInt("reppriority");
                        // Only entries of the current priority are created in this pass, so an
                        // entry whose priority has no key in repPriorityMap is never added.
                        if (repPriorityKey == repPriority) {
                            BigDecimal repmole = getReplaceMaterialEntryMole(repEntry);
                            BigDecimal repdeno = getReplaceMaterialEntryDeno(repEntry);
                            BigDecimal upFz = BigDecimal.ZERO;
                            BigDecimal upFm = BigDecimal.ONE;
                            // The reference entry takes the priority fraction itself.
                            if (repEntry.getPkValue().equals(repEntryKey.getPkValue())) {
                                //该优先级的基准替代行
                                BigDecimal pointNum = getMultiplyNumber(newMainMole, newMainDone, bomRepConfig);
                                // Numerator and denominator are multiplied by the same factor and
                                // then divided by the same divisor, which keeps the value and
                                // changes only its form. For example, if getCommomDivisor yields 3
                                // for 3/6, the stored fraction becomes 1/2.
                                newMainMole = MMCUtils.multiply(newMainMole, pointNum);
                                newMainDone = MMCUtils.multiply(newMainDone, pointNum);
                                BigDecimal commomDivisor = getCommomDivisor(newMainMole, newMainDone, bomRepConfig);
                                newMainMole = MMCUtils.divide(newMainMole, commomDivisor);
                                newMainDone = MMCUtils.divide(newMainDone, commomDivisor);
                                upFz = newMainMole;
                                upFm = newMainDone;
                            } else {
                                // Every other entry's fraction is computed by
                                // MMCUtils.replaceMultiplyAndDivide from the priority fraction,
                                // the entry's own ratio and the reference ratio, and is then
                                // normalised the same way.
                                Fraction repFraction = MMCUtils.replaceMultiplyAndDivide(newMainMole, repmole,
                                        repMainmole, newMainDone, repdeno, repMaindeno);
                                BigDecimal newMole = repFraction.getMole();
                                BigDecimal newDone = repFraction.getDone();
                                BigDecimal pointNum = getMultiplyNumber(newMole, newDone, bomRepConfig);
                                newMole = MMCUtils.multiply(newMole, pointNum);
                                newDone = MMCUtils.multiply(newDone, pointNum);
                                BigDecimal commomDivisor = getCommomDivisor(newMole, newDone, bomRepConfig);
                                newMole = MMCUtils.divide(newMole, commomDivisor);
                                newDone = MMCUtils.divide(newDone, commomDivisor);

                                upFz = newMole;
                                upFm = newDone;
                            }

                            // bomRepConfig is passed as the parameter named bomReplacePlan. When
                            // its iscalculate flag is off, upFz and upFm are replaced by the
                            // entry's own fraction.
                            DynamicObject entry = addProgrameEntry(programe, programeGroupEntry, replacePlan, repEntry,
                                    rep2mainMap.get(repEntry.getLong("id")), upFz, upFm, bomSeq + addIndex,
                                    bomRepConfig, orm, groupEntryReplacePlanMMRow, newExtPlugin, isAdvRep);

                            // This must run after addProgrameEntry so that the new row's material
                            // fields exist when its key is built.
                            setProgrameEntryIdByOld(entry, bomRepConfig, execStringIdSet, execIdSet,
                                    entryIdOldMap);
                            // Rows whose material attribute is "10020" are queued for BOM
                            // expansion once all replacement rows exist.
                            if ("10020".equals(entry.getString("entrymaterialattr"))) {
                                xnList.add(entry);
                            }
                            addIndex++;
                        }
                    }


                }
            }

            // Expansion runs after every replacement row has been inserted, so the insertion
            // positions computed from bomSeq are not shifted by child rows.
            if (!xnList.isEmpty()) {
                //核心展开
                ProgramBusiness business = new ProgramBusiness();
                // Expansion uses the formula's creating organization and its expand configuration.
                // The quantity passed is the new row's numerator divided by its denominator.
                Long orgId = (Long) programe.getDynamicObject("createorg").getPkValue();
                DynamicObject bomexpandConfig = programe.getDynamicObject("expandconfig");
                for (DynamicObject newEntry : xnList) {
                    DynamicObject entrymaterial = newEntry.getDynamicObject("entrymaterial");
                    DynamicObject entryversion = newEntry.getDynamicObject("entryversion");
                    DynamicObject entryauxproperty = newEntry.getDynamicObject("entryauxproperty");
                    BigDecimal entryqtynumerator = newEntry.getBigDecimal("entryqtynumerator");
                    BigDecimal entryqtydenominator = newEntry.getBigDecimal("entryqtydenominator");
                    // getDynamicObjectId turns an absent version, configuration or auxiliary
                    // property into 0L.
                    JSONArray dataArray = business.loadBom(orgId, getDynamicObjectId(entrymaterial),
                            getDynamicObjectId(entryversion), getDynamicObjectId(bomexpandConfig),
                            getDynamicObjectId(entryauxproperty), MMCUtils.divide(entryqtynumerator, entryqtydenominator), 0L);

                    // A null or empty expansion is only logged, and the replacement row stays
                    // without child rows.
                    if (dataArray != null && !dataArray.isEmpty()) {
                        Map<Long, Set<JSONObject>> qtyMap = business.getQtyEntry(dataArray);
                        Set<Long> materialMasterIdset = business.getMaterialIdSet(dataArray);
                        insertBomExpandData(orgId, programe, newEntry, dataArray, materialMasterIdset, qtyMap, newExtPlugin);
                    } else {
                        log.info("----mmc.addProgrameReplacePlan---expandBom is NULL------,entrymaterial="
                                + getDynamicObjectId(entrymaterial) + ",entryversion=" + getDynamicObjectId(entryversion) +
                                ",bomexpandConfig=" + getDynamicObjectId(bomexpandConfig)
                                + ",entryauxproperty=" + getDynamicObjectId(entryauxproperty));
                    }
                }
            }

        }
        // Reaching this point reports success, including when no replacement rows were added
        // because bomDone was zero.
        return buildResultData("", true, "");
    }

    /**
     * Copies the replacement settings of the selected rows to unselected rows that share the same
     * non-blank groupid, so all rows of a group carry the same settings. When two selected rows
     * share a groupid, the first in collection order is the source, because the merge function
     * keeps v1.
     */
    private void setValueBySameGroup(Set<Long> groupEntryIdSet, DynamicObjectCollection groupEntryColl) {
        Map<String, DynamicObject> groupMap = groupEntryColl.stream().filter(entryEntity -> groupEntryIdSet.contains(entryEntity.getLong("id"))
                && kd.bos.dataentity.utils.StringUtils.isNotBlank(entryEntity.getString("groupid"))).collect(Collectors.toMap(entryEntity -> entryEntity.getString("groupid")
                , Function.identity(), (v1, v2) -> v1));

        for (DynamicObject entryEntity : groupEntryColl) {
            Long entryId = (Long) entryEntity.getPkValue();
            // Selected rows are only sources, never targets.
            if (groupEntryIdSet.contains(entryId)) {
                continue;
            }

            String groupId = entryEntity.getString("groupid");
            DynamicObject replacedEntryEntity = groupMap.get(groupId);
            // A row whose groupid is blank or not shared with a selected row has no entry in
            // groupMap and is left unchanged.
            if (replacedEntryEntity == null) {
                continue;
            }

            entryEntity.set("entryisreplaceplanmm", replacedEntryEntity.get("entryisreplaceplanmm"));
            entryEntity.set("entryreplaceplan", replacedEntryEntity.get("entryreplaceplan"));
            entryEntity.set("entryreplacegroup", replacedEntryEntity.get("entryreplacegroup"));
            entryEntity.set("entryisreplace", replacedEntryEntity.get("entryisreplace"));
            entryEntity.set("reppriority", replacedEntryEntity.get("reppriority"));
            entryEntity.set("entryreplacestra", replacedEntryEntity.get("entryreplacestra"));
            entryEntity.set("entryreplacemethod", replacedEntryEntity.get("entryreplacemethod"));
            entryEntity.set("entryrepbynum", replacedEntryEntity.get("entryrepbynum"));
            entryEntity.set("entrygrouprepclass", replacedEntryEntity.get("entrygrouprepclass"));
            entryEntity.set("entrykittingrepclass", replacedEntryEntity.get("entrykittingrepclass"));
            entryEntity.set("entryreplaceratio", replacedEntryEntity.get("entryreplaceratio"));
            entryEntity.set("entrybyratio", replacedEntryEntity.get("entrybyratio"));
        }
    }


    /**
     * Gives a new replacement row the id of a row deleted during adjustment when both have the
     * same material key. Example: key K maps to old id 101. The first new row with key K gets id
     * 101, and a second row with key K keeps its own id because K is already in execStringIdSet.
     */
    private void setProgrameEntryIdByOld(DynamicObject entry, DynamicObject bomRepConfig, Set<String> execStringIdSet,
                                         Set<Long> execIdSet, Map<String, Long> entryIdOldMap) {
        String materialKeys = genKeysByEntry(entry, bomRepConfig);
        if (execStringIdSet.add(materialKeys)) {
            Long oldBomEntryId = entryIdOldMap.get(materialKeys);
            // A missing or zero old id leaves the new row's id untouched.
            if (oldBomEntryId != null && !oldBomEntryId.equals(0L)) {
                // execIdSet stops one old id from being given to two rows, even if two different
                // keys map to it.
                if (execIdSet.add(oldBomEntryId)) {
                    entry.set("id", oldBomEntryId);
                }
            }
        }

    }

    /**
     * 新增核心展开数据
     */
    private void insertBomExpandData(Long orgId, DynamicObject programe, DynamicObject groupEntryMainObj,
                                     JSONArray dataArray, Set<Long> materialMasterIdset, Map<Long, Set<JSONObject>> qtyMap,
                                     PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin) {
        // Inserts one formula row per usable line of the expanded BOM, directly after the expanded
        // row. rowIndex starts at that row's position and is increased before each insert, so the
        // first child goes to the next index.
        int rowIndex = getRowIndex(programe, groupEntryMainObj);
        ORM orm = ORM.create();
        // The material masters of all child and parent materials are fetched in a single cached
        // lookup.
        Map<Object, DynamicObject> materialMap = MaterialQueryHelper
                .getDataCacheBySet(materialMasterIdset.stream().map(p -> (Object) p).collect(Collectors.toSet()));
        Set<String> jumpEntryIdSet = FmmProgrameHelper.getJumpEntry(dataArray);
        String groupEntryId = FmmProgrameHelper.getCGroupId(groupEntryMainObj);
        Map<Object, DynamicObject> bomEntryMap = FmmProgrameHelper.getBomEntryMap(dataArray);

        // Here the process mode comes from BomReplaceUtils, while addProgrameEntry reads it from
        // the configuration's processvalue field.
        String processValueType = BomReplaceUtils.getProcessValueType();

        // -1 means the highest replacement group number in the formula has not been read yet. It
        // is read once, the first time a renumbering is needed.
        int maxReplacementGroupNo = -1;
        Set<String> replacementGroupNoSet = BomReplaceUtils.getAllReplacementGroupNo(programe.getDynamicObjectCollection("groupentity"));
        Map<Long, Map<String, String>> bomReplacementNoMap = new HashMap<>(16);
        // A line whose material is not in the cache, or whose BOM entry is missing, is skipped
        // without using up a row index.
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            long entryMatId = dataObj.getLong("entrymaterialId");
            long parentMatId = dataObj.getLong("materialId");
            long bomEntryId = dataObj.getLong("entry_Id");
            DynamicObject repMaterial = materialMap.get(entryMatId);
            if (repMaterial == null) {
                log.info("-------entryMatId=" + entryMatId + ",is not material ,continue.");
                continue;
            }
            DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
            if (bomEntry == null) {
                log.info("-------entryMatId=" + entryMatId + ",bomEntryId=" + bomEntryId + ",is not bomentry data ,continue.");
                continue;
            }
            rowIndex++;
            // buildEntry inserts the row into groupentity right away, so later getParentMatno
            // calls see it.
            DynamicObject newEntry = buildEntry(programe, groupEntryMainObj, rowIndex, orm);
            DynamicObject parentMaterial = materialMap.get(parentMatId);
            // setCpGroupId sets the child's group ids and returns a source id. That id is used
            // only when the expanded row has no group id.
            String sourceId = FmmProgrameHelper.setCpGroupId(newEntry, dataObj, jumpEntryIdSet, groupEntryId);
            newEntry.set("entrymaterial", repMaterial);
            newEntry.set("entrydesc", repMaterial.getString("name"));
            newEntry.set("entryauxproperty", bomEntry.get("entryauxproperty"));
            newEntry.set("entryversion", bomEntry.get("entryversion"));
            newEntry.set("entrymaterialattr", dataObj.get("entrymaterialattr"));
            newEntry.set("entryunit", repMaterial.get("baseunit"));
            newEntry.set("entryqtytype", dataObj.get("entryqtytype"));
            BigDecimal newFz = FmmProgrameHelper.getNewFz(dataObj);
            newEntry.set("entryqtynumerator", newFz);
            newEntry.set("entryqtydenominator", dataObj.getBigDecimal("entryqtydenominator"));
            newEntry.set("assignnumerator", newFz);
            newEntry.set("assigndenominator", dataObj.getBigDecimal("entryqtydenominator"));
            newEntry.set("qtynumerator", BigDecimal.ZERO);
            newEntry.set("qtydenominator", dataObj.getBigDecimal("entryqtydenominator"));
            newEntry.set("fixscrap", dataObj.get("entryfixscrap"));
            newEntry.set("tobeassignrate", dataObj.get("entryfixscrap"));
            newEntry.set("scraprate", dataObj.get("entryscraprate"));
            newEntry.set("bomentryid", dataObj.get("entry_Id"));
            newEntry.set("parentmat", parentMaterial);
            // parentmatno is the 1-based position of the nearest row at or above rowIndex that
            // holds the parent material.
            newEntry.set("parentmatno", getParentMatno(programe, dataObj.getLong("materialId"), rowIndex));

            newEntry.set("entryreplaceplan", bomEntry.get("entryreplaceplan"));

            // Replacement group numbers from the child BOM are renumbered per BOM id so that they
            // do not collide with numbers already used in the formula.
            Long bomId = ConvertUtils.toLong(dataObj.get("id"));
            String rawReplacementGroupNo = ConvertUtils.toString(bomEntry.get("entryreplacegroup"));
            String replacementGroupNo = rawReplacementGroupNo;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(rawReplacementGroupNo)) {
                Map<String, String> replacementNoMap = bomReplacementNoMap.computeIfAbsent(bomId, k -> new HashMap<>(16));
                replacementGroupNo = replacementNoMap.get(rawReplacementGroupNo);
                // Example: the formula already uses "1" and a BOM line has raw group "1". The first
                // number after the formula's current maximum that the formula does not use is
                // generated and remembered for this BOM, so other lines of the same BOM with raw "1"
                // share it. A raw number that the formula does not use is kept as it is.
                if (replacementGroupNo == null) {
                    if (replacementGroupNoSet.contains(rawReplacementGroupNo)) {
                        if (maxReplacementGroupNo == -1) {
                            DynamicObjectCollection entryEntities = programe.getDynamicObjectCollection("groupentity");
                            maxReplacementGroupNo = BomReplaceUtils.getMaxReplacementGroupNo(entryEntities);
                        }
                        maxReplacementGroupNo += 1;
                        replacementGroupNo = BomReplaceUtils.transformReplacementNo(maxReplacementGroupNo);
                        while (replacementGroupNoSet.contains(replacementGroupNo)) {
                            replacementGroupNo = BomReplaceUtils.transformReplacementNo(++maxReplacementGroupNo);
                        }
                    } else {
                        replacementGroupNo = rawReplacementGroupNo;
                    }
                    // Both the per-BOM mapping and the set of used numbers are updated, so a later
                    // BOM cannot take the number just assigned.
                    replacementNoMap.put(rawReplacementGroupNo, replacementGroupNo);
                    replacementGroupNoSet.add(replacementGroupNo);
                }
            }

            newEntry.set("entryreplacegroup", replacementGroupNo);
            newEntry.set("entryisreplaceplanmm", bomEntry.get("entryisreplaceplanmm"));
            newEntry.set("entryisreplace", bomEntry.get("entryisreplace"));
            newEntry.set("reppriority", bomEntry.get("reppriority"));
            newEntry.set("entryreplacestra", bomEntry.get("entryreplacestra"));
            newEntry.set("entryreplacemethod", bomEntry.get("entryreplacemethod"));
            newEntry.set("entryrepbynum", bomEntry.get("entryrepbynum"));
            newEntry.set("entrygrouprepclass", bomEntry.get("entrygrouprepclass"));
            newEntry.set("entrykittingrepclass", bomEntry.get("entrykittingrepclass"));
            newEntry.set("entryreplaceratio", bomEntry.getBigDecimal("entryreplaceratio"));
            newEntry.set("entrybyratio", bomEntry.get("entrybyratio"));

            newEntry.set("childbom", dataObj.get("id"));
            newEntry.set("entryisjumplevel", bomEntry.get("entryisjumplevel"));
            newEntry.set("entryownertype", bomEntry.get("entryownertype"));
            newEntry.set("entryissuemode", bomEntry.get("entryissuemode"));
            newEntry.set("entryisbackflush", bomEntry.get("entryisbackflush"));
            newEntry.set("entrysupplyorg", bomEntry.get("entrysupplyorg"));
            newEntry.set("entryowner", bomEntry.get("entryowner"));
            newEntry.set("entryisstockalloc", bomEntry.get("entryisstockalloc"));
            newEntry.set("entrywarehouse", bomEntry.get("entrywarehouse"));
            newEntry.set("entrylocation", bomEntry.get("entrylocation"));
            newEntry.set("entryoutorg", bomEntry.get("entryoutorg"));
            newEntry.set("entryoutwarehouse", bomEntry.get("entryoutwarehouse"));
            newEntry.set("entryoutlocation", bomEntry.get("entryoutlocation"));

            // Expanded rows get create type C, while replacement rows get A in addProgrameEntry.
            newEntry.set("createtype", "C");
            if (groupEntryId != null) {
                newEntry.set("sourceid", groupEntryId);
            } else {
                newEntry.set("sourceid", sourceId);
            }
            // In mode B the allocation reset applies only when the expanded row is tied to a
            // process (proentryid is not empty). Mode C always takes the lowest-numbered process.
            if ("B".equals(processValueType) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(groupEntryMainObj.getString("proentryid"))) {
                resetValueByAllocation(newEntry);
            } else if ("C".equals(processValueType)) {
                setValueByFirstProcess(programe, newEntry);
            }

            // Stage entries are added from the quantity map, using the line's pcommonused value.
            BigDecimal pCount = dataObj.getBigDecimal("pcommonused");
            FmmProgrameHelper.addStageEntry(qtyMap, bomEntryId, newEntry, pCount);
            // Expanded rows reach the extension with a null replacement-plan entry.
            afterAddProgrameGroupEntry(programe, newEntry, groupEntryMainObj, null, newExtPlugin);
        }
    }

    /**
     * Null becomes 0L so that optional references can always be passed on as ids.
     */
    private Long getDynamicObjectId(DynamicObject dy) {
        return dy == null ? 0L : dy.getLong("id");
    }

    /**
     * Returns the position of entry in groupentity, matched by id. It returns the last position
     * when the entry is not found or its id is null, and -1 for an empty collection.
     */
    private int getRowIndex(DynamicObject programe, DynamicObject entry) {
        DynamicObjectCollection groupEntryColl = programe.getDynamicObjectCollection("groupentity");
        int size = groupEntryColl.size();
        Long srcentryId = entry.getLong("id");
        DynamicObject groupEntry;
        Long entryId;
        for (int i = 0; i < size; i++) {
            groupEntry = groupEntryColl.get(i);
            entryId = groupEntry.getLong("id");
            if (srcentryId != null && srcentryId.equals(entryId)) {
                return i;
            }
        }
        return size - 1;
    }


    /**
     * 获取旧替代方案
     */
    private DynamicObject getOldReplacePlan(DynamicObject programe, Set<Long> entryIdSet) {
        // Reads the plan from the selected rows of groupentity through the base class.
        return getOldReplacePlan(programe.getDynamicObjectCollection("groupentity"), entryIdSet);
    }


    /**
     * 保存产品配方，重排产品配方分录行号
     */
    private String savePrograme(DynamicObject programe) {
        // seq is renumbered from 1 to n because rows were inserted with provisional seq values.
        DynamicObjectCollection entrys = programe.getDynamicObjectCollection("groupentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            entry.set("seq", i + 1);
        }
        String status = programe.getString("status");
        log.info("mmc_pdm_ReplacePlanUpdateProgrameBusiness_savePrograme:status=" + status);

        // A formula with status "A" goes through the save operation with validation skipped, and
        // the operation's error text becomes the returned message. Any other status is written
        // directly, and then the fmm_programe base-data cache is refreshed for the creating
        // organization.
        if ("A".equals(status)) {
            OperateOption option = getOperateOption();
            option.setVariableValue("ignoreValidation", "true");

            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    "fmm_programe", new DynamicObject[]{programe}, option);
            // A result whose error text is empty still counts as success.
            if (saveResult.getAllErrorOrValidateInfo() != null) {
                String errorString = getErrorMsg(saveResult);
                if (!StringUtils.isEmpty(errorString)) {
                    return String.format(ResManager.loadKDString("产品配方保存错误：%1$s。",
                            "UpdateProgrameReplacePlanBusiness_07", "mmc-fmm-business"), errorString);
                }
            }
        } else {
            SaveServiceHelper.save(new DynamicObject[]{programe});
            Long orgId = (Long) programe.getDynamicObject("createorg").getPkValue();
            refreshBaseDataCache("fmm_programe", orgId);
        }
        return "";
    }

    /**
     * Creates a new groupentity row, inserts it at addIndex and copies the process and parent
     * fields of groupEntryMainObj, so it sits in the same process context. The seq set here is
     * provisional and is renumbered on save.
     */
    private DynamicObject buildEntry(DynamicObject programe, DynamicObject groupEntryMainObj, int addIndex, ORM orm) {
        DynamicObjectCollection entryColl = programe.getDynamicObjectCollection("groupentity");
        DynamicObject newEntry = orm.newDynamicObject(entryColl.getDynamicObjectType());
        // The row gets its id at once, so getRowIndex finds each new row by id before the save.
        newEntry.set("id", orm.genLongId(entryColl.getDynamicObjectType()));
        // addIndex must lie between 0 and the collection size. The insert shifts every later row
        // down by one.
        entryColl.add(addIndex, newEntry);
        newEntry.setParent(programe);
        newEntry.set("seq", addIndex);

        newEntry.set("entryprono", groupEntryMainObj.get("entryprono"));
        newEntry.set("prodstage", groupEntryMainObj.get("prodstage"));
        newEntry.set("groupstatgedesc", groupEntryMainObj.get("groupstatgedesc"));
        newEntry.set("stage", groupEntryMainObj.get("stage"));
        newEntry.set("prodtype", groupEntryMainObj.get("prodtype"));
        newEntry.set("investproduct", groupEntryMainObj.get("investproduct"));
        newEntry.set("parentmat", groupEntryMainObj.get("parentmat"));
        newEntry.set("pgroupid", groupEntryMainObj.get("pgroupid"));
        newEntry.set("parentmatno", groupEntryMainObj.get("parentmatno"));
        newEntry.set("proentryid", groupEntryMainObj.getString("proentryid"));
        return newEntry;
    }


    /**
     * 添加物料信息分录
     */
    private DynamicObject addProgrameEntry(DynamicObject programe, DynamicObject groupEntryMainObj,
                                           DynamicObject replacePlan, DynamicObject repObj, DynamicObject mainObj, BigDecimal mole,
                                           BigDecimal done, int addIndex, DynamicObject bomReplacePlan, ORM orm,
                                           DynamicObject bomEntryReplacePlanMMRow, PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin, boolean isAdvRep) {

        // Builds one replacement row from a plan replacement entry repObj. bomReplacePlan is the
        // replacement configuration; when its iscalculate flag is off, the computed mole and done
        // are ignored and the entry's own fraction is used.
        if (!bomReplacePlan.getBoolean("iscalculate")) {
            // 不是按计算值赋值时，用料取替代物料行上的分子分母
            mole = getReplaceMaterialEntryMole(repObj);
            done = getReplaceMaterialEntryDeno(repObj);
        }
        DynamicObject newEntry = buildEntry(programe, groupEntryMainObj, addIndex, orm);
        // The entry refers to the manufacturing material, and both that record and its master are
        // re-read from the cache.
        DynamicObject repMaterialMft = repObj.getDynamicObject("repmaterial");
        repMaterialMft = MaterialMftQueryHelper.getDataCacheByID(repMaterialMft.getPkValue());
        DynamicObject repMaterial = MaterialQueryHelper
                .getDataCacheByID(repMaterialMft.getDynamicObject("masterid").getPkValue());
        // cgroupid is derived from the freshly built row, after its process fields have been
        // copied.
        newEntry.set("cgroupid", FmmProgrameHelper.getCGroupId(newEntry));
        newEntry.set("entrymaterial", repMaterial);
        newEntry.set("entrydesc", repMaterial.getString("name"));
        newEntry.set("entryunit", repMaterial.get("baseunit"));

        // When the configuration does not carry time and an expression main row exists, the new
        // row takes that row's validity dates; otherwise it takes the entry's own effective and
        // invalid dates.
        boolean isTimeCarried = bomReplacePlan.getBoolean("istimecarried");
        Date entryValidDate = !isTimeCarried && bomEntryReplacePlanMMRow != null ?
                bomEntryReplacePlanMMRow.getDate("entryvaliddate"):repObj.getDate("repeffectdate");
        Date entryInvalidDate = !isTimeCarried && bomEntryReplacePlanMMRow != null ?
                bomEntryReplacePlanMMRow.getDate("entryinvaliddate"):repObj.getDate("repinvaliddate");

        newEntry.set("entryqtytype", repObj.get("repqtytype"));
        newEntry.set("entryisreplace", true);
        // Quantities start unallocated: the assigned fraction equals the full fraction and
        // qtynumerator is zero until a process mode below changes them.
        newEntry.set("entryqtynumerator", mole);
        newEntry.set("entryqtydenominator", done);
        newEntry.set("assignnumerator", mole);
        newEntry.set("assigndenominator", done);
        newEntry.set("qtynumerator", BigDecimal.ZERO);
        newEntry.set("qtydenominator", done);
        newEntry.set("fixscrap", repObj.get("repfixscrap"));
        newEntry.set("tobeassignrate", repObj.get("repfixscrap"));
        newEntry.set("scraprate", repObj.get("repscraprate"));
        newEntry.set("entryversion", repObj.get("repbomversion"));
        newEntry.set("entryreplaceplan", groupEntryMainObj.get("entryreplaceplan"));
        newEntry.set("entryreplacegroup", groupEntryMainObj.get("entryreplacegroup"));
        // The main-material flag comes from getIsRep in advanced mode and from the isrep string
        // otherwise.
        newEntry.set("entryisreplaceplanmm", isAdvRep ? getIsRep(repObj) : repObj.getString("isrep"));
        newEntry.set("entryauxproperty", repObj.get("repauxpty"));
        newEntry.set("reppriority", -1);
        newEntry.set("reppriority", repObj.get("reppriority"));
        newEntry.set("createtype", "A");

        newEntry.set("entryreplacestra", replacePlan.get("replacestra"));
        // mainObj is read only in advanced mode, where it comes from rep2mainMap.
        newEntry.set("entryreplacemethod", isAdvRep
                ? mainObj.get("entryreplacemethod") : replacePlan.get("replacemethod"));
        newEntry.set("entryrepbynum", isAdvRep ? mainObj.get("repbynum") : false);
        newEntry.set("entrygrouprepclass", isAdvRep ? mainObj.get("grouprepclass") : "");
        newEntry.set("entrykittingrepclass", isAdvRep ? mainObj.get("kittingrepclass") : "");
        newEntry.set("entryreplaceratio", new BigDecimal("-1"));
        newEntry.set("entryreplaceratio", repObj.getBigDecimal("repreplaceratio"));
        newEntry.set("entrybyratio", isAdvRep ? mainObj.get("entrybyratio") : replacePlan.get("byratio"));
        newEntry.set("entryvaliddate", entryValidDate);
        newEntry.set("entryinvaliddate", entryInvalidDate);
        // Issue, stock, backflush and warehouse settings are taken from the manufacturing
        // material.
        setValueByMaterialMft(programe, newEntry, repMaterialMft);

        String processValueType = bomReplacePlan.getString("processvalue");
        // Mode B copies the process fields from the expression main row, but only when that row is
        // bound to a process, and then resets allocation. Mode C uses the lowest-numbered process.
        // Any other mode keeps the values set by buildEntry.
        if ("B".equals(processValueType) && bomEntryReplacePlanMMRow != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(bomEntryReplacePlanMMRow.getString("proentryid"))) {
            newEntry.set("stage", bomEntryReplacePlanMMRow.get("stage"));
            newEntry.set("prodstage", bomEntryReplacePlanMMRow.get("prodstage"));
            newEntry.set("entryprono", bomEntryReplacePlanMMRow.get("entryprono"));
            newEntry.set("groupstatgedesc", bomEntryReplacePlanMMRow.get("groupstatgedesc"));
            resetValueByAllocation(newEntry);
        } else if ("C".equals(processValueType)) {
            setValueByFirstProcess(programe, newEntry);
        }

        // The extension hook runs last, so it sees the completed row.
        afterAddProgrameGroupEntry(programe, newEntry, groupEntryMainObj, repObj, newExtPlugin);
        return newEntry;
    }


    /**
     * 识别工序后为用料分摊到工序重置值
     */
    private void resetValueByAllocation(DynamicObject newEntry) {
        // Moves the quantity from waiting-to-assign into assigned: assignnumerator and
        // tobeassignrate become zero, qtynumerator takes the full numerator and assignrate the
        // fixed scrap. The row also gets a newly generated groupid of its own.
        newEntry.set("tobeassignrate", BigDecimal.ZERO);
        newEntry.set("assignnumerator", BigDecimal.ZERO);
        newEntry.set("groupid", String.valueOf(IDGenerator.gen()));
        newEntry.set("assignrate", newEntry.get("fixscrap"));
        newEntry.set("qtynumerator", newEntry.get("entryqtynumerator"));
    }

    /**
     * 按工序号最小的工序取值，并将用料分摊到该工序
     */
    private void setValueByFirstProcess(DynamicObject programe, DynamicObject newEntry) {
        // Picks the process row with the smallest processno from entryentity. If there are no
        // process rows, the new row is not changed.
        DynamicObjectCollection entryEntities = programe.getDynamicObjectCollection("entryentity");
        DynamicObject targetObject = entryEntities.stream()
                .min(Comparator.comparing(dynamicObject -> dynamicObject.getInt("processno")))
                .orElse(null);

        if (targetObject != null) {
            newEntry.set("stage", targetObject.get("isstage"));
            newEntry.set("proentryid", targetObject.get("id"));
            newEntry.set("prodstage", targetObject.get("prostatge"));
            newEntry.set("entryprono", targetObject.get("processno"));
            newEntry.set("groupstatgedesc", targetObject.get("prostatgedesc"));

            newEntry.set("tobeassignrate", BigDecimal.ZERO);
            newEntry.set("assignnumerator", BigDecimal.ZERO);
            newEntry.set("groupid", String.valueOf(IDGenerator.gen()));
            newEntry.set("assignrate", newEntry.get("fixscrap"));
            newEntry.set("qtynumerator", newEntry.get("entryqtynumerator"));
        }
    }

    /**
     * entryisjumplevel is true exactly when the material attribute is "10020", and the owner type
     * is always "bos_org".
     */
    private void setValueByMaterialMft(DynamicObject programe, DynamicObject newEntry, DynamicObject repMaterialMft) {
        newEntry.set("entrymaterialattr", repMaterialMft.getString("materialattr"));
        newEntry.set("entryisjumplevel", "10020".equals(repMaterialMft.getString("materialattr")) ? Boolean.TRUE : Boolean.FALSE);
        newEntry.set("entryownertype", "bos_org");
        newEntry.set("entryissuemode", repMaterialMft.get("issuemode"));
        newEntry.set("entryisstockalloc", repMaterialMft.get("isstockallot"));
        newEntry.set("entryoutorg", repMaterialMft.get("outstorageunit"));
        newEntry.set("entryoutwarehouse", repMaterialMft.get("outwarehouse"));
        newEntry.set("entryoutlocation", repMaterialMft.get("outwarelocation"));

        newEntry.set("entryisbackflush", repMaterialMft.get("isbackflush"));
        newEntry.set("entrysupplyorg", repMaterialMft.get("supplyorgunitid"));
        newEntry.set("entrywarehouse", repMaterialMft.get("warehouse"));
        newEntry.set("entrylocation", repMaterialMft.get("location"));
    }

    /**
     * 新增分录行的处理
     */
    private void afterAddProgrameGroupEntry(DynamicObject programe, DynamicObject newGroupEntry,
                                            DynamicObject groupEntryMainObj, DynamicObject replacePlanRMEntry,
                                            PluginProxy<IReplacePlanUpdateBomExt> pluginProxy) {
        // Without a plugin proxy no extension callback runs.
        if (pluginProxy != null) {
            pluginProxy.callReplace(givenRet -> {
                givenRet.afterUpdatePrograme(programe, newGroupEntry,
                        groupEntryMainObj, replacePlanRMEntry);
                return null;
            });
        }
    }

    /**
     * 物料生效日期防呆
     */
    private String checkMaterialValidData(DynamicObject replacePlan, DynamicObject programe) {
        // The check is made against the id of the formula's creating organization.
        Long orgId = programe.getDynamicObject("createorg").getLong("id");
        return checkRepMaterialValidData(replacePlan, orgId);
    }


    /**
     * 检查是否需要替代，替代方案能否用于产品配方
     */
    private String checkProgrameAndReplacePlan(DynamicObject replacePlan, DynamicObject programe,
                                               Set<Long> groupEntryIdSet, String updateType) {
        // The checks run in order and the first failure wins: the plan itself, the formula's
        // enable flag equal to "1", the product material not being used by the plan, and, for
        // adjusting, the allocation state of expanded rows.
        String repStr = checkReplacePlan(replacePlan);
        if (!StringUtils.isEmpty(repStr)) {
            return repStr;
        }
        if (!"1".equals(programe.getString("enable"))) {
            return String.format(ResManager.loadKDString("产品配方“%1$s”不可用。",
                    "UpdateProgrameReplacePlanBusiness_01", "mmc-fmm-business"), programe.getString("number"));
        }
        boolean isAdvRep = isAdvanceRep();
        Set<Long> materialIdSet = new HashSet<>(16);
        materialIdSet.add(programe.getDynamicObject("material").getLong("id"));
        // Outside advanced mode the product may not appear as a replacement material; in advanced
        // mode it may not appear as any main material of the plan. Materials are compared by
        // master id.
        if (!isAdvRep) {
            //替代物料不能是产品配方的产品
            DynamicObjectCollection repColl = replacePlan.getDynamicObjectCollection("repmaterentry");
            for (DynamicObject rep : repColl) {
                DynamicObject materialMft = rep.getDynamicObject("repmaterial");
                if (materialIdSet.contains(materialMft.getDynamicObject("masterid").getLong("id"))) {
                    return String.format(ResManager.loadKDString(
                                    "替代方案“%1$s”下的替代物料“%2$s”存在于产品配方“%3$s”的产品编码中，不允许执行替代操作。",
                                    "UpdateProgrameReplacePlanBusiness_02", "mmc-pdm-business"),
                            replacePlan.getString("number"),
                            materialMft.getDynamicObject("masterid").getString("number"),
                            programe.getString("number"));
                }
            }
        } else {
            DynamicObjectCollection mainColl = replacePlan.getDynamicObjectCollection("mainmaterentry");
            for (DynamicObject mainEntry : mainColl) {
                DynamicObject materialMft = mainEntry.getDynamicObject("material");
                if (materialIdSet.contains(materialMft.getDynamicObject("masterid").getLong("id"))) {
                    return String.format(ResManager.loadKDString(
                                    "替代方案“%1$s”下优先级为“%2$s”的物料“%3$s”存在于产品配方“%4$s”的产品编码中，不允许执行替代操作。",
                                    "UpdateProgrameReplacePlanBusiness_03", "mmc-pdm-business"),
                            replacePlan.getString("number"),
                            mainEntry.getInt("priority"),
                            materialMft.getDynamicObject("masterid").getString("number"),
                            programe.getString("number"));
                }
            }
        }

        if ("B".equals(updateType) || "D".equals(updateType)) {
            Set<String> replaceGroupNos = getProgrameEntryRepGroupNos(programe, groupEntryIdSet);
            // When replacement is not allowed after allocation, each replacement group on the
            // selected rows is checked for expanded child rows that are already assigned to a
            // process.
            if (!BomReplaceUtils.canBeReplacedByAllocation()) {
                for (String replaceGroupNo : replaceGroupNos) {
                    String chkMsg = BomReplaceUtils.checkNextBomExpandDataIsAssigned((Long) programe.getPkValue(), replaceGroupNo);
                    if (!StringUtils.isEmpty(chkMsg)) {
                        return String.format(ResManager.loadKDString(
                                        "产品配方“%1$s”中，替代组号为“%2$s”的物料，存在BOM展开的子项数据“%3$s”已进行了工序分配的情况，不允许执行替代操作。",
                                        "UpdateProgrameReplacePlanBusiness_10", "mmc-pdm-business"),
                                programe.getString("number"),
                                replaceGroupNo,
                                chkMsg
                        );
                    }
                }
            }
        }

        return "";
    }

    /**
     * Collects the distinct, non-empty replacement group numbers of the selected rows.
     */
    private Set<String> getProgrameEntryRepGroupNos(DynamicObject programe, Set<Long> groupEntryIdSet) {
        DynamicObjectCollection groupColl = programe.getDynamicObjectCollection("groupentity");
        Set<String> replaceGroupNos = new HashSet<>(16);
        for (DynamicObject groupEntry : groupColl) {
            Long groupEntryId = (Long) groupEntry.getPkValue();
            if (groupEntryIdSet.contains(groupEntryId)) {
                String repKeyString = groupEntry.getString("entryreplacegroup");
                if (!StringUtils.isEmpty(repKeyString)) {
                    replaceGroupNos.add(repKeyString);
                }
            }
        }
        return replaceGroupNos;
    }


    /**
     * 根据产品配方的物料信息分录获取关联的替代方案主替物料对应分录
     */
    public DynamicObject getReplacePlanMMEntryByEntry(DynamicObject bomEntry,
                                                      Map<String, DynamicObject> replacePlanMMEntryMap, DynamicObject bomRepConfig) {
        // The key is built from the entry fields named by the overrides below, in the form set by
        // bomRepConfig.
        String bomMaterialKeys = genKeysByEntry(bomEntry, bomRepConfig);
        return getReplacePlanMMEntry(bomMaterialKeys, replacePlanMMEntryMap);
    }

    /**
     * These overrides give the base class the field and collection names of the formula rows.
     */
    @Override
    public String getEntryMaterialField() {
        return "entrymaterial";
    }

    @Override
    public String getEntryVersionField() {
        return "entryversion";
    }

    @Override
    public String getEntryAuxPropertyField() {
        return "entryauxproperty";
    }

    @Override
    public String getEntryEntity() {
        return "groupentity";
    }

    /**
     * Walks from currentIndex toward the top for the first row whose material equals the parent
     * material and returns its 1-based position. It returns 0 when currentIndex is 0 or no row
     * matches. Example: a parent found at index 3 returns 4.
     */
    private int getParentMatno(DynamicObject programe, Long parentMaterialId, int currentIndex) {
        DynamicObjectCollection groupEntryColl = programe.getDynamicObjectCollection("groupentity");
        if (currentIndex == 0) {
            return 0;
        }
        for (int i = currentIndex; i >= 0; i--) {
            Long materialId = (Long) groupEntryColl.get(i).getDynamicObject("entrymaterial").getPkValue();
            if (materialId.equals(parentMaterialId)) {
                return (i + 1);
            }
        }
        return 0;
    }

}
