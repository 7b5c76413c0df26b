/*
 * Stand-in of the host platform's query service, for running the module outside the host: flat
 * rows from the in-memory store keyed by the selected strings; a reference gives its pk and a path
 * through entry rows gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject record : Store.find(entity, filters)) {
            List<DynamicObject> recordRows = new ArrayList<>();
            recordRows.add(new DynamicObject(rows.getDynamicObjectType()));
            // A field written as "path as alias" is looked up and keyed by that whole string,
            // while the platform keys the column by its alias.
            for (String field : selectFields.split(",")) {
                String key = field.trim();
                List<Object> values = QFilter.values(record, key);
                if (values.isEmpty()) {
                    values.add(null);
                }
                List<DynamicObject> expanded = new ArrayList<>();
                for (DynamicObject row : recordRows) {
                    for (Object value : values) {
                        DynamicObject copy = values.size() == 1 ? row : row.copy();
                        copy.set(key, value instanceof DynamicObjectCollection ? value : DynamicObject.pkOf(value));
                        expanded.add(copy);
                    }
                }
                recordRows = expanded;
            }
            rows.addAll(recordRows);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    /**
     * orderBy is ignored, so rows keep store order, while the platform's data set is sorted by it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, selectFields, filters));
    }
}
