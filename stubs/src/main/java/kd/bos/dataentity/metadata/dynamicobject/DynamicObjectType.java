/*
 * Stand-in for the host platform: the type of a DynamicObject. A property comes into being when it
 * is first set, its kind taken from the value (DynamicObject: base data of that entity;
 * DynamicObjectCollection: an entry whose rows have a sub type named after the property;
 * MulBasedataDynamicObjectCollection: multi base data; Boolean; LocaleString; else a plain field).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataEntityPropertyCollection properties;
    private IDataEntityType parent;

    public DynamicObjectType(String name) {
        this(name, new DataEntityPropertyCollection());
    }

    protected DynamicObjectType(String name, DataEntityPropertyCollection properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        synchronized (properties) {
            return properties.get(name);
        }
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = getProperty("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : (ISimpleProperty) registerProperty("id", 0L);
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** Stand-in: the property that a value is set to, created (or made a reference) from its kind. */
    public IDataEntityProperty registerProperty(String name, Object value) {
        synchronized (properties) {
            IDataEntityProperty property = properties.get(name);
            if (property instanceof DynamicComplexProperty && value instanceof DynamicObject
                && ((DynamicComplexProperty) property).getBaseEntityId() == null) {
                ((DynamicComplexProperty) property).setBaseEntityId(((DynamicObject) value).getDataEntityType().getName());
            }
            boolean upgrade = property instanceof DynamicSimpleProperty && !(property instanceof BooleanProp)
                && value instanceof DynamicObject;
            if (property != null && !upgrade) {
                return property;
            }
            DynamicProperty created;
            if (value instanceof MulBasedataDynamicObjectCollection) {
                created = new MulBasedataProp(name, itemType(name, (DynamicObjectCollection) value));
            } else if (value instanceof DynamicObjectCollection) {
                created = new EntryProp(name, itemType(name, (DynamicObjectCollection) value));
            } else if (value instanceof DynamicObject) {
                created = new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
            } else if (value instanceof Boolean) {
                created = new BooleanProp(name);
            } else if (value instanceof LocaleString) {
                created = new MuliLangTextProp(name);
            } else {
                created = new DynamicSimpleProperty(name);
            }
            return put(property, created);
        }
    }

    /** Stand-in: a reference property whose entity is not known yet (set through name_id). */
    public IDataEntityProperty registerReference(String name, String baseEntityId) {
        synchronized (properties) {
            IDataEntityProperty property = properties.get(name);
            if (property instanceof DynamicComplexProperty) {
                return property;
            }
            return put(property, new BasedataProp(name, baseEntityId));
        }
    }

    /** Stand-in: an entry property with rows of a sub type named after it. */
    public DynamicCollectionProperty registerEntry(String name) {
        synchronized (properties) {
            IDataEntityProperty property = properties.get(name);
            if (property instanceof DynamicCollectionProperty) {
                return (DynamicCollectionProperty) property;
            }
            return (DynamicCollectionProperty) put(property, new EntryProp(name, itemType(name, null)));
        }
    }

    private IDataEntityProperty put(IDataEntityProperty old, DynamicProperty created) {
        created.setParent(this);
        if (old != null) {
            properties.set(properties.indexOf(old), created);
        } else {
            properties.add(created);
        }
        return created;
    }

    private DynamicObjectType itemType(String name, DynamicObjectCollection rows) {
        DynamicObjectType type = rows != null && rows.getDynamicObjectType() != null
            && name.equals(rows.getDynamicObjectType().getName()) ? rows.getDynamicObjectType()
                : new DynamicObjectType(name);
        type.setParent(this);
        return type;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Stand-in: a property the app schema declares, of the kind it names (replaces one made earlier). */
    public IDataEntityProperty declareProperty(DynamicProperty declared) {
        synchronized (properties) {
            if (declared instanceof DynamicCollectionProperty) {
                ((DynamicCollectionProperty) declared).getDynamicCollectionItemPropertyType().setParent(this);
            }
            return put(properties.get(declared.getName()), declared);
        }
    }

    /** The header property of the name, or null (a main type's findProperty also looks in its entries). */
    public IDataEntityProperty getProperty(String name) {
        synchronized (properties) {
            return properties.get(name);
        }
    }
}
