/*
 * Stand-in of the host platform's entry-row collection, for running the module outside the host:
 * a list of rows of one type, owned by a record; addNew() appends a row whose parent is the owner,
 * numbered (seq) by its place in the list as the host numbers rows from 1.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final transient Object owner;

    public DynamicObjectCollection(DynamicObjectType type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.setParent(owner);
        add(row);
        row.set("seq", size());
        return row;
    }
}
