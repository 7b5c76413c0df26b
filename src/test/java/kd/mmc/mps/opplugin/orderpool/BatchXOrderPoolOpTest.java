/*
 * Runs the orderpool-batchx job with save, audit, bizvalid and submit, then reads the stored
 * change bills, batch bill 1 and pool orders. The save test keys batch 1's change bills by source
 * order. The submit test binds the Refuse502 validator into EntityMetadataCache's metadata map for
 * one run, then removes that entry, so the other runs use the entity's own metadata.
 */
package kd.mmc.mps.opplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.mps.opplugin.JobRun;

/** Jobs 12, 13, 14: the batch change bill's save, operation sync and bizvalid cancelling. */
class BatchXOrderPoolOpTest {

    private static final String X = "mps_xorderpoolmodel";

    @Test
    void saveBuildsOneChangeBillPerSourceOrder() throws Exception {
        JobRun run = JobRun.run("orderpool-batchx");
        assertTrue(run.success());
        Map<Long, String> bySource = new TreeMap<>();
        // Only change bills of batch 1 are kept. The TreeMap orders them by sourcebillid, so the
        // compared string has a fixed order.
        for (DynamicObject x : run.records(X)) {
            if (x.getLong("batchxbillid") == 1) {
                bySource.put(x.getLong("sourcebillid"), x.getString("changebillno") + " " + x.getString("billstatus")
                        + " " + x.getString("orderqty") + " " + x.getString("orderno") + " " + x.getString("changereason"));
            }
        }
        // rows 501, 502, 501, (0), 999, 503: the second 501 row, the empty row and the unknown order are left out
        assertEquals("{501=B001_1 A 12 SO1 客户变更, 502=B001_2 A 20 SO2 客户变更, 503=B001_5 A 30 SO3 客户变更}",
                bySource.toString());
        // Index 3 of the stored list is expected to be the change bill for 501; the next assert
        // checks its sourcebillid, material number and reqshipdate.
        DynamicObject x501 = run.records(X).get(3);
        assertEquals("501 M5 2024-06-01", x501.getLong("sourcebillid") + " " + x501.getString("material.number") + " "
                + new SimpleDateFormat("yyyy-MM-dd").format(x501.getDate("reqshipdate")));
        // Existing change bill 700, whose source order is 502, gets changebillno B001_2. Change
        // bill 701 keeps its billno X701.
        assertEquals("B001_2", run.record(X, 700).getString("changebillno"));
        assertEquals("X701", run.record(X, 701).getString("billno"));
        // existing change bills keep their numbers; a new one is numbered by batch and source order
        assertEquals("X700 X702 XCHG_1_501", run.record(X, 700).getString("billno") + " "
                + run.record(X, 702).getString("billno") + " " + x501.getString("billno"));
    }

    @Test
    void auditRunsOnTheChangeBillsOfTheBatch() throws Exception {
        JobRun run = JobRun.run(op("audit"));
        assertTrue(run.success());
        // Audit moves batch bill 1 and change bills 700 and 702 to "C", while 701 stays "A". 700
        // also keeps changebillno B001_2.
        assertEquals("C", run.record("mps_batchxorderpool", 1).getString("billstatus"));
        assertEquals("C B001_2", run.record(X, 700).getString("billstatus") + " " + run.record(X, 700).getString("changebillno"));
        assertEquals("C", run.record(X, 702).getString("billstatus"));
        assertEquals("A", run.record(X, 701).getString("billstatus"));
    }

    @Test
    void bizvalidCancelsTheOrdersOfCancelRows() throws Exception {
        JobRun run = JobRun.run(op("bizvalid"));
        assertTrue(run.success());
        // After bizvalid, pool order 501 is "C" and 502 and 503 are "E".
        assertEquals("C E E", run.record("mps_orderpoolmodel", 501).getString("billstatus") + " "
                + run.record("mps_orderpoolmodel", 502).getString("billstatus") + " "
                + run.record("mps_orderpoolmodel", 503).getString("billstatus"));
    }

    /** A change bill validator refusing the change bill of order 502. */
    public static class Refuse502 extends AbstractValidator {
        @Override
        public void validate() {
            // Every change bill whose sourcebillid is 502 gets the error "不可提交", and no other bill
            // is touched.
            for (ExtendedDataEntity e : getDataEntities()) {
                if (e.getDataEntity().getLong("sourcebillid") == 502) {
                    addErrorMessage(e, "不可提交");
                }
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFailingChangeBillSyncRollsEverythingBack() throws Exception {
        // bind Refuse502 to the change bill's submit, as the host's metadata would
        Field field = EntityMetadataCache.class.getDeclaredField("FILES");
        field.setAccessible(true);
        Map<String, JsonNode> files = (Map<String, JsonNode>) field.get(null);
        EntityMetadataCache.getDataEntityType(X);
        ObjectNode meta = files.get(X).deepCopy();
        // The copy replaces X's operations with a single submit validator, Refuse502, and is put
        // back under X so that the run reads it.
        meta.putObject("operations").putArray("submit").add(Refuse502.class.getName());
        files.put(X, meta);
        try {
            JobRun run = JobRun.run(op("submit"));
            assertFalse(run.success());
            // The single message wraps the sync failure and ends with Refuse502's text "不可提交".
            assertEquals(Collections.singletonList("批量变更单操作同步失败：同步submit操作失败：不可提交; "), run.messages());
            // the batch bill and change bill 702, submitted before the failure, are as they were
            assertEquals("A", run.record("mps_batchxorderpool", 1).getString("billstatus"));
            assertEquals("A", run.record(X, 702).getString("billstatus"));
            assertEquals("B", run.record(X, 700).getString("billstatus"));
        } finally {
            // The modified entry is removed in finally, so even a failed assert does not leave
            // Refuse502 bound for the other runs.
            files.remove(X);
        }
    }

    private static ObjectNode op(String operation) throws Exception {
        ObjectNode in = JobRun.input("orderpool-batchx");
        ((ObjectNode) in.get("operate")).put("operation", operation);
        return in;
    }
}
