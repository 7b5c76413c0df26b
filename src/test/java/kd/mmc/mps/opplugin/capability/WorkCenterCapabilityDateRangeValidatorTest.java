/*
 * Runs the capability-workcenter job. Adjacent and open-ended date ranges save as two
 * mps_workcentercapability records. The "bad" bills, whose ranges share an end day or overlap
 * through open ends, give the overlap message twice and store nothing.
 */
package kd.mmc.mps.opplugin.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class WorkCenterCapabilityDateRangeValidatorTest {

    @Test
    void saveKeepsAdjacentAndOpenEndedRanges() throws Exception {
        JobRun run = JobRun.run("capability-workcenter");
        assertTrue(run.success(), run.messages().toString());
        assertEquals(2, run.records("mps_workcentercapability").size());
    }

    @Test
    void refusesRangesSharingAnEndDayOrOverlappingThroughOpenEnds() throws Exception {
        ObjectNode in = JobRun.input("capability-workcenter");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        String m = "存在重叠的生效日期范围，请修改。";
        assertEquals(Arrays.asList(m, m), run.messages());
        assertEquals(0, run.records("mps_workcentercapability").size());
    }
}
