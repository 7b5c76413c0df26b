/*
 * Runs the order-confirm job and checks that pool orders 1 and 2 become "D" while order 3 stays
 * "C".
 */
package kd.mmc.mps.opplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.opplugin.JobRun;

class OrderConfirmOpTest {

    @Test
    void confirmSetsSelectedOrdersToD() throws Exception {
        JobRun run = JobRun.run("order-confirm");
        assertTrue(run.success());
        assertEquals("D", run.record("mps_orderpoolmodel", 1).getString("billstatus"));
        assertEquals("D", run.record("mps_orderpoolmodel", 2).getString("billstatus"));
        assertEquals("C", run.record("mps_orderpoolmodel", 3).getString("billstatus"));
    }
}
