/*
 * Builds the data of the order fulfilment view: the order's own fields from mps_orderpoolmodel and
 * the fulfilment nodes from the org's order status configuration (mps_orderstatuscfg rows with
 * fulfillviewctrl on, by statusseq).
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderFulfillViewHelper {

    /** 视图数据的订单字段；键为字段标识（基础资料取编码，键不带 .number） */
    private static final String[] ORDER_FIELDS = {"orderno", "orderseq", "material.number", "orderqty",
            "orderstatus.number", "reqshipdate", "expectshipdate", "actshipdate",
            "reqsbmtdate", "expectsbmtdate", "actsbmtdate"};

    /** 履约节点列表的键 */
    private static final String NODES = "nodes";

    /**
     * 订单履约视图数据：订单号+序号+供应组织为 org 的订单池记录，及该组织的履约节点。
     */
    public static Map<String, Object> buildFullViewData(String orderNo, String orderSeq, long org) {
        // Starting from the empty view keeps every key present, with null values, when no order
        // matches.
        Map<String, Object> viewData = buildEmptyViewData();
        QFilter filter = new QFilter("orderno", "=", orderNo);
        filter.and("orderseq", "=", orderSeq);
        filter.and("supplyorg", "=", org);
        // queryOne takes one pool record that matches the number, sequence and supply org. When
        // there is none, the nulls stay in place.
        DynamicObject order = QueryServiceHelper.queryOne("mps_orderpoolmodel",
                String.join(",", ORDER_FIELDS), filter.toArray());
        if (order != null) {
            for (String field : ORDER_FIELDS) {
                // The key drops .number, so material.number is stored under material and
                // orderstatus.number under orderstatus, each holding the number itself.
                viewData.put(field.replace(".number", ""), order.get(field));
            }
        }

        // 履约节点：组织的订单状态配置中启用履约视图的行，按状态顺序
        List<DynamicObject> rows = new ArrayList<>();
        // Every status configuration created by the org is loaded, and the enabled rows of all of
        // them form one list.
        DynamicObject[] statusCfgs = BusinessDataServiceHelper.load("mps_orderstatuscfg",
                "createorg,entryentity,entryentity.statusseq,entryentity.fulfillviewctrl,"
                        + "entryentity.fulfillviewdesc,entryentity.orderstatus",
                new QFilter[]{new QFilter("createorg", "=", org)});
        for (DynamicObject statusCfg : statusCfgs) {
            for (DynamicObject row : statusCfg.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("fulfillviewctrl")) {
                    rows.add(row);
                }
            }
        }
        // Rows are sorted by ascending statusseq. List.sort is stable, so rows with an equal
        // sequence keep their load order.
        rows.sort(Comparator.comparing(row -> row.getLong("statusseq")));
        List<Map<String, Object>> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> node = new LinkedHashMap<>(4);
            node.put("statusseq", row.getLong("statusseq"));
            node.put("fulfillviewdesc", row.getString("fulfillviewdesc"));
            // Each node holds the sequence, the view description and the status number.
            node.put("orderstatus", row.get("orderstatus.number"));
            nodes.add(node);
        }
        // The node list replaces the empty one, and it stays empty when no row is enabled.
        viewData.put(NODES, nodes);
        return viewData;
    }

    /**
     * 空的视图数据：键与完整数据相同，值为空。
     */
    public static Map<String, Object> buildEmptyViewData() {
        // LinkedHashMap keeps the keys in ORDER_FIELDS order with nodes last, the same order as
        // the full view.
        Map<String, Object> viewData = new LinkedHashMap<>(16);
        for (String field : ORDER_FIELDS) {
            viewData.put(field.replace(".number", ""), null);
        }
        viewData.put(NODES, new ArrayList<>());
        return viewData;
    }
}
