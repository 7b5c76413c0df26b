/*
 * Stand-in of the host platform's record type, for running the module outside the host: a name, a
 * display name, the fields (key -> display name) and the entry types that metadata gives. A type
 * without metadata is open: it lists no fields and any key may be set.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final String displayName;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /** The type of entry rows under key: the metadata's entry, else an open type named key. */
    public DynamicObjectType getEntryType(String key) {
        DynamicObjectType entryType = entryTypes.get(key);
        return entryType != null ? entryType : new DynamicObjectType(key);
    }

    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            properties.add(new DynamicProperty(field.getKey(), field.getValue()));
        }
        return properties;
    }
}
