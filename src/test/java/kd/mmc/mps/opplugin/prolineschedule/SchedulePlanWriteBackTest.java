/*
 * Checks how schedule plan operations write quantities back onto unscheduled orders
 * (mps_unscheduleorder) in the schedule-workbench job. The operations are the workbench save,
 * delete, lock and unlock. row prints one order row so that a single string compares the whole
 * row; byNo finds a record by bill number; get reaches a row of the input tree; operate rebuilds
 * the job input as another operation on stored plan ids. Besides the quantities moved between
 * columns, the tests cover refusals for overflow and for locking or unlocking more than the orders
 * hold. A refused run leaves every order and plan as it was.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.opplugin.JobRun;

/**
 * Jobs 29-32 on jobs/schedule-workbench.json: orders O1 (500), O2 (600) of material 5 and O3 (700)
 * of material 6; plans P1 (900, manual, line 30, 60), P2 (901, auto from O3, line 31, 10) and
 * P3 (902, manual, line 30, 25, locked). An order row reads "assigned unscheduled unlocked locked line".
 */
class SchedulePlanWriteBackTest {

    /**
     * Looks up the stored order by id and takes its entryentity row at index. Each quantity is
     * stripped of trailing zeros and written plain, so 40.00 prints as 40; the appointline id
     * comes last. A missing order or row index fails rather than returning null.
     */
    static String row(JobRun run, long order, int index) {
        DynamicObject r = run.record("mps_unscheduleorder", order).getDynamicObjectCollection("entryentity").get(index);
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"assaginedqty", "unscheduledqty", "scheduledunlockqty", "locknum"}) {
            text.append(r.getBigDecimal(key).stripTrailingZeros().toPlainString()).append(' ');
        }
        return text.append(r.getLong("appointline.id")).toString();
    }

    /**
     * First record of the entity whose billno equals billNo, or null; billNo must not be null,
     * since equals is called on it.
     */
    static DynamicObject byNo(JobRun run, String entity, String billNo) {
        return run.records(entity).stream().filter(x -> billNo.equals(x.getString("billno"))).findFirst().orElse(null);
    }

    /**
     * Casts element i of in.part.table to ObjectNode so callers can put fields on it.
     */
    static ObjectNode get(ObjectNode in, String part, String table, int i) {
        return (ObjectNode) in.get(part).get(table).get(i);
    }

    /** The workbench save turned into another operation on stored plans. */
    static ObjectNode operate(String operation, int... ids) throws Exception {
        ObjectNode in = JobRun.input("schedule-workbench");
        ObjectNode op = (ObjectNode) in.get("operate");
        // Removing bills leaves the operation to act on the stored plans named in ids; withArray
        // creates that array on first use and appends to it in the order given.
        op.put("operation", operation).remove("bills");
        for (int id : ids) {
            op.withArray("ids").add(id);
        }
        return in;
    }

    @Test
    void workbenchSaveWritesIncreaseOntoOrdersOfMergeKey() throws Exception {
        // P1 60 -> 80 on line 30, new P4 10 on line 32, P2 unchanged, P5 entered directly (no write-back)
        JobRun run = JobRun.run("schedule-workbench");
        assertTrue(run.success());
        assertEquals("50 0 40 10 30", row(run, 500, 0));
        assertEquals("60 0 40 20 30", row(run, 600, 0));
        assertEquals("10 0 10 0 32", row(run, 600, 1));
        assertEquals("30 30 0 0 0", row(run, 600, 2));
        assertEquals("10 0 10 0 31", row(run, 700, 0));
        // P1's merge key is 5, the material of O1 and O2 that it writes onto.
        assertEquals("5", run.record("mps_schedulplan_s", 900).getString("mergekey"));
    }

    @Test
    void workbenchSaveWithoutBaseUnitKeepsTheScheduledQty() throws Exception {
        ObjectNode in = JobRun.input("schedule-workbench");
        ((ObjectNode) in.get("data")).remove("bd_material");
        JobRun run = JobRun.run(in);
        assertTrue(run.success());
        assertEquals("60 0 40 20 30", row(run, 600, 0));
        assertEquals("10 0 10 0 32", row(run, 600, 1));
        // Without bd_material, P4's base quantity equals its scheduled 10, and the order rows read
        // as in the normal run.
        assertEquals("10", byNo(run, "mps_schedulplan_s", "P4").getString("schedulebaseqty"));
    }

    @Test
    void workbenchDeleteTakesPlansBackOffTheirOrders() throws Exception {
        JobRun run = JobRun.run(operate("delete", 900, 901));
        assertTrue(run.success());
        // Deleting P1 moves its 60 back to unscheduled: 40 on O1 and 20 on O2.
        assertEquals("50 40 0 10 30", row(run, 500, 0));
        assertEquals("40 20 0 20 30", row(run, 600, 0));
        assertEquals("10 10 0 0 31", row(run, 700, 0));
        assertNull(run.record("mps_schedulplan_s", 900));
        // Only plan 902 is left.
        assertEquals(1, run.records("mps_schedulplan_s").size());
    }

    @Test
    void lockMovesScheduledUnlockedToLockedOrderByOrder() throws Exception {
        JobRun run = JobRun.run(operate("lock", 900));
        assertTrue(run.success());
        // Locking P1 moves its 60 from unlocked to locked: O1 goes from 40 unlocked and 10 locked
        // to 0 and 50, and O2 goes from 20 and 20 to 0 and 40.
        assertEquals("50 0 0 50 30", row(run, 500, 0));
        assertEquals("B", run.record("mps_unscheduleorder", 500).getString("schedustatus"));
        assertEquals("40 0 0 40 30", row(run, 600, 0));
        assertEquals("C", run.record("mps_unscheduleorder", 600).getString("schedustatus"));
        DynamicObject plan = run.record("mps_schedulplan_s", 900);
        assertTrue(plan.getBoolean("lock"));
        assertEquals("B", plan.getString("biztype"));
        // The plan is marked locked, with biztype B and locker 7; unlock below sets these back to
        // false, A and null.
        assertEquals(7L, plan.getLong("locker"));
    }

    @Test
    void unlockReleasesLockedFromTheLastOrderFirst() throws Exception {
        JobRun run = JobRun.run(operate("unlock", 902));
        assertTrue(run.success());
        // Unlocking P3's 25 takes O2's 20 locked first, then 5 of O1's 10, which leaves O1 with 45
        // unlocked and 5 locked.
        assertEquals("40 0 40 0 30", row(run, 600, 0));
        assertEquals("A", run.record("mps_unscheduleorder", 600).getString("schedustatus"));
        assertEquals("50 0 45 5 30", row(run, 500, 0));
        assertEquals("C", run.record("mps_unscheduleorder", 500).getString("schedustatus"));
        DynamicObject plan = run.record("mps_schedulplan_s", 902);
        assertFalse(plan.getBoolean("lock"));
        assertEquals("A", plan.getString("biztype"));
        assertNull(plan.get("locker"));
    }

    @Test
    void decreasesReleaseLastOrderFirstAndAutoPlansUseTheirSourceOrder() throws Exception {
        ObjectNode in = JobRun.input("schedule-workbench");
        get(in, "operate", "bills", 0).put("scheduleqty", 10);
        get(in, "operate", "bills", 1).put("scheduleqty", 15);
        JobRun run = JobRun.run(in);
        assertTrue(run.success());
        // P1 -50: O2 gives its 20 first, then O1 30
        assertEquals("40 20 0 20 30", row(run, 600, 0));
        assertEquals("50 30 10 10 30", row(run, 500, 0));
        // P2 +5 from O3's free quantity only
        assertEquals("15 0 15 0 31", row(run, 700, 0));
        assertEquals("5 5 0 0 0", row(run, 700, 1));

        get(in, "operate", "bills", 1).put("sourceorderid", 799);
        run = JobRun.run(in);
        assertFalse(run.success());
        assertEquals(Collections.singletonList("排产计划：P2 未找到对应的待排产订单。"), run.messages());
        // O1 reads as at the start, so P1's decrease is not written either when P2 fails.
        assertEquals("50 0 40 10 30", row(run, 500, 0));
    }

    @Test
    void overflowRefusedUnlessOrgAllowsItOrPlanIsManual() throws Exception {
        ObjectNode in = JobRun.input("schedule-workbench");
        get(in, "operate", "bills", 1).put("scheduleqty", 25);
        JobRun run = JobRun.run(in);
        assertFalse(run.success());
        assertEquals(Collections.singletonList("排产计划:P2 反写待排产订单失败，待排产订单可反写数量不足。"), run.messages());
        assertEquals("10 0 10 0 31", row(run, 700, 0));
        // P1 keeps 60: a refused save stores neither bill.
        assertEquals(60, run.record("mps_schedulplan_s", 900).getInt("scheduleqty"));

        // An mps_param row for org 100 with allowoverlimit set lets P2's overflow of 5 through.
        ObjectNode allow = ((ObjectNode) in.get("data")).withArray("mps_param").addObject();
        allow.put("id", 2).put("allowoverlimit", true).putObject("org").put("id", 100);
        run = JobRun.run(in);
        assertTrue(run.success());
        assertEquals(1, run.record("mps_unscheduleorder", 700).getDynamicObjectCollection("entryentity").size());
        assertEquals("20 0 20 0 31", row(run, 700, 0));
        DynamicObject extra = byNo(run, "mps_unscheduleorder", "P2");
        assertEquals(5, extra.getInt("orderqty"));
        assertEquals("5 0 5 0 31", row(run, extra.getLong("id"), 0));

        // a manual plan's overflow always goes to an order without source, whatever the org allows
        in = JobRun.input("schedule-workbench");
        get(in, "operate", "bills", 0).put("scheduleqty", 130);
        run = JobRun.run(in);
        assertTrue(run.success());
        assertEquals("100 0 80 20 30", row(run, 600, 0));
        extra = byNo(run, "mps_unscheduleorder", "P1");
        assertEquals("10 0 10 0 30", row(run, extra.getLong("id"), 0));
    }

    @Test
    void aRowOfTheLineByAppointmentAndCalculationCountsOnce() throws Exception {
        // O3's row on line 31 holds 4 unscheduled: with 10 free, P2's +15 leaves 1 over
        ObjectNode in = JobRun.input("schedule-workbench");
        ((ObjectNode) in.at("/data/mps_unscheduleorder/2/entryentity/0")).put("unscheduledqty", 4)
                .put("scheduledunlockqty", 6).putObject("calcline").put("id", 31);
        get(in, "operate", "bills", 1).put("scheduleqty", 25);
        JobRun run = JobRun.run(in);
        assertFalse(run.success());
        assertEquals(Collections.singletonList("排产计划:P2 反写待排产订单失败，待排产订单可反写数量不足。"), run.messages());
    }

    @Test
    void lockAndUnlockRefuseMoreThanTheOrdersHold() throws Exception {
        // O1 holds 15 unlocked and 10 locked on line 33 too, which plans of line 30 do not reach
        ObjectNode in = operate("lock", 900);
        ((ArrayNode) in.at("/data/mps_unscheduleorder/0/entryentity")).addObject().put("scheduledunlockqty", 15)
                .put("locknum", 10).putObject("appointline").put("id", 33);
        get(in, "data", "mps_schedulplan_s", 0).put("scheduleqty", 70);
        JobRun run = JobRun.run(in);
        assertFalse(run.success());
        assertEquals(Collections.singletonList("本次锁定数量“70”大于待排产订单的累计已排未锁数量“60”。"), run.messages());
        assertEquals("50 0 40 10 30", row(run, 500, 0));
        // The refused lock leaves O1's row unchanged and the plan unlocked.
        assertFalse(run.record("mps_schedulplan_s", 900).getBoolean("lock"));

        ((ObjectNode) in.get("operate")).put("operation", "unlock").putArray("ids").add(902);
        get(in, "data", "mps_schedulplan_s", 2).put("scheduleqty", 35);
        run = JobRun.run(in);
        assertFalse(run.success());
        assertEquals(Collections.singletonList("本次解锁数量“35”大于待排产订单的累计锁定数量“30”。"), run.messages());
        assertEquals("40 0 20 20 30", row(run, 600, 0));
        assertTrue(run.record("mps_schedulplan_s", 902).getBoolean("lock"));
    }
}
