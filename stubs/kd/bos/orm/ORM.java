/*
 * Stand-in of the host platform's ORM, for running the module outside the host: new records and
 * new ids from the in-memory store.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return Store.newRecord(entity);
    }

    public long genLongId(String entity) {
        return Store.nextId();
    }
}
