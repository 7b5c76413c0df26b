/*
 * Stand-in of the host platform's extended data entity, for running the module outside the host:
 * a bill or entry row under check, the bill it belongs to, and named extra values.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final DynamicObject bill;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, DynamicObject bill) {
        this.dataEntity = dataEntity;
        this.bill = bill;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
