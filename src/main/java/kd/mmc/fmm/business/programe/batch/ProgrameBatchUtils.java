/*
 * Static, stateless helpers for batch-modifying program entries. setMatInfo uses getMatInfo to
 * copy material manufacturing settings onto a new group row, or to reset them when none exist.
 * getEnumString sends dropdown codes to one mapper per field to get localized labels. getExtInfo
 * sends a type code to one of two methods that choose a decimal precision. The rest collect
 * property display names, copy step-quantity rows, and compare or describe auxiliary property
 * values.
 */
package kd.mmc.fmm.business.programe.batch;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProgrameBatchUtils {

    /**
     * The row's material is looked up under the modified record's createorg. The found settings
     * are copied onto the row field by field.
     */
    public static void setMatInfo(DynamicObject modifyData, DynamicObject addnew) {
        DynamicObject createorg = modifyData.getDynamicObject("createorg");

        DynamicObject entrymaterial = addnew.getDynamicObject("entrymaterial");

        DynamicObject matInfoObj = getMatInfo(entrymaterial, createorg);
        // When no settings are found, the row is reset to defaults: no material attribute, not
        // jump-level, issue mode "11040" (labelled by getEntryissuemodeString), backflush "A" (the
        // first code getEntryisbackflushString maps), and every org, warehouse and location
        // cleared.
        if (matInfoObj == null) {
            addnew.set("entrymaterialattr", null);
            addnew.set("entryisjumplevel", false);
            addnew.set("entryissuemode", "11040");       // 不领料
            addnew.set("entryisbackflush", "A");
            addnew.set("entrysupplyorg", null);
            addnew.set("entryisstockalloc", false);
            addnew.set("entrywarehouse", null);
            addnew.set("entrylocation", null);
            addnew.set("entryoutorg", null);
            addnew.set("entryoutwarehouse", null);
            addnew.set("entryoutlocation", null);
            return;
        }
        String materialattr = matInfoObj.getString("materialattr");
        // Only material attribute "10020" makes the row jump-level. "10040" and every other value,
        // including null, give false.
        if ("10020".equals(materialattr)) {
            addnew.set("entryisjumplevel", true);

        } else if ("10040".equals(materialattr)) {
            addnew.set("entryisjumplevel", false);
        } else {
            addnew.set("entryisjumplevel", false);
        }
        // The copied values are stored as read, with no mapping. The dropdown codes used here are
        // the same ones getEnumString later turns into labels.
        addnew.set("entrymaterialattr", materialattr);
        addnew.set("entryissuemode", matInfoObj.get("issuemode"));
        addnew.set("entryisbackflush", matInfoObj.get("isbackflush"));
        addnew.set("entrysupplyorg", matInfoObj.get("supplyorgunitid"));
        addnew.set("entryisstockalloc", matInfoObj.get("isstockallot"));
        addnew.set("entrywarehouse", matInfoObj.get("warehouse"));
        addnew.set("entrylocation", matInfoObj.get("location"));
        addnew.set("entryoutorg", matInfoObj.get("outstorageunit"));
        addnew.set("entryoutwarehouse", matInfoObj.get("outwarehouse"));
        addnew.set("entryoutlocation", matInfoObj.get("outwarelocation"));
    }

    public static DynamicObject getMatInfo(DynamicObject matObj, DynamicObject orgObj) {
        // A null material or org becomes id 0, so the query still runs and simply finds nothing.
        // The material's id is matched against masterid.
        long matId = matObj == null ? 0L : matObj.getLong("id");                    // 物料masterId
        long orgId = orgObj == null ? 0L : orgObj.getLong("id");                    // 使用组织Id

        QFilter matFilter = new QFilter("masterid", "=", matId);
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");

        // Only records with status "C" and enable "1" are considered. The lookup goes through the
        // cached loader and yields null when nothing matches.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[]{matFilter, orgFilter, status, enable});
    }

    /**
     * 修改的字段是下拉框设置到面板上
     *
     * @param field 修改的字段
     * @param key   修改的字段值
     */
    public static String getEnumString(String field, String key) {
        // Fields other than these six, and codes a mapper doesn't know, give an empty string
        // rather than null.
        if ("entryisbackflush".equals(field)) {
            return getEntryisbackflushString(key);
        } else if ("entryissuemode".equals(field)) {
            return getEntryissuemodeString(key);
        } else if ("entryqtytype".equals(field)) {
            return getEntryqtytypeString(key);
        } else if ("investproduct".equals(field)) {
            return getInvestproductString(key);
        } else if ("prodtype".equals(field)) {
            return getProdtypeString(key);
        } else if ("entryownertype".equals(field)) {
            return getEntryownertypeString(key);
        }
        return "";
    }

    /**
     * Only "A" and "B" have labels. "A" is also the default that setMatInfo writes when no
     * material settings exist.
     */
    public static String getEntryisbackflushString(String key) {
        if ("A".equals(key)) {
            return ResManager.loadKDString("不倒冲", "ProgrameBatchUtils_0", "mmc-fmm-business");
        } else if ("B".equals(key)) {
            return ResManager.loadKDString("始终倒冲", "ProgrameBatchUtils_1", "mmc-fmm-business");
        }
        return "";
    }

    /**
     * These three issue-mode codes are the only ones labelled. "11040" is the default written by
     * setMatInfo.
     */
    public static String getEntryissuemodeString(String key) {
        if ("11010".equals(key)) {
            return ResManager.loadKDString("生产领料", "ProgrameBatchUtils_2", "mmc-fmm-business");
        } else if ("11050".equals(key)) {
            return ResManager.loadKDString("直送", "ProgrameBatchUtils_3", "mmc-fmm-business");
        } else if ("11040".equals(key)) {
            return ResManager.loadKDString("不领料", "ProgrameBatchUtils_4", "mmc-fmm-business");
        }
        return "";
    }

    /**
     * Maps quantity type codes "A", "B" and "C" to their labels; anything else gives an empty
     * string.
     */
    public static String getEntryqtytypeString(String key) {
        if ("A".equals(key)) {
            return ResManager.loadKDString("变动", "ProgrameBatchUtils_5", "mmc-fmm-business");
        } else if ("B".equals(key)) {
            return ResManager.loadKDString("固定", "ProgrameBatchUtils_6", "mmc-fmm-business");
        } else if ("C".equals(key)) {
            return ResManager.loadKDString("阶梯", "ProgrameBatchUtils_7", "mmc-fmm-business");
        }
        return "";
    }

    public static String getInvestproductString(String key) {
        if ("A".equals(key)) {
            return ResManager.loadKDString("投入", "ProgrameBatchUtils_8", "mmc-fmm-business");
        } else if ("B".equals(key)) {
            return ResManager.loadKDString("产出", "ProgrameBatchUtils_9", "mmc-fmm-business");
        }
        return "";
    }

    /**
     * Maps product type codes "A" to "D" to their labels; anything else gives an empty string.
     */
    public static String getProdtypeString(String key) {
        if ("A".equals(key)) {
            return ResManager.loadKDString("联产品", "ProgrameBatchUtils_10", "mmc-fmm-business");
        } else if ("B".equals(key)) {
            return ResManager.loadKDString("副产品", "ProgrameBatchUtils_11", "mmc-fmm-business");
        } else if ("C".equals(key)) {
            return ResManager.loadKDString("中间品", "ProgrameBatchUtils_12", "mmc-fmm-business");
        } else if ("D".equals(key)) {
            return ResManager.loadKDString("材料", "ProgrameBatchUtils_13", "mmc-fmm-business");
        }
        return "";
    }

    /**
     * The owner type codes here are entity names, not letters; unknown names give an empty string.
     */
    public static String getEntryownertypeString(String key) {
        if ("bos_org".equals(key)) {
            return ResManager.loadKDString("业务组织", "ProgrameBatchUtils_14", "mmc-fmm-business");
        } else if ("bd_supplier".equals(key)) {
            return ResManager.loadKDString("供应商", "ProgrameBatchUtils_15", "mmc-fmm-business");
        } else if ("bd_customer".equals(key)) {
            return ResManager.loadKDString("客户", "ProgrameBatchUtils_16", "mmc-fmm-business");
        }
        return "";
    }

    /**
     * 获取属性的名字
     *
     * @param properties 属性集合
     * @return key为属性名称, value为属性显示名称
     */
    public static Map<String, String> getPropertiesName(DataEntityPropertyCollection properties,
                                                        Set<String> entryModifyFileds) {
        // Only properties whose name is in the given set are kept. A name in the set with no
        // matching property is left out of the result.
        Map<String, String> maps = new HashMap<>(entryModifyFileds.size());
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (entryModifyFileds.contains(name)) {
                maps.put(name, property.getDisplayName().getLocaleValue());
            }
        }
        return maps;
    }


    /**
     * 添加阶梯用量到表中
     */
    public static void addQtyEntry(DynamicObjectCollection bomQtyEntry, DynamicObjectCollection newQtyEntry) {
        // If either collection is null, nothing changes. Otherwise the target is cleared first, so
        // an empty source leaves it empty.
        if (newQtyEntry == null || bomQtyEntry == null) {
            return;
        }
        bomQtyEntry.clear();
        DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();
        for (DynamicObject dynamicObject : newQtyEntry) {
            DynamicObject addRow = bomQtyEntry.addNew();
            // Each new row takes every property of the target's row type, read by the same name
            // from the source row. Properties that exist only on the source are not copied.
            for (IDataEntityProperty property : properties) {
                addRow.set(property, dynamicObject.get(property.getName()));
            }
        }
    }

    /**
     * 判断辅助属性是否相等
     *
     * @return true表示相等, false表示不相等
     */
    public static boolean compareAuxty(DynamicObject entryAuxproperty, DynamicObject nextAuxproperty) {
        // Two null values count as equal; a null value and a set value count as different.
        if (entryAuxproperty == null) {
            return nextAuxproperty == null;
        }
        if (nextAuxproperty == null) {
            return false;
        }

        // Both "value" strings are parsed as JSON maps. They are equal when the sizes match and
        // each key's value equals the other map's value for that key; for example, {"a":1} and
        // {"a":1} match, while {"a":1} and {"a":2} do not.
        String json = entryAuxproperty.getString("value");
        Map<?, ?> values = JSON.parseObject(json, Map.class);

        String nextJson = nextAuxproperty.getString("value");
        Map<?, ?> nextValues = JSON.parseObject(nextJson, Map.class);

        if (values.size() != nextValues.size()) {
            return false;
        }

        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            Object nextValue = nextValues.get(key);
            if (!value.equals(nextValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获得辅助属性显示得文字描述
     * 样例: 尺码:L; 领型:圆领
     *
     * @param auxpropDO 辅助属性动态对象
     * @return 返回辅助属性文字描述
     */
    public static String getAuxPropStr(DynamicObject auxpropDO) {
        StringBuilder resultStr = new StringBuilder();
        if (auxpropDO == null) {
            return resultStr.toString();
        }

        // 辅助属性属性值
        String auxpropName = auxpropDO.getString("value");
        // 去除无用字符
        auxpropName = auxpropName.replace("\"", "");
        // Removing quotes and braces turns the JSON text into "key:value" pairs separated by
        // commas. For example, {"f1":"206","f2":"red"} becomes f1:206,f2:red.
        auxpropName = auxpropName.replace("{", "");
        auxpropName = auxpropName.replace("}", "");
        // 使用分隔符号逗号分隔
        String[] auxProps = auxpropName.split(",");

        // 遍历每一条属性数据
        for (int i = 0; i < auxProps.length; i++) {
            // 每一条属性 例如 逻辑1:206
            String keyValueStr = auxProps[i];
            // 没有冒号等有问题的数据则跳过
            String[] keyAndValue = keyValueStr.split(":");
            // A piece without a colon is skipped. split never returns null, so only the length
            // check matters.
            if (keyAndValue == null || keyAndValue.length < 2) {
                continue;
            }
            // 分号拼接
            if (!StringUtils.isEmpty(resultStr)) {
                resultStr.append("; ");
            }
            // 首先是key->name
            String key = keyAndValue[0];
            QFilter keyQFilter = new QFilter("flexfield", "=", key);
            // The key is matched against flexfield in bd_auxproperty, and that record's name is
            // shown. If no record is found the raw key is shown, and a found record with a null
            // name shows nothing.
            DynamicObject keyDo = QueryServiceHelper.queryOne("bd_auxproperty", "name", new QFilter[]{keyQFilter});
            if (keyDo != null) {
                String keyName = keyDo.getString("name") == null ? "" : keyDo.getString("name");
                resultStr.append(keyName);
            } else {
                //没有找到对应的字段，应该显示原字段
                resultStr.append(key);
            }
            // 然后是value->name
            String value = keyAndValue[1];
            // 判断value是否是数字
            String regex = "^[0-9]*$";
            resultStr.append(":");
            // Only all-digit values are treated as ids in bos_assistantdata_detail and replaced by
            // that record's name. Other values, like "red", are shown unchanged, so the example
            // above gives "<name of f1>:<name of 206>; <name of f2>:red".
            if (Pattern.matches(regex, value)) {
                Long valueId = Long.valueOf(value);
                QFilter valueQFilter = new QFilter("id", "=", valueId);
                DynamicObject valueDo = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name", new QFilter[]{valueQFilter});
                if (valueDo != null) {
                    String valueName = valueDo.getString("name") == null ? "" : valueDo.getString("name");
                    resultStr.append(valueName);
                } else {
                    //没有找到对应的字段，应该显示原字段
                    resultStr.append(value);
                }
            } else {
                //如果value是非数字，则应该直接展示
                resultStr.append(value);
            }
        }
        return resultStr.toString();
    }

    /**
     * 创建表格时使用
     *
     * @param type       判断使用投料表还是分组表格
     * @param changeEntry  当前更改的表格值
     * @param entryModifyFiled 当前更改的字段
     */
    public static Object getExtInfo(String type, DynamicObject changeEntry, String entryModifyFiled) {
        // Types "A" to "D" take the feed entry precision and "E" to "H" take the group entry
        // precision. Any other type returns an empty string instead of a number.
        switch (type) {
            case "A":
            case "B":
            case "C":
            case "D":
                return getEntryExtInfo(changeEntry, entryModifyFiled);
            case "E":
            case "F":
            case "G":
            case "H":
                return getGroupEntryExtInfo(changeEntry, entryModifyFiled);
            default:
                return "";
        }
    }

    /**
     * 获取投料表扩展信息
     *
     * @param entry 表格动态对象
     * @param entryModifyFiled 表格字段
     * @return 扩展数据
     */
    public static Object getEntryExtInfo(DynamicObject entry, String entryModifyFiled) {
        Object extInfo = 2;
        // Only probaseqty and count follow the base unit's precision; for example, a unit with
        // precision 4 gives 4. A missing unit, and every other field, gives 2.
        if ("probaseqty".equals(entryModifyFiled) || "count".equals(entryModifyFiled)) {
            DynamicObject probaseunit = entry.getDynamicObject("probaseunit");
            return probaseunit == null ? 2 : probaseunit.getInt("precision");
        }
        return extInfo;
    }

    /**
     * 创建分组表格时使用
     *
     * @param entry 表格动态对象
     * @param entryModifyFiled 当前更改的字段
     * @return 扩展数据
     */
    public static Object getGroupEntryExtInfo(DynamicObject entry, String entryModifyFiled) {
        if ("entryqtynumerator".equals(entryModifyFiled) || "entryqtydenominator".equals(entryModifyFiled)
                || "fixscrap".equals(entryModifyFiled)) {
            // The row may lack an entryunit property entirely, so this check comes before reading
            // it. Without the property, or with an empty unit, the precision is 2.
            if (!entry.containsProperty("entryunit")) {
                return 2;
            }
            DynamicObject entryunit = entry.getDynamicObject("entryunit");
            return entryunit == null ? 2 : entryunit.getInt("precision");
        } else if ("entryprorate".equals(entryModifyFiled) || "scraprate".equals(entryModifyFiled)) {
            // 4位小数
            return 4;
        }
        // Rate fields and any field not named above all get 4 decimals.
        return 4;
    }


}
