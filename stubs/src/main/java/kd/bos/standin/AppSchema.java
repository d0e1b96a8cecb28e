/*
 * Stand-in for the host platform's metadata: the app schema shipped as app-schema.json under
 * src/main/resources. For an entity it declares the fields whose kind a value can't show, as
 * "kind [entity] [column alias]" (kinds: text, read "" until set, boolean, decimal, date, combo,
 * flex, basedata, mulbasedata), entries as nested objects; "label X" gives a field its display name and
 * "items A=x,B=y" a combo its items. For a form it lists the controls as [key, parent key], for an
 * entity its operations as key: "type name".
 * A view is a query entity over the rows of an entity's entry: one record per row, carrying the
 * row's fields, the header fields it names ("header": {view field: header field}) and the row
 * fields it renames ("row": {view field: row field}).
 */
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class AppSchema {
    private static final JSONObject SCHEMA = read();

    private AppSchema() {
    }

    /** Declares on the type the fields the schema gives for its entity; returns the type. */
    public static <T extends DynamicObjectType> T declare(T type) {
        JSONObject fields = SCHEMA.getJSONObject("entities").getJSONObject(type.getName());
        if (fields != null) {
            declare(type, fields);
        }
        return type;
    }

    /** The controls of a form as {key, parent key} ("" for the root), or null for an unknown form. */
    public static List<String[]> controls(String formNumber) {
        JSONArray items = SCHEMA.getJSONObject("forms").getJSONArray(formNumber);
        if (items == null) {
            return null;
        }
        List<String[]> controls = new ArrayList<>();
        for (Object item : items) {
            JSONArray pair = (JSONArray) item;
            controls.add(new String[] {pair.getString(0), pair.size() > 1 ? pair.getString(1) : ""});
        }
        return controls;
    }

    private static void declare(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            DynamicProperty property;
            String alias = null;
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                declare(rowType, (JSONObject) field.getValue());
                property = new EntryProp(name, rowType);
            } else {
                String[] words = field.getValue().toString().trim().split("\\s+");
                int column = Arrays.asList(words).indexOf("column");
                alias = column >= 0 ? words[column + 1] : null;
                String entity = words.length > 1 && column != 1 ? words[1] : null;
                property = property(name, words[0], entity);
                describe(property, words);
            }
            if (alias != null) {
                property.setAlias(alias);
            }
            type.declareProperty(property);
        }
    }

    private static DynamicProperty property(String name, String kind, String entity) {
        switch (kind) {
            case "text":
                return new TextProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "combo":
                return new ComboProp(name);
            case "flex":
                return new FlexProp(name, entity);
            case "basedata":
                return new BasedataProp(name, entity);
            case "mulbasedata":
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.declareProperty(new BasedataProp("fbasedataid", entity));
                MulBasedataProp property = new MulBasedataProp(name, rowType);
                property.setBaseEntityId(entity);
                return property;
            default:
                return new DynamicSimpleProperty(name);
        }
    }

    private static JSONObject read() {
        try (InputStream in = AppSchema.class.getResourceAsStream("/app-schema.json")) {
            if (in == null) {
                return JSON.parseObject("{\"entities\":{},\"forms\":{}}");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records of a view, one per row of the entry it lies over; null when the entity is no view. */
    public static List<DynamicObject> viewRecords(String entity) {
        JSONObject views = SCHEMA.getJSONObject("views");
        JSONObject view = views == null ? null : views.getJSONObject(entity);
        if (view == null) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject owner : DataStore.loadAll(view.getString("entity"))) {
            for (DynamicObject row : owner.getDynamicObjectCollection(view.getString("entry"))) {
                DynamicObject record = new DynamicObject(type);
                record.getValues().putAll(row.getValues());
                for (Map.Entry<String, Object> field : view.getJSONObject("header").entrySet()) {
                    record.getValues().put(field.getKey(), owner.getValues().get(field.getValue().toString()));
                }
                for (Map.Entry<String, Object> field : view.getJSONObject("row").entrySet()) {
                    record.getValues().put(field.getKey(), row.getValues().get(field.getValue().toString()));
                }
                records.add(record);
            }
        }
        return records;
    }

    /** Gives the property the display name after "label" and a combo the items after "items" (value=name,...). */
    private static void describe(DynamicProperty property, String[] words) {
        List<String> list = Arrays.asList(words);
        int label = list.indexOf("label");
        if (label >= 0) {
            property.setDisplayName(new LocaleString(words[label + 1]));
        }
        int items = list.indexOf("items");
        if (items >= 0 && property instanceof ComboProp) {
            for (String item : words[items + 1].split(",")) {
                String[] valueAndName = item.split("=", 2);
                ((ComboProp) property).getComboItems().add(new ValueMapItem(valueAndName[0], new LocaleString(valueAndName[1])));
            }
        }
    }

    /** The type and name of an operation of the entity ("operations": {entity: {key: "type name"}}), or null. */
    public static String[] operation(String entity, String operationKey) {
        JSONObject operations = SCHEMA.getJSONObject("operations");
        JSONObject ofEntity = operations == null ? null : operations.getJSONObject(entity);
        String typeAndName = ofEntity == null ? null : ofEntity.getString(operationKey);
        return typeAndName == null ? null : typeAndName.trim().split("\\s+");
    }
}
