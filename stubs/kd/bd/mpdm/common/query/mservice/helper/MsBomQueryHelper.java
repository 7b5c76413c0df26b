/*
 * Stand-in of the master data module's BOM query service, for running the module outside the
 * host. It reads BOMs (pdm_mftbom) from the store: material (the material master), createorg,
 * type, enable, status, and the validity dates effectdate and expdate (empty is open).
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MsBomQueryHelper {

    /** The enabled, audited BOM of the material master for the org, of one of the types, valid at date. */
    public static DynamicObject getBomFromCache(DynamicObject materialMaster, Long orgId, Long version,
            Set<Long> bomTypeIds, Date date, String selectFields, String orderBy) {
        if (materialMaster == null) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", materialMaster.getPkValue());
        filter.and("createorg", "=", orgId).and("type", "in", bomTypeIds);
        filter.and("enable", "=", "1").and("status", "=", "C");
        for (DynamicObject bom : Store.find("pdm_mftbom", filter.toArray())) {
            Date from = bom.getDate("effectdate");
            Date to = bom.getDate("expdate");
            if (date == null || (from == null || !from.after(date)) && (to == null || !to.before(date))) {
                return bom;
            }
        }
        return null;
    }
}
