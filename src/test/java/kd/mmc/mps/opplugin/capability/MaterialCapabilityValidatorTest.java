/*
 * Runs the capability-material job. The default bills save as four mps_materialcapability records.
 * The "bad" bills are refused with one message for a project that already has shared data.
 */
package kd.mmc.mps.opplugin.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class MaterialCapabilityValidatorTest {

    @Test
    void saveKeepsProjectsWithoutOtherSharedData() throws Exception {
        JobRun run = JobRun.run("capability-material");
        assertTrue(run.success(), run.messages().toString());
        assertEquals(4, run.records("mps_materialcapability").size());
    }

    @Test
    void refusesProjectWithSharedData() throws Exception {
        ObjectNode in = JobRun.input("capability-material");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        assertEquals(Collections.singletonList("所选项目号已经存在全局共享产能数据，请勿重复创建。"), run.messages());
        // After the refusal, two records are stored, against four in the successful run.
        assertEquals(2, run.records("mps_materialcapability").size());
    }
}
