/*
 * Receives source orders into the order pool. For each status rule (mps_orderstatusrule), the
 * records of its source entity (all of them, or those of the given records that are of that
 * entity) each create or update the mps_orderpoolmodel record with the same srcbillentity and
 * srcbillid. Where the rule's source fields name rows of an entry of the source bill
 * (<entry>.<field>), each row of that entry is one pool record instead, matched also by
 * srcbillentryid, with header fields from the bill and entry fields from the row. Every matchentry
 * and writeentry row converted by source field copies the source field to its destination field.
 * Built through OrderManagerBuilder: receiveOrders, then build.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.ConvertTypeEnum;

/**
 * Instances are made only by OrderManagerBuilder.build, which runs receive once before returning.
 * The two fields are the whole state and are read only by receive.
 */
public class OrderManager {
    private static final Log log = LogFactory.getLog(OrderManager.class);

    private static final String POOL_ENTITY = "mps_orderpoolmodel";

    private final String receiver;
    /**
     * When null, each rule loads every record of its source entity. Otherwise each rule loads only
     * those given records whose entity type name equals that rule's srcentity number; the rest are
     * ignored for that rule.
     */
    private final DynamicObject[] orders;

    private OrderManager(String receiver, DynamicObject[] orders) {
        this.receiver = receiver;
        this.orders = orders;
    }

    private void receive() {
        // The empty filter loads every status rule. Each rule is handled on its own, with its own
        // source load, pool lookup and save. Only srcentity and the two entries' convert type,
        // source field and destination field are loaded, so no other rule field can be read below.
        DynamicObject[] rules = BusinessDataServiceHelper.load("mps_orderstatusrule",
                "srcentity,matchentry.mconverttype,matchentry.msourcefieldflag,matchentry.mdestfieldname,"
                        + "writeentry.wconverttype,writeentry.wsourcefieldflag,writeentry.wdestfieldname",
                new QFilter[0]);
        for (DynamicObject rule : rules) {
            String srcEntity = rule.getDynamicObject("srcentity").getString("number");
            QFilter[] srcFilters = new QFilter[0];
            if (orders != null) {
                // 只取传入单据中属于该源实体的
                List<Object> ids = new ArrayList<>();
                for (DynamicObject order : orders) {
                    // The order's type name is compared with the number of the rule's srcentity.
                    // An order of another entity adds no id here and is left to the rule whose
                    // source entity it matches.
                    if (srcEntity.equals(order.getDynamicObjectType().getName())) {
                        ids.add(order.getPkValue());
                    }
                }
                srcFilters = new QFilter[]{new QFilter("id", "in", ids)};
            }
            // The field list is "id" followed by every non-blank source field of both rule
            // entries, for example "id,billno,billentry.qty". The same string is later used by
            // entryOf to find the source entry.
            String fields = selectFields(rule);
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcEntity, fields, srcFilters);
            // A rule with no source bills loads no pool records, saves nothing and logs nothing.
            if (srcBills.length == 0) {
                continue;
            }

            // 已接收的订单池记录，按源单 id
            List<Object> srcIds = new ArrayList<>(srcBills.length);
            for (DynamicObject srcBill : srcBills) {
                srcIds.add(srcBill.getPkValue());
            }
            QFilter poolFilter = new QFilter("srcbillentity", "=", srcEntity);
            poolFilter.and("srcbillid", "in", srcIds);
            // 源字段指向分录行时（<分录>.<字段>），按源单 id 与分录行 id 对应
            String entry = entryOf(fields, srcBills[0]);
            Map<String, DynamicObject> pools = new HashMap<>(srcBills.length);
            for (DynamicObject pool : BusinessDataServiceHelper.load(POOL_ENTITY,
                    "id,srcbillentity,srcbillid,srcbillentryid", poolFilter.toArray())) {
                pools.put(pool.getLong("srcbillid") + (entry == null ? "" : "|" + pool.getLong("srcbillentryid")), pool);
            }

            List<DynamicObject> saves = new ArrayList<>(srcBills.length);
            int created = 0;
            for (DynamicObject srcBill : srcBills) {
                // The singleton null list makes a header-only bill run the inner loop once, with
                // row null. With an entry, a bill whose entry has no rows produces no pool record
                // at all.
                List<DynamicObject> rows = entry == null ? Collections.singletonList(null)
                        : srcBill.getDynamicObjectCollection(entry);
                for (DynamicObject row : rows) {
                    DynamicObject pool = pools.get(srcBill.getLong("id") + (row == null ? "" : "|" + row.getLong("id")));
                    // Only a new record gets the source keys and billstatus "A". An existing
                    // record keeps its status and keys, and only the destination fields of the
                    // rules are overwritten; the test shows a "C" record staying "C".
                    if (pool == null) {
                        pool = BusinessDataServiceHelper.newDynamicObject(POOL_ENTITY);
                        pool.set("srcbillentity", srcEntity);
                        pool.set("srcbillid", srcBill.getLong("id"));
                        if (row != null) {
                            pool.set("srcbillentryid", row.getLong("id"));
                        }
                        pool.set("billstatus", "A");
                        created++;
                    }
                    // Match fields are copied before write fields. If a row in each entry names
                    // the same destination field, the value from writeentry is the one kept.
                    copyFields(rule, "matchentry", "m", entry, srcBill, row, pool);
                    copyFields(rule, "writeentry", "w", entry, srcBill, row, pool);
                    saves.add(pool);
                }
            }
            // A single save covers both the updated and the new records of this rule. The logged
            // total is saves.size(), which counts both kinds; created counts only the new ones.
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            log.info("{} received {} orders of {} into the order pool, {} new", receiver, saves.size(),
                    srcEntity, created);
        }
    }

    /**
     * 源单要加载的字段：id 及规则各行的源字段。
     */
    private static String selectFields(DynamicObject rule) {
        // The list starts with "id" because receive reads each bill's id for the pool key and for
        // srcbillid.
        StringBuilder fields = new StringBuilder("id");
        for (String prefix : new String[]{"m", "w"}) {
            // The entry name follows the prefix, and the field names are the prefix plus a suffix:
            // "m" reads matchentry.msourcefieldflag and "w" reads writeentry.wsourcefieldflag.
            // Source fields are added whatever their convert type, so rows that copyFields later
            // skips still have their fields loaded.
            for (DynamicObject row : rule.getDynamicObjectCollection("m".equals(prefix) ? "matchentry" : "writeentry")) {
                String sourceField = row.getString(prefix + "sourcefieldflag");
                if (StringUtils.isNotBlank(sourceField)) {
                    fields.append(',').append(sourceField);
                }
            }
        }
        return fields.toString();
    }

    /**
     * 源单要加载的字段中所指的源单分录（<分录>.<字段> 中为源单分录的部分），没有时为 null。
     */
    private static String entryOf(String fields, DynamicObject srcBill) {
        for (String field : fields.split(",")) {
            int dot = field.indexOf('.');
            // "id" and other undotted fields never match, and dot > 0 rules out a leading dot. A
            // dotted field counts only if its prefix is a collection on the bill. For example,
            // "billentry.qty" returns "billentry" when billentry is an entry collection, while
            // "material.number" does not match when material is a single reference. Only the first
            // match is returned.
            if (dot > 0 && srcBill.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                return field.substring(0, dot);
            }
        }
        return null;
    }

    /**
     * 按源字段取值且有目标字段的行：源字段的值写入订单池的目标字段；分录字段取自分录行，其余取自源单。
     */
    private static void copyFields(DynamicObject rule, String ruleEntry, String prefix, String entry,
                                   DynamicObject srcBill, DynamicObject srcRow, DynamicObject pool) {
        for (DynamicObject row : rule.getDynamicObjectCollection(ruleEntry)) {
            String destField = row.getString(prefix + "destfieldname");
            String sourceField = row.getString(prefix + "sourcefieldflag");
            // A row is used only when its convert type equals ConvertTypeEnum.BY_SOURCEFIELD's
            // value and it has a non-blank destination. Rows of other convert types, and rows with
            // no destination, leave the pool field as it was.
            if (ConvertTypeEnum.BY_SOURCEFIELD.getValue().equals(row.getString(prefix + "converttype"))
                    && StringUtils.isNotBlank(destField)) {
                // When a row is given and the source field starts with the entry name and a dot,
                // the prefix is cut off and the rest is read from the row: "billentry.qty" becomes
                // row.get("qty"). Every other field, including dotted reference paths, is read
                // from the bill.
                pool.set(destField, srcRow != null && sourceField.startsWith(entry + ".")
                        ? srcRow.get(sourceField.substring(entry.length() + 1)) : srcBill.get(sourceField));
            }
        }
    }

    /**
     * receiveOrders must be called before build, since build passes on whatever receiver and
     * orders it holds. Passing null orders makes every rule receive its whole source entity.
     */
    public static class OrderManagerBuilder {
        private String receiver;
        private DynamicObject[] orders;

        /**
         * @param receiver 调用方名称，记入日志
         * @param orders   要接收的源单，为 null 时接收各规则源实体的全部单据
         */
        public OrderManagerBuilder receiveOrders(String receiver, DynamicObject[] orders) {
            this.receiver = receiver;
            this.orders = orders;
            return this;
        }

        /**
         * 接收订单到订单池。
         */
        public OrderManager build() {
            // Building does the work. The constructor is followed at once by receive, so each call
            // to build receives the orders again and saves again.
            OrderManager manager = new OrderManager(receiver, orders);
            manager.receive();
            return manager;
        }
    }
}
