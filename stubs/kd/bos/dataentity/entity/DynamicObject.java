/*
 * Stand-in of the host platform's data record, for running the module outside the host: a map of
 * values with a type. get(k) takes the exact key first, then "x_id" as the pk of reference x, then
 * a path "a.b.c" through references. A reference holds a record or a bare pk number.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A record's values keep their insertion order, and each getter reads through get. getString,
 * getLong, getInt and getBigDecimal also pass the value through pkOf, so a reference field read
 * with them gives its pk, and a blank value gives 0. getDynamicObject turns a bare pk number into
 * a fresh record holding only that id. getDynamicObjectCollection stores a new empty collection
 * under a key that holds none. copy gives each copied entry row the copy as its parent.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getFieldNames().contains(key);
    }

    public Object getPkValue() {
        return get("id");
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) {
            return pkOf(values.get(key.substring(0, key.length() - 3)));
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            if (ref instanceof Number && "id".equals(rest)) {
                return ref;
            }
        }
        return null;
    }

    /** The pk of a reference value: a record's id, or the bare number itself. */
    public static Object pkOf(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    public String getString(String key) {
        Object v = pkOf(get(key));
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String key) {
        Object v = pkOf(get(key));
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = pkOf(get(key));
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v instanceof Number) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(key));
            ref.set("id", v);
            return ref;
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key), this);
        values.put(key, rows);
        return rows;
    }

    /** A deep copy: references, entry rows and dates are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.values.put(e.getKey(), copyValue(e.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                DynamicObject rowCopy = row.copy();
                rowCopy.setParent(owner);
                copy.add(rowCopy);
            }
            return copy;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
