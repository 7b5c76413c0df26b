/*
 * Runs the basedata-capacitydef job through JobRun and checks the stored mps_capacitydef records.
 * The default bills save as two records, and the first record's three entry rows come back with
 * seq 1, 2 and 3. The "bad" bills, run as submit instead, are refused with one overlap message per
 * offending row pair, and nothing is stored.
 */
package kd.mmc.mps.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class CapacityDefinitionValidatorTest {

    @Test
    void saveKeepsAdjacentPeriodsAndOtherGroups() throws Exception {
        JobRun run = JobRun.run("basedata-capacitydef");
        assertTrue(run.success(), run.messages().toString());
        assertEquals(2, run.records("mps_capacitydef").size());
        // rows given without seq are numbered from 1 as the host does
        assertEquals(Arrays.asList(1, 2, 3), run.records("mps_capacitydef").get(0)
                .getDynamicObjectCollection("entryentity").stream().map(r -> r.getInt("seq")).collect(Collectors.toList()));
    }

    @Test
    void submitRefusesTouchingEnclosingAndStartInsidePeriods() throws Exception {
        ObjectNode in = JobRun.input("basedata-capacitydef");
        ObjectNode op = (ObjectNode) in.get("operate");
        // The bills are replaced by the input's "bad" array and the operation by submit. input
        // parses the file again on each call, so these edits reach only this run.
        op.set("bills", in.get("bad"));
        op.put("operation", "submit");
        JobRun run = JobRun.run(in);
        String m12 = "第1行分录与第2行分录生效期间重叠。";
        // The exact list is compared, so its order and count both matter. The message naming rows
        // 1 and 2 is expected twice, then the one naming rows 3 and 4 once.
        assertEquals(Arrays.asList(m12, m12, "第3行分录与第4行分录生效期间重叠。"), run.messages());
        assertEquals(0, run.records("mps_capacitydef").size());
    }
}
