/*
 * Checks the process rows of a plan: each row's parent process number must be blank or equal to
 * some row's process number, and offending rows are reported by seq in one localised message.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 方案单工序信息校验
 */
public class ProgramProEntryValBusiness {

    /**
     * 上一级工序号是否存在
     *
     * @param proEntryCol 工序分录
     */
    public String parentProNoVal(DynamicObjectCollection proEntryCol){
        String msg = "";
        if(proEntryCol == null || proEntryCol.isEmpty()){
            return msg;
        }

        StringBuilder retStr = new StringBuilder();
        //工序号集合
        Set<String> proNoSet = getAllProNo(proEntryCol);

        // Example: process numbers 10 and 20 plus a row with seq 3 and parent 30 report row 3;
        // several offending rows are listed comma-separated.
        for (int i = 0; i < proEntryCol.size(); i++){
            DynamicObject entryObj = proEntryCol.get(i);
            String parentProNo = entryObj.getString("parentprocessno");
            String seq = entryObj.getString("seq");
            if(!proNoSet.contains(parentProNo) && parentProNo != null && !"".equals(parentProNo) && !StringUtils.isBlank(parentProNo)){
                if(retStr.length() > 0){
                    retStr.append(",");
                }
                retStr.append(seq);
            }
        }

        // An empty string means every parent number was found.
        if(retStr.length() > 0){
            msg = String.format(ResManager.loadKDString("第“%1$s”行对应的上一级工序号不存在或者非工序行请修改。",
                    "ProgramProEntryValBusiness_0", "mmc-fmm-business"), retStr);
        }

        return msg;

    }

    /**
     * 获取所有的工序号集合
     *
     * @param proEntryCol 工序集合
     */
    private Set<String> getAllProNo(DynamicObjectCollection proEntryCol){
        if(proEntryCol == null || proEntryCol.isEmpty()){
            return new HashSet<>(1);
        }

        // Process numbers are kept as strings, so matching is exact text.
        Set<String> retSet = new HashSet<>(proEntryCol.size());
        for (int i = 0; i < proEntryCol.size(); i++){
            DynamicObject entryObj = proEntryCol.get(i);
            String proNo = entryObj.getString("processno");
            retSet.add(proNo);
        }
        return retSet;
    }
}
