/*
 * Stand-in of the host platform's save service, for running the module outside the host: writes
 * to the in-memory store, giving new records and entry rows ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        Store.save(records);
        return records;
    }

    public static void update(DynamicObject[] records) {
        Store.save(records);
    }
}
