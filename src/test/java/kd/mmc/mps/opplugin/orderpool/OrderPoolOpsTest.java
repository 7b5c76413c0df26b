/*
 * Runs the order pool jobs through JobRun and checks stored mps_orderpoolmodel records, or the
 * viewData variable for the export. The sync test runs the job twice: first as given, then with
 * three matchentry rows removed. This exercises OrderManager's two modes: one pool record per
 * entry row, or one per order.
 */
package kd.mmc.mps.opplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.opplugin.JobRun;

/** Order pool jobs 1, 3, 4, 5: sync, unconfirm, cancel lock, fulfilment view export. */
class OrderPoolOpsTest {

    private static final String POOL = "mps_orderpoolmodel";

    @Test
    void syncReceivesEachSourceOrderLineAsOnePoolRecord() throws Exception {
        JobRun run = JobRun.run("orderpool-sync");
        assertTrue(run.success());
        List<DynamicObject> pool = run.records(POOL);
        // The compared fields, in order, are billstatus, srcbillid, srcbillentryid, orderno,
        // orderseq, material, orderqty and supplyorg. Record 0 keeps its "C" status as an existing
        // record, and records 2 and 3 are new ones at "A".
        assertEquals(4, pool.size());
        assertEquals("C 701 7012 SO-701 2 502 8.5 100", line(pool.get(0)));
        assertNull(pool.get(1).get("orderno"));
        assertEquals("A 701 7011 SO-701 1 501 12 100", line(pool.get(2)));
        assertEquals("A 702 7021 SO-702 1 503 40 200", line(pool.get(3)));
        // the formula row and the row without a target copy nothing
        assertNull(pool.get(2).get("priority"));
        assertNull(pool.get(2).get("lot"));
        // a rule with header fields only keeps one record per order
        ObjectNode in = JobRun.input("orderpool-sync");
        ArrayNode match = (ArrayNode) in.get("data").get("mps_orderstatusrule").get(0).get("matchentry");
        // The rows are removed from the highest index down, so each remove still hits the intended
        // row.
        match.remove(3);
        match.remove(2);
        match.remove(1);
        pool = JobRun.run(in).records(POOL);
        assertEquals(3, pool.size());
        // With only header fields left, each order gives one record, and existing record 0 keeps
        // its srcbillentryid 7012 and orderseq 2. New record 2 has 0 in every numeric field except
        // srcbillid and supplyorg.
        assertEquals("C 701 7012 SO-701 2 0 1 100", line(pool.get(0)));
        assertEquals("A 702 0 SO-702 0 0 0 200", line(pool.get(2)));
    }

    private static String line(DynamicObject pool) {
        // orderno and billstatus are read as strings and the rest as BigDecimal. toPlainString
        // keeps values such as 8.5 and 100 out of exponent form.
        return Stream.of("billstatus", "srcbillid", "srcbillentryid", "orderno", "orderseq", "material", "orderqty",
                "supplyorg").map(k -> k.equals("orderno") || k.equals("billstatus") ? pool.getString(k)
                : pool.getBigDecimal(k).toPlainString()).collect(Collectors.joining(" "));
    }

    @Test
    void unconfirmSetsSelectedOrdersToC() throws Exception {
        JobRun run = JobRun.run("orderpool-unconfirm");
        assertTrue(run.success());
        // The statuses of the stored records, joined in list order, must read "CCD".
        assertEquals("CCD", run.records(POOL).stream().map(o -> o.getString("billstatus"))
                .collect(Collectors.joining()));
    }

    @Test
    void cancelLockIsRefusedForCancelledOrders() throws Exception {
        assertTrue(JobRun.run("orderpool-cancellock").success());
        ObjectNode in = JobRun.input("orderpool-cancellock");
        ((ObjectNode) in.get("operate")).putArray("ids").add(1).add(2);
        JobRun run = JobRun.run(in);
        assertFalse(run.success());
        assertEquals(Collections.singletonList("单据已取消，不可执行此操作。"), run.messages());
    }

    @Test
    void exportViewHoldsTheOrderOfTheUsersOrgAndItsNodes() throws Exception {
        // one view per selected order, in the order of the selection (3, 2)
        JsonNode views = viewData(JobRun.run("orderpool-exportview"));
        assertEquals(2, views.size());
        JsonNode view = views.get(1);
        assertEquals("SO1 1 M5 10 S3", view.get("orderno").asText() + " " + view.get("orderseq") + " "
                + view.get("material").asText() + " " + view.get("orderqty") + " " + view.get("orderstatus").asText());
        assertEquals("[{\"statusseq\":1,\"fulfillviewdesc\":\"确认\",\"orderstatus\":\"S2\"},"
                + "{\"statusseq\":2,\"fulfillviewdesc\":\"发货\",\"orderstatus\":\"S3\"}]", view.get("nodes").toString());
        // an order without an order number gets the empty view
        JsonNode empty = views.get(0);
        assertTrue(empty.get("orderno").isNull());
        assertEquals(0, empty.get("nodes").size());
    }

    private static JsonNode viewData(JobRun run) throws Exception {
        assertTrue(run.success());
        // viewData is a JSON string in the output variables, so it is parsed before its fields are
        // read.
        return new ObjectMapper().readTree(run.variables().get("viewData"));
    }
}
