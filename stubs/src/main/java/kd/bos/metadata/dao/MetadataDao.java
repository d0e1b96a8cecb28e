/*
 * Stand-in for the host platform: runtime metadata from the app schema (kd.bos.standin.AppSchema).
 * A form and its entity share one id, the form's number; a form the schema lacks has no id.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.AppSchema;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return AppSchema.controls(number) == null ? null : number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(id, AppSchema.controls(id))
            : new EntityMetadata(id, id);
    }
}
