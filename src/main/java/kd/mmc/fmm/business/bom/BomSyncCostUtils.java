/*
 * Groups BOM objects by creating organisation and hands each group to
 * BomAfterAuditSyncDataBusiness for a background cost-BOM sync. The array overload collects ids
 * and space-separated numbers per organisation. It fills in a missing ECN number from the BOM
 * entry rows, then dispatches one sync per organisation. The single-id and list overloads go
 * straight to that dispatch.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

public class BomSyncCostUtils {
	public static void syncCost(DynamicObject[] objArray) {
		syncCost(objArray, "");
	}

	public static void syncCost(DynamicObject[] objArray, String ecnBillNo) {
		syncCost(objArray, ecnBillNo, 0L);
	}

	public static void syncCost(DynamicObject[] objArray, String ecnBillNo, Long ecnBillId) {

		if (objArray == null || objArray.length <= 0) {
			return;
		}
		Map<Long, List<Long>> orgMap = new HashMap<>(16);
		Map<Long, String> orgNumberMap = new HashMap<>(16);
		DynamicObject bomObj;
		for (int i = 0; i < objArray.length; i++) {
			bomObj = objArray[i];
			// Objects of other entity types are ignored; a pdm_mftbom object must have a createorg
			// and a Long primary key.
			if ("pdm_mftbom".equals(bomObj.getDynamicObjectType().getName())) {
				Long orgId = bomObj.getDynamicObject("createorg").getLong("id");
				List<Long> bomIdList = orgMap.get(orgId);
				if (bomIdList == null) {
					bomIdList = new ArrayList<>(16);
				}

				bomIdList.add((Long) bomObj.getPkValue());

				final String bomNumber = bomObj.getString("number");

				// E.g. BOMs A and B in org 1 and C in org 2 give ids {1: [idA, idB], 2: [idC]} and
				// numbers {1: "A B", 2: "C"}.
				orgMap.put(orgId, bomIdList);
				String bomNumbers = orgNumberMap.get(orgId);
				if (bomNumbers == null) {
					bomNumbers = bomNumber;
				} else {
					bomNumbers = bomNumbers + " " + bomNumber;
				}

				orgNumberMap.put(orgId, bomNumbers);
			}
		}

		// Resolved once for the whole array, so every organisation's sync carries the same ECN
		// number.
		ecnBillNo = getEcnBillNo(objArray, ecnBillNo);
		for (Map.Entry<Long, List<Long>> boms : orgMap.entrySet()) {
			Long orgId = boms.getKey();
			List<Long> bomIdList = boms.getValue();
			if (bomIdList != null && !bomIdList.isEmpty()) {
				// Each organisation starts its own background task with its own ECN wait.
				BomSyncCostUtils.syncCost(orgId, bomIdList, ecnBillNo, orgNumberMap.get(orgId), ecnBillId);
			}
		}

	}

	public static void syncCost(Long orgId, List<Long> bomIdList, String ecnBillNo, String bomNumbers) {
		syncCost(orgId, bomIdList, ecnBillNo, bomNumbers, 0L);
	}

	/**
	 * 同步BOM到成本
	 */
	public static void syncCost(Long orgId, List<Long> bomIdList, String ecnBillNo, String bomNumbers, Long ecnBillId) {
		BomAfterAuditSyncDataBusiness business = new BomAfterAuditSyncDataBusiness();
		business.syncData(orgId, bomIdList, ecnBillNo, bomNumbers, ecnBillId);
	}

	/**
	 * 同步BOM到成本
	 */
	public static void syncCost(Long orgId, Long bomId, String ecnBillNo) {
		List<Long> bomIdList = new ArrayList<>(16);
		bomIdList.add(bomId);

		// Empty numbers make the sync query the BOM number by id for its log row.
		syncCost(orgId, bomIdList, ecnBillNo, "");
	}

	private static String getEcnBillNo(DynamicObject[] objArray, String ecnBillNo) {

		// Only when no ECN number was passed, the first non-empty entryecnno across the entry rows
		// of pdm_mftbom objects is used; otherwise the given value is kept.
		if (StringUtils.isEmpty(ecnBillNo)) {
			for (int i = 0; i < objArray.length; i++) {
				DynamicObject bomObj = objArray[i];
				if ("pdm_mftbom".equals(bomObj.getDynamicObjectType().getName())) {
					DynamicObjectCollection coll = bomObj.getDynamicObjectCollection("entry");
					for (DynamicObject entry : coll) {
						String entryecnno = entry.getString("entryecnno");
						if (!StringUtils.isEmpty(entryecnno)) {
							return entryecnno;
						}
					}
				}
			}
		}

		return ecnBillNo;
	}

}
