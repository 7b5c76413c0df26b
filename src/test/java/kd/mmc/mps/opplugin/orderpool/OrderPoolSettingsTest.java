/*
 * Runs the orderpool job inputs for fulfil path rates, run plan save and submit, and fulfil time
 * rows, then checks stored records. Refused bills are missing while the rest of the same run stay
 * stored. Both run plan tests first check that priority model 90 was synced from plan 1.
 */
package kd.mmc.mps.opplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.opplugin.JobRun;

/** Jobs 6, 10, 11, 15: fulfilment path rates, run plan save and submit, fulfilment time rows. */
class OrderPoolSettingsTest {

    @Test
    void fulfilPathRatesMustSumToOne() throws Exception {
        JobRun run = JobRun.run("orderpool-fulfillpath");
        // The run fails with one message. Records 1 and 3 are stored, but record 2, whose rates do
        // not sum to 1, is not.
        assertFalse(run.success());
        assertEquals(Collections.singletonList("详细设置供应比例之和不等于1。"), run.messages());
        assertNotNull(run.record("mps_fulfillpathcfg", 1));
        assertNull(run.record("mps_fulfillpathcfg", 2));
        assertNotNull(run.record("mps_fulfillpathcfg", 3));
    }

    @Test
    void runPlanSaveSyncsPriorityModelAndPublishesAutoConfirm() throws Exception {
        JobRun run = JobRun.run("orderpool-runplan");
        assertTrue(run.success());
        assertPriorityModelSynced(run);
        DynamicObject plan = run.record("mps_orderpoolrunplan", 1);
        // Plan 1's autoconfirmjobid and autoconfirmplanid point to the published job and schedule.
        // The job number is "mps_autoconfirm_1", and the schedule refers to that job with
        // cycletime "0 0 2 * * ?" and is enabled.
        DynamicObject job = run.record("sch_job", plan.getLong("autoconfirmjobid"));
        DynamicObject schedule = run.record("sch_schedule", plan.getLong("autoconfirmplanid"));
        assertEquals("mps_autoconfirm_1", job.getString("number"));
        assertEquals(job.getLong("id") + " 0 0 2 * * ? true", schedule.getLong("job") + " "
                + schedule.getString("cycletime") + " " + schedule.getBoolean("enable"));
        // plan 2 unpublishes: its schedule is disabled and the ids cleared
        assertFalse(run.record("sch_schedule", 301).getBoolean("enable"));
        plan = run.record("mps_orderpoolrunplan", 2);
        assertEquals("0 0", plan.getLong("autoconfirmjobid") + " " + plan.getLong("autoconfirmplanid"));
    }

    @Test
    void runPlanSubmitReenablesTheExistingSchedule() throws Exception {
        // Plan 1 stops auto-confirming, plan 2 starts, and schedule 301 starts disabled, so submit
        // must turn it on again.
        ObjectNode in = JobRun.input("orderpool-runplan");
        ((ObjectNode) in.get("operate")).put("operation", "submit");
        ((ObjectNode) in.at("/data/mps_orderpoolrunplan/0")).put("autoconfirmafterpromise", false);
        ((ObjectNode) in.at("/data/mps_orderpoolrunplan/1")).put("autoconfirmafterpromise", true);
        ((ObjectNode) in.at("/data/sch_schedule/0")).put("enable", false);
        JobRun run = JobRun.run(in);
        assertTrue(run.success());
        assertPriorityModelSynced(run);
        DynamicObject schedule = run.record("sch_schedule", 301);
        assertEquals("0 0 3 * * ? true", schedule.getString("cycletime") + " " + schedule.getBoolean("enable"));
        // Only one job and one schedule exist afterwards, so submit reuses 300 and 301 instead of
        // making new ones.
        assertEquals(1, run.records("sch_job").size());
        assertEquals(1, run.records("sch_schedule").size());
        DynamicObject plan = run.record("mps_orderpoolrunplan", 2);
        assertEquals("300 301 B", plan.getLong("autoconfirmjobid") + " " + plan.getLong("autoconfirmplanid")
                + " " + plan.getString("status"));
    }

    /** Plan 1 (priority mode 1) is synced; plan 2 (mode 2) after it is not. */
    private static void assertPriorityModelSynced(JobRun run) {
        // Model 90 must have dbfieldval "reqshipdate", and its first entry row must have field
        // flag "reqshipdate" and field name "要求发货日期".
        DynamicObject model = run.record("msplan_priority_model", 90);
        DynamicObject first = model.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("reqshipdate reqshipdate 要求发货日期", model.getString("dbfieldval") + " "
                + first.getString("fieldflag") + " " + first.getString("fieldname"));
    }

    @Test
    void fulfilTimeRowsMustBeUniqueInTheBill() throws Exception {
        JobRun run = JobRun.run("orderpool-fulfilltime");
        assertFalse(run.success());
        // A single message is expected. Bill 1, which repeats a combination, is not stored, while
        // bill 2 is.
        assertEquals(Collections.singletonList("该履约环节+产品维度+适用产品范围的组合已存在，请勿重复创建"), run.messages());
        assertNull(run.record("mps_fulfilltimecfg", 1));
        assertNotNull(run.record("mps_fulfilltimecfg", 2));
    }
}
