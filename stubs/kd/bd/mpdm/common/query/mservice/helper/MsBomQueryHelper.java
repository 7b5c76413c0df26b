/*
 * Stand-in of the master data module's BOM query service, for running the module outside the
 * host. It reads BOMs (pdm_mftbom) from the store: material (the material master), createorg,
 * type, enable, status, and the validity dates effectdate and expdate (empty is open; a BOM is
 * valid through its expiry day).
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.time.ZoneId;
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
        Date day = date == null ? null : Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault()).toInstant());
        for (DynamicObject bom : Store.find("pdm_mftbom", filter.toArray())) {
            Date from = bom.getDate("effectdate");
            Date to = bom.getDate("expdate");
            if (date == null || (from == null || !from.after(date)) && (to == null || !to.before(day))) {
                return bom;
            }
        }
        return null;
    }
}
