/*
 * Stand-in for the host platform: code rules. Each entity numbers its records <entity>-<serial>,
 * the serial four digits at least; like the platform, the stand-in keeps the last serial of each
 * entity in the database (a "bos_coderule" record with entity and serial in the store), and it
 * skips a number a record of the entity already holds.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;

public class CodeRuleServiceHelper {

    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("entity", "=", entityNumber).toArray());
        if (rule == null) {
            rule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
            rule.set("entity", entityNumber);
        }
        String number;
        do {
            rule.set("serial", rule.getLong("serial") + 1);
            number = String.format("%s-%04d", entityNumber, rule.getLong("serial"));
        } while (QueryServiceHelper.exists(entityNumber, new QFilter("number", "=", number).toArray()));
        DataStore.save(rule);
        return number;
    }
}
