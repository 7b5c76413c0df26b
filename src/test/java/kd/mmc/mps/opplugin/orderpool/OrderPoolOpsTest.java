package kd.mmc.mps.opplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.opplugin.JobRun;

/** Order pool jobs 1, 3, 4, 5: sync, unconfirm, cancel lock, fulfilment view export. */
class OrderPoolOpsTest {

    private static final String POOL = "mps_orderpoolmodel";

    @Test
    void syncCreatesNewPoolOrdersAndUpdatesReceivedOnes() throws Exception {
        JobRun run = JobRun.run("orderpool-sync");
        assertTrue(run.success());
        DynamicObject old = run.record(POOL, 1);
        assertEquals("SO-502 4.5 C", old.getString("orderno") + " " + old.getString("orderqty") + " "
                + old.getString("billstatus"));
        assertNull(run.record(POOL, 2).get("orderno"));
        List<DynamicObject> pool = run.records(POOL);
        assertEquals(3, pool.size());
        DynamicObject added = pool.get(2);
        assertEquals("sm_salorder 501 A SO-501 10", added.getString("srcbillentity") + " "
                + added.getLong("srcbillid") + " " + added.getString("billstatus") + " "
                + added.getString("orderno") + " " + added.getString("orderqty"));
        // the formula row and the row without a target copy nothing
        assertNull(added.get("priority"));
        assertNull(added.get("lot"));
    }

    @Test
    void unconfirmSetsSelectedOrdersToC() throws Exception {
        JobRun run = JobRun.run("orderpool-unconfirm");
        assertTrue(run.success());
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
        JsonNode view = viewData(JobRun.run("orderpool-exportview"));
        assertEquals("SO1 1 M5 10 S3", view.get("orderno").asText() + " " + view.get("orderseq") + " "
                + view.get("material").asText() + " " + view.get("orderqty") + " " + view.get("orderstatus").asText());
        assertEquals("[{\"statusseq\":1,\"fulfillviewdesc\":\"确认\",\"orderstatus\":\"S2\"},"
                + "{\"statusseq\":2,\"fulfillviewdesc\":\"发货\",\"orderstatus\":\"S3\"}]", view.get("nodes").toString());
        // an order without an order number gets the empty view
        ObjectNode in = JobRun.input("orderpool-exportview");
        ((ObjectNode) in.get("operate")).putArray("ids").add(3);
        JsonNode empty = viewData(JobRun.run(in));
        assertTrue(empty.get("orderno").isNull());
        assertEquals(0, empty.get("nodes").size());
    }

    private static JsonNode viewData(JobRun run) throws Exception {
        assertTrue(run.success());
        return new ObjectMapper().readTree(run.variables().get("viewData"));
    }
}
