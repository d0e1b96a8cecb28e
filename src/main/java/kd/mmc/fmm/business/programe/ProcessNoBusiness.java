/*
 * Checks a process table for two rows that share a process number and have overlapping validity
 * periods, and returns a message for the first clash or "" if there is none. As rows are scanned
 * they are grouped by processno in a map, so each row is compared only with the earlier rows of
 * the same number.
 */
package kd.mmc.fmm.business.programe;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 判断工序表工序号重复校验
 */
public class ProcessNoBusiness {

	/**
	 * Every row that gets compared must have non-null validate and invalidate dates. For example,
	 * two rows numbered "10" with seq 1 (Jan 1–Jan 31) and seq 2 (Jan 15–Feb 15) are reported as
	 * rows 1 and 2. Periods that only share a boundary, such as Jan 1–Jan 31 and Jan 31–Feb 28,
	 * match none of the checks because after and before exclude equal dates.
	 */
	public String proNoRepeatVal(DynamicObjectCollection entryCol) {
		String errroMsg = "";
		if (entryCol != null && !entryCol.isEmpty()) {
			Map<String, Set<DynamicObject>> proNoMap = new HashMap<>(entryCol.size());
			for (int i = 0; i < entryCol.size(); i++) {
				int index2 = -1;
				DynamicObject entryObj = entryCol.get(i);
				String entryProNo1 = entryObj.getString("processno");
				Date validate1 = entryObj.getDate("validate");
				Date inValidate1 = entryObj.getDate("invalidate");
				int seq = entryObj.getInt("seq");
				Set<DynamicObject> proEntryObjSet = proNoMap.get(entryProNo1);
				if (proEntryObjSet == null) {
					proEntryObjSet = new HashSet<>(entryCol.size());
				}
				for (DynamicObject proEntryObj : proEntryObjSet) {
					String entryProNo2 = proEntryObj.getString("processno");
					Date validate2 = proEntryObj.getDate("validate");
					Date inValidate2 = proEntryObj.getDate("invalidate");
					if (null != entryProNo1 && entryProNo1.equals(entryProNo2)) {
						if ((validate1.after(validate2) && validate1.before(inValidate2))// 本行生效日期落在另一行有效期内
								|| (inValidate1.after(validate2) && inValidate1.before(inValidate2))// 本行失效日期落在另一行有效期内
								|| (validate2.after(validate1) && validate2.before(inValidate1))// 另一行生效日期落在本行有效期内
								|| (inValidate2.after(validate1) && inValidate2.before(inValidate1))// 另一行失效日期落在本行有效期内
								|| (validate1.compareTo(validate2) == 0 && inValidate1.compareTo(inValidate2) == 0)) {// 两行有效期完全相同
							// index2 holds the earlier row's seq, so the message names the earlier
							// row first and the current row second.
							index2 = proEntryObj.getInt("seq");
							break;
						}
					}
				}
				if (index2 != -1) {
					errroMsg = String.format(ResManager.loadKDString("第“%1$s”行与第“%2$s”行出现重复工序号“%3$s”，请修改。", "ProcessNoBusiness_0", "mmc-fmm-business", new Object[0]),
							index2, seq, entryProNo1);
					break;
				}
				proEntryObjSet.add(entryObj);
				// The put is needed for a set that was just created, since only an existing set is
				// already in the map.
				proNoMap.put(entryProNo1, proEntryObjSet);
			}
		}
		return errroMsg;
	}
}
