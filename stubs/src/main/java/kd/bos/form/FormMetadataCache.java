/*
 * Stand-in for the host platform: the operations of a form from its metadata. The app schema
 * (kd.bos.standin.AppSchema) names the type and name of an entity's operations; an operation it
 * does not name has its key as type and name.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operate.FormOperate;
import kd.bos.standin.AppSchema;

public class FormMetadataCache {

    public static Object getFormOperation(String formId, String operationKey) {
        String[] typeAndName = AppSchema.operation(formId, operationKey);
        String type = typeAndName == null ? operationKey : typeAndName[0];
        String name = typeAndName == null || typeAndName.length < 2 ? operationKey : typeAndName[1];
        return new FormOperate(operationKey, type, new LocaleString(name));
    }
}
