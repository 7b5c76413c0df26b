/*
 * Stand-in of the host platform's database, for running the module outside the host: an in-memory
 * store of records per entity. Reads hand out deep copies; writes store deep copies and give new
 * records and new entry rows ids. snapshot/restore let an operation roll back.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Store {

    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private static long lastId = 100000;

    public static DynamicObject newRecord(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
    }

    public static Map<String, Map<Object, DynamicObject>> tables() {
        return tables;
    }

    /** Stored records of an entity that match the filters, as deep copies. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : tables.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (QFilter.matchAll(filters, record)) {
                result.add(record.copy());
            }
        }
        return result;
    }

    public static DynamicObject findById(String entity, Object pk) {
        DynamicObject record = pk == null ? null : tables.getOrDefault(entity, new LinkedHashMap<>()).get(key(pk));
        return record == null ? null : record.copy();
    }

    /** Writes deep copies of the records; new records and entry rows get ids first. */
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            giveIds(record);
            tables.computeIfAbsent(record.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                    .put(key(record.getPkValue()), record.copy());
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        for (DynamicObject record : found) {
            tables.get(entity).remove(key(record.getPkValue()));
        }
        return found.size();
    }

    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), row.getValue().copy());
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static void giveIds(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0) {
            record.set("id", nextId());
        } else if (id instanceof Number) {
            synchronized (Store.class) {
                lastId = Math.max(lastId, ((Number) id).longValue());
            }
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }
}
