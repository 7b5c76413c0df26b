/*
 * Runs the schedule-order job: O2's assigned total exceeds its order quantity, so the save fails
 * with one message naming O2. Only O1, whose assigned total may equal its order quantity, is
 * stored.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.opplugin.JobRun;

class UnScheduleOrderSaveOpTest {

    @Test
    void assignedQtyMayReachButNotExceedOrderQty() throws Exception {
        JobRun run = JobRun.run("schedule-order");
        assertFalse(run.success());
        assertEquals(Collections.singletonList("单据编码：O2,分配数量总和不能大于订单数量。"), run.messages());
        assertEquals(1, run.records("mps_unscheduleorder").size());
        assertEquals("O1", run.records("mps_unscheduleorder").get(0).getString("billno"));
    }
}
