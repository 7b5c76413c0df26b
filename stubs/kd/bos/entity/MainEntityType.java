/*
 * Stand-in of the host platform's entity metadata, for running the module outside the host: a
 * record type with the app it belongs to, read from metadata/<entity>.json; where that names no
 * app (an entity without a file), the bizappid.number of its bos_entityobject record in the store.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MainEntityType extends DynamicObjectType {

    private final String appId;

    public MainEntityType(String name, String displayName, String appId) {
        super(name, displayName);
        this.appId = appId;
    }

    public String getAppId() {
        if (appId != null) {
            return appId;
        }
        List<DynamicObject> objects = Store.find("bos_entityobject", new QFilter("number", "=", getName()).toArray());
        return objects.isEmpty() ? null : objects.get(0).getString("bizappid.number");
    }

    /** The fields of the entity and of its entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        for (DynamicObjectType entryType : getEntryTypes().values()) {
            for (IDataEntityProperty property : entryType.getProperties()) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
