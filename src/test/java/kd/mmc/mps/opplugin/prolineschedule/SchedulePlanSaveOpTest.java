/*
 * Checks the schedule plan save on the schedule-save job in two respects. One is how scheduled
 * quantities become base-unit quantities in mps_schedulplan_s; the other is how a past schedule
 * date is treated under the date rule in mps_param. byNo and get, taken from
 * SchedulePlanWriteBackTest, find plans by bill number and reach rows of the input tree.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import static kd.mmc.mps.opplugin.prolineschedule.SchedulePlanWriteBackTest.byNo;
import static kd.mmc.mps.opplugin.prolineschedule.SchedulePlanWriteBackTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.opplugin.JobRun;

/** Job 28: SchedulePlanSaveOp with SchedulePlanSaveValidator, on jobs/schedule-save.json. */
class SchedulePlanSaveOpTest {

    /**
     * Returns a saved plan's schedulebaseqty as text, or null when it is unset; the bill must
     * exist, and the text keeps the stored scale so 2.50 and 6.6 are compared as written.
     */
    private static String baseQty(JobRun run, String billNo) {
        Object qty = byNo(run, "mps_schedulplan_s", billNo).get("schedulebaseqty");
        return qty == null ? null : qty.toString();
    }

    @Test
    void saveConvertsDirectPlansToBaseQtyRoundedByTheBaseUnit() throws Exception {
        // 11 -> base unit: 1/3 for any material, 1/4 for material 6
        JobRun run = JobRun.run("schedule-save");
        assertTrue(run.success());
        DynamicObject p1 = byNo(run, "mps_schedulplan_s", "P1");
        assertEquals(1L, p1.getLong("paramid"));
        assertEquals(10L, p1.getLong("baseunit.id"));
        // Each plan's base quantity carries its base unit's scale: 6.67, 6.6, 4 and 2.50.
        assertEquals("6.67", baseQty(run, "P1"));
        assertEquals("6.6", baseQty(run, "P2"));
        assertEquals("4", baseQty(run, "P3"));
        assertEquals("2.50", baseQty(run, "P4"));
        // P5 gets no base quantity.
        assertNull(baseQty(run, "P5"));
    }

    @Test
    void pastDateBlockedUnderForceSkippedUnderCanBeforeElseOnlyAMessage() throws Exception {
        String msg = "排产日期需要晚于或等于当前时间。";
        ObjectNode in = JobRun.input("schedule-save");
        get(in, "operate", "bills", 0).put("scheduledate", "2020-01-01");
        get(in, "operate", "bills", 1).put("scheduledate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        JobRun run = JobRun.run(in);
        assertFalse(run.success());
        // Under the stored param the 2020 date on bill 0 is refused with one message and P1 is not
        // saved, while P2, dated today, is.
        assertEquals(Collections.singletonList(msg), run.messages());
        assertNull(byNo(run, "mps_schedulplan_s", "P1"));
        assertNotNull(byNo(run, "mps_schedulplan_s", "P2"));

        get(in, "data", "mps_param", 0).put("datevalidatetype", "A");
        run = JobRun.run(in);
        assertTrue(run.success());
        assertTrue(run.messages().isEmpty());
        assertNotNull(byNo(run, "mps_schedulplan_s", "P1"));

        ((ObjectNode) in.get("data")).remove("mps_param");
        run = JobRun.run(in);
        assertTrue(run.success());
        assertEquals(Collections.singletonList(msg), run.messages());
        assertNotNull(byNo(run, "mps_schedulplan_s", "P1"));
    }
}
